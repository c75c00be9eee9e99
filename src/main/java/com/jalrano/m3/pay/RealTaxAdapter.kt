/*
 * Satisfies TaxAdapter by throwing NotImplementedError on every call, so no TaxRecord is ever
 * returned and the error reaches the suspending caller.
 */
package com.jalrano.m3.pay

import java.math.BigDecimal

/**
 * 真实税务接口适配器（占位 · 待接入正规税务 API）。
 *
 * 占位期行为：抛出明确异常。
 */
class RealTaxAdapter : TaxAdapter {
    override suspend fun issueTaxRecord(
        transactionId: String,
        feeAmount: BigDecimal
    ): TaxRecord {
        throw NotImplementedError(
            "真实税务接口尚未接入（等待税务侧 API 开通）。" +
            "请将 P2PTransactionEngine.taxMode 切回 TaxMode.MOCK。"
        )
    }
}
