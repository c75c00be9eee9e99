package com.jalrano.relay

import com.jalrano.m1.contract.M1SignalingChannel
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SessionId
import com.jalrano.m1.contract.SignalingMessage
import com.jalrano.m1.contract.SignalingType
import com.jalrano.m1.punch.DirectChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * A [DirectChannel] carried over the signaling plane as [SignalingType.APP_RELAY] frames.
 *
 * Each APP_RELAY envelope carries exactly one payload in [SignalingMessage.payload].
 * Outgoing payloads are checked against [RelayPolicy] and fail with
 * [RelayBlockedException] when blocked; incoming payloads that the policy does not allow
 * are dropped. Only APP_RELAY frames from [peer] in [sessionId] are accepted.
 *
 * [clock] supplies the timestamp of each sent message.
 */
class SignalingFallbackChannel(
    private val signaling: M1SignalingChannel,
    private val sessionId: SessionId,
    private val self: PeerRef,
    override val peer: PeerRef,
    private val clock: () -> Long = System::currentTimeMillis,
) : DirectChannel {

    override suspend fun send(payload: ByteArray): Result<Unit> {
        // Payloads rejected by the relay policy are never relayed.
        return when (val v = RelayPolicy.check(payload)) {
            is RelayPolicy.Verdict.Blocked -> Result.failure(RelayBlockedException(v.reason))
            // Whatever the signaling channel returns, including a failure, is passed to the caller
            // unchanged, and the timestamp is read at send time.
            RelayPolicy.Verdict.Allowed -> signaling.send(
                SignalingMessage(
                    sessionId = sessionId,
                    from = self,
                    to = peer,
                    type = SignalingType.APP_RELAY,
                    payload = payload,
                    sentAtMs = clock(),
                )
            )
        }
    }

    /**
     * Blocked incoming payloads are skipped silently: the flow keeps running and the caller is not
     * told that anything was dropped.
     */
    override fun incoming(): Flow<ByteArray> =
        signaling.incoming()
            .filter {
                // The signaling stream is shared, so frames of other types, peers or sessions are
                // skipped before their payloads are read.
                it.type == SignalingType.APP_RELAY && it.from == peer && it.sessionId == sessionId
            }
            .map { it.payload }
            .filter { RelayPolicy.check(it) == RelayPolicy.Verdict.Allowed }

    /**
     * Nothing here stops collection, so collectors of incoming() keep receiving after close.
     */
    override suspend fun close() {
        // Nothing to release; the signaling channel is left open.
    }
}
