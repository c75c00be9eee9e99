package com.jalrano.m3.pay

import com.jalrano.m0.BuildConfig

object PlatformSettlementHelper {

    fun platformWalletId(): String = BuildConfig.DCEP_PLATFORM_WALLET_ID

    /**
     * True only when the ID is non-blank and lacks the PLACEHOLDER_ prefix.
     */
    fun isConfigured(): Boolean {
        val v = platformWalletId()
        return v.isNotBlank() && !v.startsWith("PLACEHOLDER_")
    }

    fun environment(): String = BuildConfig.DCEP_ENV
}
