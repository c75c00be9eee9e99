package com.jalrano.m3.pay.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 平台营收记录——每笔订单的平台费
 */
@Entity(tableName = "platform_revenue")
data class PlatformRevenueEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "order_id") val orderId: String,
    @ColumnInfo(name = "platform_fee_fen") val platformFeeFen: Long,
    @ColumnInfo(name = "transaction_time_ms") val transactionTimeMs: Long
)
