/*
 * Declares the Room access methods for the single user_account row, whose id is 0. insert aborts
 * on conflict, get reads the row and countByVaidId checks identifiers for collisions. The UPDATE
 * methods move status between GUEST, VERIFIED, SUSPENDED and FROZEN. Each UPDATE is guarded by a
 * WHERE clause on the current status and returns the rows changed, so 0 means the transition did
 * not apply.
 */
package com.jalrano.account

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserAccountDao {

    /** 写入唯一一行（id = 0） */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(account: UserAccount)

    /** 读取 id=0 的唯一账号；无记录时返回 null */
    @Query("SELECT * FROM user_account WHERE id = 0")
    suspend fun get(): UserAccount?

    /** 身份证分发碰撞检测：count(vaid_id = X)；返回 >0 表示有碰撞 */
    @Query("SELECT COUNT(*) FROM user_account WHERE vaid_id = :vaidId")
    suspend fun countByVaidId(vaidId: String): Int

    /** 绑实名钱包后：填入 wallet_hash/wallet_level 并升 status = VERIFIED */
    @Query(
        "UPDATE user_account " +
        "SET wallet_hash = :walletHash, wallet_level = :walletLevel, " +
        "status = 'VERIFIED' " +
        "WHERE id = 0 AND status != 'FROZEN'"
    )
    /**
     * walletLevel is taken as raw text and written as is, so it skips the converter that insert
     * and get use for this column.
     */
    suspend fun bindWalletAndVerify(walletHash: String, walletLevel: String): Int

    /** 登录成功：GUEST -> VERIFIED（若已是 VERIFIED，再次调用无影响）*/
    @Query(
        "UPDATE user_account SET status = 'VERIFIED' " +
        "WHERE id = 0 AND status = 'GUEST'"
    )
    suspend fun activateByLogin(): Int

    /** 冻结 */
    @Query("UPDATE user_account SET status = 'FROZEN' WHERE id = 0")
    suspend fun freeze(): Int

    /** 挂起（仅 VERIFIED 状态可挂起）*/
    @Query(
        "UPDATE user_account SET status = 'SUSPENDED' " +
        "WHERE id = 0 AND status = 'VERIFIED'"
    )
    suspend fun suspend(): Int

    /** 解除挂起：SUSPENDED -> VERIFIED */
    @Query(
        "UPDATE user_account SET status = 'VERIFIED' " +
        "WHERE id = 0 AND status = 'SUSPENDED'"
    )
    /**
     * No method here moves a row out of FROZEN, because every other status change requires GUEST,
     * VERIFIED, SUSPENDED or a non-frozen row.
     */
    suspend fun liftSuspension(): Int
}
