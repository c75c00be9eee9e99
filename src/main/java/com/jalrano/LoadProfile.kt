/*
 * Builds the profile screen state. It makes sure a user row exists for the own ref, then reads it
 * with the stored profile and attestations. It combines nickname, avatar, credit score,
 * attestation count, and the trade and seller flags into one MeUiState passed to setUiState.
 */
package com.jalrano

import com.jalrano.m3.pay.db.UserEntity
import com.jalrano.profile.ContactBook

internal suspend fun ProfileActivity.loadProfile(app: VaidApplication) {
    val selfRef = app.selfRef().value
    val dao = app.users()
    // Adds a default row before the read, though get may still return null.
    dao.insertIgnore(
        UserEntity(selfRef)
    )
    val user = dao.get(selfRef)

    val profile = app.selfProfile().get()
    val resolvedNickname = profile.nickname
        ?: ContactBook.fallbackName(selfRef)
    val photoPath = profile.avatarFile?.absolutePath
    val avatarHash = profile.avatarHash

    // With no row, the score is 100 and the seller flag below is false.
    val creditScore = user?.creditScore ?: 100
    val attestCount = app.attestations().getAll().size
    val tradeUnlocked = app.isTradeUnlocked()
    val isSellerActive = user?.isSellerActive == true

    setUiState(
        MeUiState(
            nickname = resolvedNickname,
            avatarPath = photoPath,
            avatarHash = avatarHash,
            peerRef = selfRef,
            creditScore = creditScore,
            attestedCount = attestCount,
            tradeUnlocked = tradeUnlocked,
            sellerActive = isSellerActive,
        )
    )
}
