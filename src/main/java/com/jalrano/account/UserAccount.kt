package com.jalrano.account

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 用户账号实体
 *
 * 设计要点：
 * - 单例：本机仅有 1 个用户主体，[id] 恒为 0
 * - 初始 status = GUEST，绑实名钱包后升 VERIFIED
 * - walletHash/walletLevel 在绑定钱包后写入
 */
@Entity(tableName = "user_account")
data class UserAccount(
    @PrimaryKey
    val id: Int = 0,
    /** 加密存储的手机号密文（非明文！） */
    @ColumnInfo(name = "phone_encrypted")
    val phoneNumberEncrypted: String,
    /** vaid-xxxxxx 格式的身份标识 */
    @ColumnInfo(name = "vaid_id")
    val vaidId: String,
    /** 绑定钱包后产生的哈希 */
    @ColumnInfo(name = "wallet_hash")
    val walletHash: String? = null,
    @ColumnInfo(name = "wallet_level")
    val walletLevel: WalletLevel? = null,
    @ColumnInfo(name = "status")
    val status: AccountStatus = AccountStatus.GUEST,
    /** 创建时间（epoch ms） */
    @ColumnInfo(name = "create_time_ms")
    val createTimeMs: Long = System.currentTimeMillis(),
)
