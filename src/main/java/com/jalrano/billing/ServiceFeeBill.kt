package com.jalrano.billing

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 服务费账单。seal 为 BillSeal 的 Keystore HMAC 防篡改封签。
 */
@Keep
@Entity(tableName = "service_fee_bill")
data class ServiceFeeBill(
    @PrimaryKey @ColumnInfo(name = "bill_id") val billId: String,
    @ColumnInfo(name = "order_id") val orderId: String,
    @ColumnInfo(name = "amount_fen") val amountFen: Long,
    @ColumnInfo(name = "created_ms") val createdMs: Long,
    @ColumnInfo(name = "deadline_ms") val deadlineMs: Long,
    @ColumnInfo(name = "status") val status: BillStatus = BillStatus.UNPAID,
    @ColumnInfo(name = "paid_ms") val paidMs: Long? = null,
    @ColumnInfo(name = "seal") val seal: String? = null,
)
