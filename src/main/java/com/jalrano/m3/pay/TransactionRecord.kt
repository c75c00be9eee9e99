package com.jalrano.m3.pay

import java.math.BigDecimal
import java.util.UUID

/** A single payment transaction. */
data class TransactionRecord(
    val orderId: UUID,
    val buyerWalletHash: String,
    val sellerWalletHash: String,
    val totalAmount: BigDecimal,
    val sellerNetAmount: BigDecimal,
    val platformFee: BigDecimal,
    val timestamp: Long,
    val status: PaymentState,
    val paymentType: PaymentType = PaymentType.SHOP_ORDER
)
