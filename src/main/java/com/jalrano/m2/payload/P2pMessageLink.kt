/*
 * Binds one DirectChannel to a single remote peer and carries P2pMessage values over it as encoded
 * JSON bytes. Outgoing messages must name this device as sender. Incoming frames are dropped
 * unless they decode and name the expected peer.
 */
package com.jalrano.m2.payload

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.punch.DirectChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

class P2pMessageLink(
    private val channel: DirectChannel,
    private val peer: PeerRef,
    private val self: PeerRef,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun send(message: P2pMessage): Result<Unit> {
        // A message claiming any other sender is refused, so this link cannot relay on another
        // peer's behalf.
        if (message.senderPeerRef != self) {
            return Result.failure(IllegalArgumentException("senderPeerRef 与本机不符（不允许代发）"))
        }
        val json = P2pMessageCodec.encode(message)
            ?: return Result.failure(IllegalArgumentException("消息无法编码（超 1100B 或缺少必需的签名）"))
        return channel.send(json.toByteArray())
    }

    fun incoming(): Flow<P2pMessage> =
        channel.incoming().mapNotNull { bytes ->
            val text = String(bytes)
            val msg = P2pMessageCodec.decode(text) ?: return@mapNotNull null
            // Frames that fail to decode or claim a different sender are skipped silently and
            // never reach collectors.
            if (msg.senderPeerRef != peer) return@mapNotNull null
            msg
        }

    fun newMessage(
        type: P2pMessageType,
        payload: P2pPayload,
        signature: ByteArray? = null,
        atMs: Long = clock(),
    ): P2pMessage = P2pMessage(
        type = type,
        senderPeerRef = self,
        timestampMs = atMs,
        payload = payload,
        signature = signature,
    )
}
