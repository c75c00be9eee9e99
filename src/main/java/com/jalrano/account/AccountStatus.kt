package com.jalrano.account

/**
 * 账号状态。按名称存入 user_account.status，名称与 UserAccountDao 的 SQL 文字一致。
 */
enum class AccountStatus {
    /** 未登录激活 */
    GUEST,
    /** 登录或绑实名钱包后 */
    VERIFIED,
    /** 冻结 */
    FROZEN,
    /** 服务费逾期挂起（仅 VERIFIED 可挂起，缴清后恢复 VERIFIED） */
    SUSPENDED
}
