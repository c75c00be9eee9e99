package com.jalrano.m3.pay.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The local user row, keyed by the peer's stable reference.
 *
 * `peerRef` is the primary key, so [UserDao.insertIgnore] (an `INSERT OR IGNORE`)
 * seeds the row only when absent and never overwrites an existing score.
 *
 * `creditScore` is kept within [0, 100]: it starts at 100, is lowered by
 * [UserDao.markDefault] and raised again by [UserDao.rewardFulfillment].
 */
@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey @ColumnInfo(name = "peer_ref") val peerRef: String,
    @ColumnInfo(name = "is_seller_active") val isSellerActive: Boolean = false,
    @ColumnInfo(name = "credit_score") val creditScore: Int = 100,
    /** The peer's own shareable referral code. NULL until set. */
    @ColumnInfo(name = "invitation_code") val invitationCode: String? = null,
    /** The `peerRef` whose code this user redeemed. NULL if none. */
    @ColumnInfo(name = "invited_by") val invitedBy: String? = null,
    /** The user's bound payout address. NULL until the user binds one. */
    @ColumnInfo(name = "wallet_address") val walletAddress: String? = null,
)
