/*
 * Models one signaling message between two peers in a session, carrying its type, payload bytes,
 * an optional compliance hint and send time; equality and hashing are overridden so the payload
 * counts by content.
 */
package com.jalrano.m1.contract

/**
 * 信令消息。
 */
data class SignalingMessage(
    val sessionId: SessionId,
    val from: PeerRef,
    val to: PeerRef,
    val type: SignalingType,

    /** 信令载荷字节。 */
    val payload: ByteArray,

    /** 合规状态摘要（可选）。 */
    val complianceHint: ComplianceHandshakeHint? = null,

    val sentAtMs: Long,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignalingMessage) return false
        return sessionId == other.sessionId &&
            from == other.from &&
            to == other.to &&
            type == other.type &&
            payload.contentEquals(other.payload) &&
            complianceHint == other.complianceHint &&
            sentAtMs == other.sentAtMs
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + from.hashCode()
        result = 31 * result + to.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + payload.contentHashCode()
        // An absent compliance hint adds 0 to the hash, which keeps two messages with null hints
        // consistent with equals.
        result = 31 * result + (complianceHint?.hashCode() ?: 0)
        result = 31 * result + sentAtMs.hashCode()
        return result
    }
}
