package com.jalrano.m1.contract

/**
 * 端侧待机策略。
 */
data class StandbyPolicy(
    /** 多少毫秒后进入 STANDBY。默认 30s。 */
    val standbyAfterMs: Long = 30_000,

    /** 多少毫秒后进入 DEEP_SLEEP。默认 5min。 */
    val deepSleepAfterMs: Long = 300_000,

    /** DEEP_SLEEP 下的心跳间隔。默认 60s。 */
    val deepSleepHeartbeatMs: Long = 60_000,

    /** 是否在 DEEP_SLEEP 释放信令连接（默认开）。 */
    val releaseSignalingInDeepSleep: Boolean = true,
)
