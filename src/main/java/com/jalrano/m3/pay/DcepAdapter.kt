/*
 * Contract for pushing an already split payment to a settlement channel, returning a receipt or
 * failure wrapped in Result.
 */
package com.jalrano.m3.pay

import java.util.UUID

/**
 * DCEP（数字人民币）结算扩展点。
 *
 * 本接口只负责把已拆分的 SplitResult 推向金融通道，不得修改 split 数字。
 */
interface DcepAdapter {
    suspend fun settle(
        orderId: java.util.UUID,
        buyerWalletHash: String,
        sellerWalletHash: String,
        split: SplitResult,
    ): Result<DcepReceipt>
}
