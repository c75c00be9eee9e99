/*
 * Implements DcepAdapter.settle as a chain of ordered guards, and every outcome comes back as
 * Result.failure rather than a thrown exception. The production private-key guard runs first. The
 * platform-wallet and app-id guards run next. Only after those pass is the injected
 * sellerWalletResolver suspended on, so no wallet lookup happens while required config is unset.
 * All the config guards share DcepConfig.isPlaceholder.
 */
package com.jalrano.m3.pay

import java.util.UUID

/**
 * 真实数币分账适配器（占位 · 待接入官方 SDK）。
 *
 * 占位期行为：声明式失败（[Result.failure]），不会伪造"成功"。
 */
class RealDcepAdapter(
    private val config: DcepConfig,
    /**
     * 卖家钱包查询器：返回卖家数字人民币钱包地址，未绑定时返回 null。
     */
    private val sellerWalletResolver: suspend (String) -> String?
) : DcepAdapter {

    data class DcepConfig(
        val platformWalletId: String,
        val sdkAppId: String,
        val sdkPrivateKey: String,
        val env: String
    ) {
        /** 空白或以 "PLACEHOLDER_" 开头的值视为占位。 */
        fun isPlaceholder(v: String): Boolean =
            v.isBlank() || v.startsWith("PLACEHOLDER_")
    }

    override suspend fun settle(
        orderId: UUID,
        buyerWalletHash: String,
        sellerWalletHash: String,
        split: SplitResult
    ): Result<DcepReceipt> {
        // ── 安全红线：生产环境严禁硬编码私钥到 APK ──
        if (config.env == "production" && !config.isPlaceholder(config.sdkPrivateKey)) {
            // In production, a key that is non-blank and lacks the PLACEHOLDER_ prefix fails here.
            // A blank key passes and continues to the checks below.
            return Result.failure(
                IllegalStateException(
                    "安全红线：production 环境不允许使用烘焙在 APK 里的 SDK 私钥。" +
                    "请清空 vaid.dcep.sdk.privateKey，改走 Android Keystore / 服务端签名。"
                )
            )
        }

        // ── 占位期守门：任一关键变量未填 → 立刻失败，不发任何请求 ──
        val missing = mutableListOf<String>()
        if (config.isPlaceholder(config.platformWalletId)) missing += "vaid.platform.wallet.id"
        if (config.isPlaceholder(config.sdkAppId)) missing += "vaid.dcep.sdk.appId"
        // Both unset keys are collected before failing, so a single message names every missing
        // property, joined with 、.
        if (missing.isNotEmpty()) {
            return Result.failure(
                IllegalStateException(
                    "数币配置未就绪，缺：${missing.joinToString("、")}"
                )
            )
        }

        // 卖家钱包解析
        val sellerWallet = sellerWalletResolver(sellerWalletHash)
            ?: return Result.failure(
                IllegalStateException("卖家未绑定数字人民币钱包地址（users.wallet_address 为空）")
            )

        return Result.failure(
            NotImplementedError(
                "数币 SDK 尚未接入（配置与分账目标已就绪：" +
                "平台钱包=${config.platformWalletId.take(8)}…，" +
                "卖家钱包=${sellerWallet.take(8)}…）。" +
                "填入真实 SDK 后替换本调用点即可。"
            )
        )
    }
}
