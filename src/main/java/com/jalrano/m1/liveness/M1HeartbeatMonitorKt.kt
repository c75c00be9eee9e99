@file:JvmName("M1HeartbeatMonitorKt")

package com.jalrano.m1.liveness

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SessionId
import com.jalrano.m1.contract.SignalingMessage
import com.jalrano.m1.contract.SignalingType

/**
 * Builds a HEARTBEAT message from [from] to [to] stamped with [atMs]. The
 * payload is empty.
 */
fun heartbeatMessage(
    sessionId: String,
    from: PeerRef,
    to: PeerRef,
    atMs: Long,
): SignalingMessage = SignalingMessage(
    sessionId = SessionId(sessionId),
    from = from,
    to = to,
    type = SignalingType.HEARTBEAT,
    payload = ByteArray(0),
    sentAtMs = atMs,
)
