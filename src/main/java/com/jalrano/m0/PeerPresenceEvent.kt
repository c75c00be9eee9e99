package com.jalrano.m0

/**
 * 节点状态变化信号：某物理 Peer 临近本机的出现 / 离开。
 *
 * 仅上报 token 与观察时间，**不做任何区域判断**。
 */
sealed interface PeerPresenceEvent {
    val presence: PresenceToken
    /**
     * For an EXPIRED PeerGone this is the sweep time, not a sighting.
     */
    val observedAtMs: Long
}
