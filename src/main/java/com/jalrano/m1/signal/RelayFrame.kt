/*
 * Carries an encrypted message between two peers within a session as a wire frame; equals and
 * hashCode compare its byte arrays by content.
 */
package com.jalrano.m1.signal

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SessionId

/** A sealed blob addressed to the named peer. */
public data class RelayFrame(
    val sessionId: SessionId,
    val from: PeerRef,
    val to: PeerRef,
    val nonce: ByteArray,
    val ciphertext: ByteArray,
    override val sentAtMs: Long,
) : WireFrame {
    /**
     * Arrays use contentEquals, since the generated default would compare array references.
     */
    override fun equals(other: Any?): Boolean =
        other is RelayFrame && sessionId == other.sessionId && from == other.from && to == other.to &&
            nonce.contentEquals(other.nonce) && ciphertext.contentEquals(other.ciphertext) && sentAtMs == other.sentAtMs
    /**
     * Folds the fields with multiplier 31, hashing the arrays by content so the result agrees with
     * equals.
     */
    override fun hashCode(): Int =
        ((((sessionId.hashCode() * 31 + from.hashCode()) * 31 + to.hashCode()) * 31 +
            nonce.contentHashCode()) * 31 + ciphertext.contentHashCode()) * 31 + sentAtMs.hashCode()
}
