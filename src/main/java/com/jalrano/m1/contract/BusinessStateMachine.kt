/*
 * Business lifecycle contract: business and standby status as StateFlows, suspend calls to wake,
 * retry and close, and the last close reason.
 */
package com.jalrano.m1.contract

import kotlinx.coroutines.flow.StateFlow

/** 业务层状态机。 */
interface BusinessStateMachine {
    /** 业务层状态流。 */
    fun state(): StateFlow<BusinessState>

    /** 按给定原因请求唤醒。 */
    suspend fun requestWake(reason: WakeReason): Result<StandbyState>

    /** 待机状态流。 */
    fun standbyState(): StateFlow<StandbyState>

    /** 最近一次关闭原因。 */
    fun lastCloseReason(): CloseReason?

    /** 用户手动重试。 */
    suspend fun retry(): Result<Unit>

    /**
     * Takes a root cause and a user-readable message, the same pair that CloseReason carries.
     */
    suspend fun close(cause: CloseCause, userMessage: String)
}
