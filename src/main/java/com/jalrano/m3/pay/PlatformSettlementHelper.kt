package com.jalrano.m3.pay

object PlatformSettlementHelper {

    fun platformWalletId(): String = "YOUR_PLATFORM_WALLET_ID"

    /**
     * True only when the ID is non-blank and lacks the PLACEHOLDER_ prefix.
     */
    fun isConfigured(): Boolean {
        val v = platformWalletId()
        return v.isNotBlank() && !v.startsWith("PLACEHOLDER_")
    }

    fun environment(): String = "sandbox"
}
