/*
 * Suspending contract that turns a transaction id and fee amount into a TaxRecord.
 */
package com.jalrano.m3.pay

import java.math.BigDecimal

/**
 * 税务接口适配器契约：按交易号与计税金额开具税务记录。
 */
interface TaxAdapter {
    suspend fun issueTaxRecord(transactionId: String, feeAmount: BigDecimal): TaxRecord
}
