package com.jalrano.m1.contract

import kotlinx.coroutines.flow.StateFlow

/**
 * 待机控制器。
 */
interface StandbyController {
    /** 当前策略。 */
    val policy: StandbyPolicy

    /** 当前状态（实时）。 */
    fun standbyState(): StateFlow<StandbyState>

    /** 触发唤醒。 */
    suspend fun wake(reason: WakeReason): Result<StandbyState>

    /** 用户活跃时调用。 */
    fun touch()

    /** 立即强制进入 DEEP_SLEEP。 */
    suspend fun enterDeepSleep(): Result<Unit>
}
