/*
 * Closed set of payment states: three stateless phases as singletons, plus success and failure
 * variants that carry data.
 */
package com.jalrano.m3.pay

import java.math.BigDecimal

sealed class PaymentState {
    object Idle : PaymentState()
    object AwaitingPay : PaymentState()
    object Processing : PaymentState()
    data class Success(val record: TransactionRecord) : PaymentState()
    data class PaymentSuccess(val sellerReceivedAmount: BigDecimal) : PaymentState()
    data class Failed(val reason: String, val cause: Throwable? = null) : PaymentState()
}
