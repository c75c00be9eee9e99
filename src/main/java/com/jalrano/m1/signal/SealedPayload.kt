/*
 * Holds a signaling type, a raw body and an optional compliance hint, with value equality that
 * compares the body bytes by content.
 */
package com.jalrano.m1.signal

import com.jalrano.m1.contract.ComplianceHandshakeHint
import com.jalrano.m1.contract.SignalingType

/** A signaling payload: its type, body and an optional compliance hint. */
public data class SealedPayload(
    val type: SignalingType,
    val body: ByteArray,
    val complianceHint: ComplianceHandshakeHint? = null,
) {
    /**
     * Two payloads whose body bytes match are equal even when they are different arrays.
     */
    override fun equals(other: Any?): Boolean =
        other is SealedPayload && type == other.type && body.contentEquals(other.body) &&
            complianceHint == other.complianceHint
    /**
     * A null hint contributes 0 to the hash.
     */
    override fun hashCode(): Int =
        (type.hashCode() * 31 + body.contentHashCode()) * 31 + (complianceHint?.hashCode() ?: 0)
}
