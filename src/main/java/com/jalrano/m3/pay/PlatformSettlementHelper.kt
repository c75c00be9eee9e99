package com.jalrano.m3.pay

object PlatformSettlementHelper {

    fun platformWalletId(): String = "YOUR_PLATFORM_WALLET_ID"

    /**
     * True only when the ID is non-blank, is not the built-in placeholder value,
     * and lacks the PLACEHOLDER_ prefix.
     */
    fun isConfigured(): Boolean {
        val v = platformWalletId()
        return v.isNotBlank() && v != "YOUR_PLATFORM_WALLET_ID" && !v.startsWith("PLACEHOLDER_")
    }

    fun environment(): String = "sandbox"
}
