package com.jalrano.m0

/**
 * 一个出现在本机格中的临近物理 Peer。
 *
 * 由 [PeerEventStream] 在首次收到与本机格有交集、且 `present == true` 的
 * [PeerObservation] 时发出。`matchedGrid` 为双方格交集中的一格。
 */
data class PeerAppeared(
    override val presence: PresenceToken,
    val matchedGrid: GridId,
    override val observedAtMs: Long,
) : PeerPresenceEvent
