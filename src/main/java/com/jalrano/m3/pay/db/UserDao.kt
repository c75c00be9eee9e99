/*
 * Room data access for the users table, where every update and lookup matches on wallet_address.
 * An update whose address has no row changes nothing, so a profile has to be created first through
 * insertIgnore. Reward and default both reset accepted_in_order and clamp credit_score to the
 * range 0 to 100.
 */
package com.jalrano.m3.pay.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserDao {

    /**
     * When the row conflicts with a key or unique constraint, IGNORE keeps the existing row and
     * Room returns -1 instead of the new rowId.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(user: UserEntity): Long

    /**
     * 信用奖励：履约成功后增加积分（上限 100），
     * 同时激活（is_active=1）并重置批量收货计数。
     */
    @Query("""
        UPDATE users
        SET    credit_score      = MIN(credit_score + :reward, 100),
               is_active         = 1,
               accepted_in_order = 0
        WHERE  wallet_address = :peerRef
    """)
    /**
     * A score of 95 with a reward of 10 gives MIN(105, 100) = 100.
     */
    suspend fun rewardFulfillment(peerRef: String, reward: Int)

    /**
     * A score of 20 with a penalty of 30 gives MAX(-10, 0) = 0. default_count still rises on every
     * call, even once the score is 0, and is_active is left unchanged.
     */
    @Query("""
        UPDATE users
        SET    credit_score      = MAX(credit_score - :penalty, 0),
               default_count     = default_count + 1,
               accepted_in_order = 0
        WHERE  wallet_address = :peerRef
    """)
    suspend fun markDefault(peerRef: String, penalty: Int)

    /**
     * 设置卖家激活状态。
     *
     * @param peerRef    对端钱包地址
     * @param active     是否激活
     */
    @Query("UPDATE users SET is_active = :active WHERE wallet_address = :peerRef")
    suspend fun setSellerActive(peerRef: String, active: Boolean)

    /**
     * 记录对端的邀请码与邀请人。
     *
     * @param peerRef     对端钱包地址（用于定位本地档案）
     * @param code        对端的邀请码
     * @param invitedBy   邀请人（null 表示未绑定）
     */
    @Query("UPDATE users SET invite_code = :code, invited_by = :invitedBy WHERE wallet_address = :peerRef")
    suspend fun setInvitation(peerRef: String, code: String, invitedBy: String?)

    /**
     * 持久化对端的地址。
     *
     * @param peerRef     对端钱包地址
     * @param address     要保存的地址
     */
    @Query("UPDATE users SET home_address = :address WHERE wallet_address = :peerRef")
    suspend fun setWalletAddress(peerRef: String, address: String)

    /**
     * 按钱包地址检索本地用户档案。
     */
    @Query("SELECT * FROM users WHERE wallet_address = :peerRef LIMIT 1")
    suspend fun get(peerRef: String): UserEntity?

    /**
     * 检索信用积分低于阈值的用户。
     */
    @Query("SELECT * FROM users WHERE credit_score < :threshold")
    suspend fun getBelowCredit(threshold: Int): List<UserEntity>
}
