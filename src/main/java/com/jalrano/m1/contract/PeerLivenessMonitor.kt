/*
 * Gives each peer's liveness as a StateFlow of PeerLiveness, with suspend calls that add or remove
 * peers.
 */
package com.jalrano.m1.contract

import kotlinx.coroutines.flow.StateFlow

/** 对端存活监控 */
interface PeerLivenessMonitor {
    fun liveness(peer: PeerRef): StateFlow<PeerLiveness>  // 该对端当前存活判定
    suspend fun watch(peer: PeerRef)                       // 加入监控
    suspend fun unwatch(peer: PeerRef)                     // 停止监控
}
