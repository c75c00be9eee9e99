/*
 * Room row for platform_tax_records: an order id, type and status text, an amount in fen as a
 * Long, a millisecond timestamp and prev_hash/record_hash strings, with an id of 0 letting the
 * database assign one.
 */
package com.jalrano.m3.pay.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "platform_tax_records")
data class PlatformTaxRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "order_id") val orderId: String,
    val type: String,
    @ColumnInfo(name = "amount_fen") val amountFen: Long,
    val status: String,
    @ColumnInfo(name = "timestamp_ms") val timestampMs: Long,
    @ColumnInfo(name = "prev_hash") val prevHash: String,
    @ColumnInfo(name = "record_hash") val recordHash: String
)
