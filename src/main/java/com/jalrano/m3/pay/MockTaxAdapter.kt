/*
 * Simulated tax issuer: applies a fixed rate (6% by default) to a non-negative fee, throwing
 * IllegalArgumentException otherwise, and returns a record whose id joins a random part with the
 * transaction id.
 */
package com.jalrano.m3.pay

import java.math.BigDecimal
import java.math.RoundingMode

class MockTaxAdapter(
    private val taxRate: BigDecimal = BigDecimal("0.06")
) : TaxAdapter {

    override suspend fun issueTaxRecord(
        transactionId: String,
        feeAmount: BigDecimal
    ): TaxRecord {

        require(feeAmount >= BigDecimal.ZERO) { "计税基数不能为负：$feeAmount" }

        // Rounded half up to two decimals, e.g. 12.35 × 0.06 = 0.7410 → 0.74 and 0.25 × 0.06 =
        // 0.015 → 0.02.
        val taxAmount = feeAmount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP)

        return TaxRecord(
            taxId = "MOCK-TAX-${java.util.UUID.randomUUID().toString().take(8).uppercase()}-$transactionId",
            feeBase = feeAmount.setScale(2, RoundingMode.HALF_UP),
            taxAmount = taxAmount,
            issueTime = System.currentTimeMillis()
        )
    }
}
