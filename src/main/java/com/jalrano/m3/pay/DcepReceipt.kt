/*
 * Settlement receipt: transaction id, settlement time in epoch milliseconds, and channel tag.
 */
package com.jalrano.m3.pay

data class DcepReceipt(
    val txnId: String,
    val settledAtMs: Long,
    val channel: String   // 通道标识，如 "MOCK"
)
