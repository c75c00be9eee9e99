package com.jalrano.m0

/**
 * 临近 Peer 离开。
 *
 * `present == false` 或与本机无格交集时以 [GoneCause.CHANNEL_CLOSED] 发出；
 * 超过 [M0Config.peerTimeoutMs] 未再被看到时由清扫以 [GoneCause.EXPIRED] 发出。
 */
data class PeerGone(
    override val presence: PresenceToken,
    val matchedGrid: GridId,
    override val observedAtMs: Long,
    val cause: GoneCause,
) : PeerPresenceEvent
