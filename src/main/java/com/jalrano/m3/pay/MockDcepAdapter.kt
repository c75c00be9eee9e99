/*
 * Simulated settlement channel: waits a configurable delay, then always succeeds with a receipt
 * whose id is built from the order UUID.
 */
package com.jalrano.m3.pay

import java.util.UUID
import kotlinx.coroutines.delay

/**
 * 离线 Mock 实现 —— 仅用于本地验证流转，不代表真实资金。
 * 所有成功回执均以 "MOCK-DCEP-" 前缀标识，避免与生产环境混淆。
 */
class MockDcepAdapter(
    private val simulatedDelayMs: Long = 1_200L,
) : DcepAdapter {

    override suspend fun settle(
        orderId: java.util.UUID,
        buyerWalletHash: String,
        sellerWalletHash: String,
        split: SplitResult,
    ): Result<DcepReceipt> {
        delay(simulatedDelayMs) // 模拟通道 RTT
        // Takes the first 8 UUID characters uppercased, so one order always yields the same txnId;
        // e.g. 1a2b3c4d-… gives MOCK-DCEP-1A2B3C4D.
        val txn = "MOCK-DCEP-" + orderId.toString().take(8).uppercase()
        return Result.success(
            DcepReceipt(
                txnId = txn,
                settledAtMs = System.currentTimeMillis(),
                channel = "MOCK",
            )
        )
    }
}
