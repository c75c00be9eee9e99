package com.jalrano.m3.pay.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 支付交易记录 [Entity]
 * 所有金额统一使用 [Long] 并以“分”为单位存储。
 * 
 * @param id 自增主键
 * @param orderId 订单编号
 * @param buyerWalletHash 买家钱包脱敏哈希
 * @param sellerWalletHash 卖家钱包脱敏哈希
 * @param totalAmountFen 交易总金额 (单位：分)
 * @param sellerNetFen 卖家实际入账额 (扣点后，单位：分)
 * @param platformFeeFen 服务方提佣 (单位：分)
 * @param timestampMs 交易触发毫秒时间戳
 * @param status 本地状态 (例如 SUCCESS / FAILED)
 * @param isPayee 是否是收款交易
 */
@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    @ColumnInfo(index = true, name = "order_id") val orderId: String,
    @ColumnInfo(name = "buyer_wallet_hash") val buyerWalletHash: String,
    @ColumnInfo(name = "seller_wallet_hash") val sellerWalletHash: String,
    @ColumnInfo(name = "total_amount_fen") val totalAmountFen: Long,
    @ColumnInfo(name = "seller_net_fen") val sellerNetFen: Long,
    @ColumnInfo(name = "platform_fee_fen") val platformFeeFen: Long,
    @ColumnInfo(index = true, name = "timestamp_ms") val timestampMs: Long,
    val status: String,
    @ColumnInfo(name = "is_payee") val isPayee: Boolean = false,
    @ColumnInfo(name = "payment_type") val paymentType: String = "SHOP_ORDER",
    @ColumnInfo(name = "is_real_transaction") val isRealTransaction: Boolean = true,
    @ColumnInfo(name = "picked_up_at_ms") val pickedUpAtMs: Long? = null
)
