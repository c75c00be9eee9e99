/*
 * Suspends until the channel's incoming flow completes, feeding every message to a single
 * collector built for this peer and heartbeat monitor.
 */
package com.jalrano

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.liveness.M1HeartbeatMonitor
import com.jalrano.m1.signal.WssSignalingChannel

/**
 * 收取信令通道的消息，逐条交给 [SessionSignalingCollector] 处理。
 */
internal suspend fun runSignalingLoop(
    channel: WssSignalingChannel, peer: PeerRef, monitor: M1HeartbeatMonitor,
) {
    channel.incoming().collect(SessionSignalingCollector(peer, monitor))
}
