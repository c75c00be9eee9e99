/*
 * Filters the signaling channel for this session's punch-retry messages from its peer, answering
 * each accepted one by launching a punch in the given scope.
 */
package com.jalrano

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SessionId
import com.jalrano.m1.contract.SignalingType
import com.jalrano.m1.signal.WssSignalingChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.text.Charsets

/** 会话 collector：处理本会话对端发来的 PUNCH_RETRY，"req" 先回 "ack" 再重打洞，等待中的 "ack" 触发重打洞。 */
internal suspend fun runSignalingPunch(
    application: VaidApplication,
    channel: WssSignalingChannel,
    peer: PeerRef,
    id: SessionId,
    session: VaidApplication.Session,
    scope: CoroutineScope,
) {
    channel.incoming().collect { msg ->
        if (msg.type != SignalingType.PUNCH_RETRY) return@collect
        if (msg.from != peer || msg.sessionId != id) return@collect
        val code = String(msg.payload, Charsets.UTF_8)
        when (code) {
            "req" -> { if (!session.punchLock.isLocked) { application.sendPunchRetry(session, "ack"); scope.launch { application.punchOnce(session, "对端请求重打洞") } } }
            "ack" -> if (System.currentTimeMillis() < session.awaitingAckUntilMs) { session.awaitingAckUntilMs = 0L; scope.launch { application.punchOnce(session, "对端已应答") } }
        }
    }
}
