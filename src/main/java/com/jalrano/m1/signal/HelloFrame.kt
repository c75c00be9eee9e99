/*
 * Carries the opening handshake's keys and signature as byte arrays, and redefines equality and
 * hashing so frames match by array contents, timestamp and algorithm rather than by array
 * identity.
 */
package com.jalrano.m1.signal

/**
 * Initial handshake frame carrying the peer's public key, DH public key
 * and signature.
 */
data class HelloFrame(
    val publicKeyRaw: ByteArray,
    val dhPublicKeyRaw: ByteArray,
    val signature: ByteArray,
    override val sentAtMs: Long,
    val algorithm: String = "Ed25519",
) : WireFrame {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HelloFrame) return false
        // A single differing byte in any array makes two frames unequal.
        return publicKeyRaw.contentEquals(other.publicKeyRaw) &&
            dhPublicKeyRaw.contentEquals(other.dhPublicKeyRaw) &&
            signature.contentEquals(other.signature) &&
            sentAtMs == other.sentAtMs &&
            algorithm == other.algorithm
    }

    override fun hashCode(): Int {
        // Hashes the same five fields that equals compares, so equal frames always hash alike.
        var h = publicKeyRaw.contentHashCode()
        h = 31 * h + dhPublicKeyRaw.contentHashCode()
        h = 31 * h + signature.contentHashCode()
        h = 31 * h + sentAtMs.hashCode()
        h = 31 * h + algorithm.hashCode()
        return h
    }
}
