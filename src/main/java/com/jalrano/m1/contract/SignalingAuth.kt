/*
 * Carries the registration signature for the signaling layer: the signer reference, the signature
 * bytes, the signing time and the algorithm name.
 */
package com.jalrano.m1.contract

/**
 * 信令层注册签名段。
 */
data class SignalingAuth(
    /** 本端身份公钥 PeerRef（= 身份公钥 SHA-256 截断 16 字节）。 */
    val signerRef: PeerRef,

    /** 签名字节。 */
    val signature: ByteArray,

    /** 签名时间（Epoch 毫秒）。 */
    val timestampMs: Long,

    /** 签名算法，默认 `"Ed25519"`。 */
    val algorithm: String = "Ed25519",
) {
    /**
     * Signature bytes are compared by content, not by reference, and hashCode below uses
     * contentHashCode so that equal objects hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignalingAuth) return false
        return signerRef == other.signerRef &&
            signature.contentEquals(other.signature) &&
            timestampMs == other.timestampMs &&
            algorithm == other.algorithm
    }

    override fun hashCode(): Int {
        var result = signerRef.hashCode()
        result = 31 * result + signature.contentHashCode()
        result = 31 * result + timestampMs.hashCode()
        result = 31 * result + algorithm.hashCode()
        return result
    }
}
