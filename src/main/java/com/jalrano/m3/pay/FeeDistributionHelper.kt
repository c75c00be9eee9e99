/*
 * Turns a SplitResult into a flat string field map for a fee split request, or refuses with a
 * reason. assemble checks in order that the wallet is configured, the amounts balance and the
 * order is a shop order, and builds the map only if all three pass; the first failing check
 * supplies the reason.
 */
package com.jalrano.m3.pay

/**
 * 手续费分账参数组装。
 *
 * 液态底线：若对公钱包 ID 未配置（占位值），驳回组装，不得静默丢弃服务费。
 */
object FeeDistributionHelper {

    /** 分账参数键名 */
    const val KEY_ORDER_ID              = "order_id"
    const val KEY_TOTAL_FEN             = "total_amount_fen"
    const val KEY_MERCHANT_FEN          = "merchant_amount_fen"
    const val KEY_SERVICE_FEE_FEN       = "platform_service_fee_fen"
    const val KEY_FEE_RECIPIENT         = "platform_fee_recipient_wallet"

    sealed class Assembly {
        data class Ready(val feeMap: Map<String, String>) : Assembly()
        data class Refused(val reason: String) : Assembly()
    }

    /**
     * 将 SplitResult 映射为可直接投递服务端的字段表。
     *
     * @param platformWalletId 对公钱包 ID
     * @return Ready = 字段齐备可发送; Refused = 液态底线驳回
     */
    fun assemble(
        orderId: String,
        split: SplitResult,
        platformWalletId: String,
    ): Assembly {
        // Blank ids and ids starting with "PLACEHOLDER_" count as unconfigured, so the service fee
        // never gets a missing recipient.
        if (platformWalletId.isBlank() || platformWalletId.startsWith("PLACEHOLDER_")) {
            return Assembly.Refused(
                "平台对公钱包未配置（当前为占位值），" +
                "分账参数拒绝组装 —— 请在配置中填入真实钱包 ID 后重新构建",
            )
        }
        // E.g. buyerPaid 1000, sellerReceived 940, platformFee 60 passes; a fee of 50 is refused
        // with "1000 ≠ 940 + 50".
        if (split.buyerPaid != split.sellerReceived + split.platformFee) {
            return Assembly.Refused(
                "资金守恒复核失败：${split.buyerPaid} ≠ ${split.sellerReceived} + ${split.platformFee}",
            )
        }
        if (split.paymentType != PaymentType.SHOP_ORDER) {
            return Assembly.Refused("仅店铺订单需要分账参数，TRANSFER 全额直达不分账")
        }
        // linkedMapOf keeps keys in insertion order; each amount is sent as its toString value.
        return Assembly.Ready(
            linkedMapOf(
                KEY_ORDER_ID            to orderId,
                KEY_TOTAL_FEN           to split.buyerPaid.toString(),
                KEY_MERCHANT_FEN        to split.sellerReceived.toString(),
                KEY_SERVICE_FEE_FEN     to split.platformFee.toString(),
                KEY_FEE_RECIPIENT       to platformWalletId,
            ),
        )
    }
}
