/*
 * Profile screen state; its defaults are an empty nickname, no avatar, credit 100 and nothing
 * attested.
 */
package com.jalrano

data class MeUiState(
    val nickname: String = "",
    val avatarPath: String? = null,
    val avatarHash: String? = null,
    val peerRef: String = "",
    val creditScore: Int = 100,
    val attestedCount: Int = 0,
    val tradeUnlocked: Boolean = true,
    val sellerActive: Boolean = false
)
