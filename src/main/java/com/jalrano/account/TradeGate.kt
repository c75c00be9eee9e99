package com.jalrano.account

/**
 * 开店 / 交易闸门：账号须为 VERIFIED（GUEST、FROZEN、SUSPENDED 均拦下），且已用邀请码解锁交易。
 */
object TradeGate {
    enum class Verdict { PASS, BLOCKED_BY_ACCOUNT, BLOCKED_BY_INVITE }

    fun check(tradeUnlocked: Boolean): Verdict = when {
        AccountGuard.currentStatus() != AccountStatus.VERIFIED -> Verdict.BLOCKED_BY_ACCOUNT
        !tradeUnlocked -> Verdict.BLOCKED_BY_INVITE
        else -> Verdict.PASS
    }
}
