package com.jalrano.m2.payload

import com.jalrano.m1.contract.PeerRef

/**
 * Typed P2P envelope: {v, type, senderPeerRef, timestamp, payload, sig}. [P2pMessageCodec]
 * encodes it to at most [P2pProtocol.MAX_JSON_BYTES] UTF-8 bytes.
 */
data class P2pMessage(
    val type: P2pMessageType,
    val senderPeerRef: PeerRef,
    val timestampMs: Long,
    val payload: P2pPayload,
    /** Signature over [P2pSigningPayload.build] of this message; null when unsigned. */
    val signature: ByteArray? = null,
    val version: Int = P2pProtocol.VERSION,
) {
    /** Order requests and decisions bind both parties, so they must carry a signature. */
    val requiresSignature: Boolean
        get() = type == P2pMessageType.ORDER_REQUEST ||
            type == P2pMessageType.ORDER_ACCEPT ||
            type == P2pMessageType.ORDER_REJECT
}
