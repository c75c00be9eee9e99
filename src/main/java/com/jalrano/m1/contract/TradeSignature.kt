/*
 * Holds one signer's signature over a payload digest, with its algorithm name; equality and
 * hashing are defined by field contents, so two copies carrying equal signature bytes compare
 * equal.
 */
package com.jalrano.m1.contract

data class TradeSignature(
    val signer: PeerRef,
    val algorithm: String,
    val signedPayloadDigest: String,
    val signature: ByteArray,
) {
    // Compares the signature bytes by content rather than by array identity
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TradeSignature) return false
        return signer == other.signer &&
            algorithm == other.algorithm &&
            signedPayloadDigest == other.signedPayloadDigest &&
            signature.contentEquals(other.signature)
    }

    /**
     * Hashes the same four fields that equals compares, with the signature bytes hashed by
     * content, so equal objects always share a hash code.
     */
    override fun hashCode(): Int {
        var result = signer.hashCode()
        result = 31 * result + algorithm.hashCode()
        result = 31 * result + signedPayloadDigest.hashCode()
        result = 31 * result + signature.contentHashCode()
        return result
    }
}
