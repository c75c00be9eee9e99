package com.jalrano.m3.pay

/** 分账结果：支付方式与各方金额 */
data class SplitResult(
    val paymentType: PaymentType,
    val buyerPaid: Long,         // 买家总支付
    val sellerReceived: Long,    // 卖家入账
    val platformFee: Long,       // 平台抽成
    val isRealTransaction: Boolean
)
