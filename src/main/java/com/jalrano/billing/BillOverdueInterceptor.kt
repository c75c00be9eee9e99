package com.jalrano.billing

import com.jalrano.account.AccountStatus
import com.jalrano.account.UserAccountDao

/**
 * 逾期停牌拦截器。
 *
 * 规则：
 *  - 账单已到期且未缴 → 标记 OVERDUE；
 *  - 逾期未超过 7 天 → 仅提示不阻断；
 *  - 逾期超过 7 天仍未缴清 → 店铺暂时下架：账号置 SUSPENDED，并关闭卖家模式；
 *  - 全部缴清 → 自动恢复正常状态。
 */
object BillOverdueInterceptor {
    /** 超过此时长仍未缴清 → 停牌。 */
    const val SUSPEND_AFTER_MS = 7L * 24 * 60 * 60 * 1000
    /** 逾期提示窗口：3 天。*/
    const val WARN_WINDOW_MS = 3L * 24 * 60 * 60 * 1000

    sealed class Verdict {
        object Clear : Verdict()                 // 无逾期，正常
        data class Warn(val overdueBills: Int) : Verdict() // 已逾期但未超过 7 天，仅提示
        data class Suspended(val overdueBills: Int) : Verdict() // 超过 7 天未缴或账单校验失败 → 停牌
    }

    /**
     * 检查并处理逾期账单；必要时把账号置 SUSPENDED 并关闭卖家模式。
     *
     * @param closeSellerMode 停牌时调用，用于关闭卖家模式。
     */
    suspend fun checkAndEnforce(
        billDao: ServiceFeeBillDao,
        accountDao: UserAccountDao,
        nowMs: Long = System.currentTimeMillis(),
        closeSellerMode: suspend () -> Unit = {}
    ): Verdict {
        // 1. 标记已到期未缴的账单为 OVERDUE。
        billDao.markOverdue(nowMs)

        // 账单封印校验——未缴账单中若有封印不吻合（被篡改）的，则不可信，按停牌处理。
        val tampered = billDao.unpaid().count { !BillSeal.verify(it) }
        // Runs before the overdue count, so one tampered unpaid bill suspends even when nothing is
        // overdue; the verdict then carries the tampered count, not the overdue count.
        if (tampered > 0) {
            accountDao.suspend(); closeSellerMode()
            return Verdict.Suspended(tampered)
        }

        val overdueCount = billDao.overdueCount(nowMs)
        if (overdueCount == 0) {
            // 全部缴清 → 尝试恢复（仅当当前为 SUSPENDED 时恢复）。
            restoreIfCleared(billDao, accountDao, nowMs)
            return Verdict.Clear
        }

        // 2. 取最早逾期账单的到期时间，判断是否超过 7 天。
        val earliest = billDao.earliestOverdueDeadline(nowMs) ?: return Verdict.Clear
        val overdueMs = nowMs - earliest

        // Strict comparison, so a bill due exactly 7 days ago still gets Warn. Example: a deadline
        // 8 days before nowMs gives 691,200,000 ms, above SUSPEND_AFTER_MS (604,800,000), so the
        // shop is suspended.
        return if (overdueMs > SUSPEND_AFTER_MS) {
            // 超过 7 天仍未缴 → 停牌。
            accountDao.suspend()
            // Runs on every call that reaches here, not only on the first switch to SUSPENDED.
            closeSellerMode()
            Verdict.Suspended(overdueCount)
        } else {
            Verdict.Warn(overdueCount)
        }
    }

    /**
     * 全部账单缴清后自动恢复正常状态（仅当当前是 SUSPENDED 时）。
     * @return true 表示本次为恢复操作；false 表示无需恢复或恢复条件不满足。
     */
    suspend fun restoreIfCleared(
        billDao: ServiceFeeBillDao,
        accountDao: UserAccountDao,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        if (billDao.overdueCount(nowMs) > 0) return false
        val acct = accountDao.get() ?: return false
        // Only SUSPENDED is lifted; any other status is left unchanged and returns false.
        if (acct.status != AccountStatus.SUSPENDED) return false
        val updated = accountDao.liftSuspension()
        // Zero means liftSuspension changed nothing, so no restore is reported.
        return updated > 0
    }

    /** 停牌提示文案。 */
    const val SUSPENDED_PROMPT = "店铺已停牌：存在逾期超 7 天的服务费账单。补缴全部欠款后自动恢复。"
    const val WARN_PROMPT = "您有平台技术服务费账单已逾期，请尽快缴纳；逾期超过 7 天店铺将被停牌。"

    /** 由 Verdict 得出排名权重系数（停牌清零 / 警告降权 / 正常满权）。 */
    fun searchWeightFactor(v: Verdict): Double = when (v) {
        is Verdict.Suspended -> 0.0   // 停牌 → 权重清零
        is Verdict.Warn -> 0.5        // 已逾期未超 7 天 → 排名降权
        is Verdict.Clear -> 1.0       // 正常 → 满权
    }
}
