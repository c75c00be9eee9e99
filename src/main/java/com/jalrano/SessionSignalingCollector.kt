package com.jalrano

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SignalingMessage
import com.jalrano.m1.liveness.M1HeartbeatMonitor
import kotlinx.coroutines.flow.FlowCollector

/**
 * 会话信令收集器：来自对端 [peer] 的每条信令都算作一次入站活动，记入心跳监视 [monitor]。
 */
internal class SessionSignalingCollector(
    private val peer: PeerRef,
    private val monitor: M1HeartbeatMonitor,
) : FlowCollector<SignalingMessage> {
    override suspend fun emit(value: SignalingMessage) {
        if (value.from == peer) monitor.noteInbound(peer)
    }
}
