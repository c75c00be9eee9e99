package com.jalrano.m0

/**
 * 一帧无线电临近从物理 transport 上行的观察：谁、看到什么、是仍在还是已离开。
 *   onObservation 按 present 决定入表刷新或离开事件。
 */
data class PeerObservation(
    val token: PresenceToken,
    /** 临近 peer 所属的格集合；与本机格求交得 matchedGrid。 */
    val grids: Set<GridId>,
    /** 观察时间（毫秒）。 */
    val observedAtMs: Long,
    /**
     * 无线电是否仍能看到该 peer。false 立即结束该 peer 的会话；
     * true 刷新其 lastSeen（与 [M0Config.peerTimeoutMs] 配合判定超时）。
     */
    val present: Boolean,
)
