package com.jalrano.m1.contract

/**
 * 频道状态指示：level + messageKey。
 *
 * messageKey 指向用户可读释义的键。
 */
data class ChannelIndicator(
    val level: IndicatorLevel,
    val messageKey: String,
    /** 关闭原因，可为空。 */
    val closeReason: CloseReason? = null,
    /** 是否允许用户手动重试。 */
    val canRetry: Boolean = false,
    /** 自动重试剩余次数。 */
    val autoRetriesLeft: Int = 0,
)
