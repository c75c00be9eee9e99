package com.jalrano.m3.pay.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Default id 0 lets Room assign the row id when the record is inserted.
 */
@Entity(tableName = "platform_tax_records")
data class PlatformTaxRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val orderId: String,
    val type: String,
    val amountFen: Long,
    val status: String,
    val timestampMs: Long,
    val prevHash: String,
    val recordHash: String
)
