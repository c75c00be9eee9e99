package com.jalrano.m1.contract

/**
 * P2P 打洞结果。
 */
sealed interface PunchOutcome {
    /** 直连建立成功。 */
    data class Success(val link: DirectLink) : PunchOutcome

    /** 打洞失败。 */
    data class Failure(
        val reason: CloseCause,
        val detail: String? = null,
    ) : PunchOutcome

    /** 中继端拒绝。 */
    data object RelayRejected : PunchOutcome
}
