/*
 * Carries one signed key announcement from a sender to a recipient: identity and DH public-key
 * bytes, issue time, signature, send time and algorithm label. Overrides equals and hashCode
 * because a data class compares array properties by reference.
 */
package com.jalrano.m1.signal

import com.jalrano.m1.contract.PeerRef
import java.util.Arrays

/**
 * 对端公钥帧。
 *
 * @property publicKeyRaw 发送方身份公钥原始字节。
 * @property dhPublicKeyRaw 发送方 DH 公钥原始字节。
 * @property keyIssuedAtMs 密钥签发时刻（毫秒）。
 * @property signature 发送方签名。
 * @property sentAtMs 发送时刻（毫秒）。
 * @property algorithm 签名算法标识，默认 "Ed25519"。
 */
data class PeerKeyFrame(
    val to: PeerRef,
    val from: PeerRef,
    val publicKeyRaw: ByteArray,
    val dhPublicKeyRaw: ByteArray,
    val keyIssuedAtMs: Long,
    val signature: ByteArray,
    override val sentAtMs: Long,
    val algorithm: String = "Ed25519",
) : WireFrame {

    // 数组按内容比较
    override fun equals(other: Any?): Boolean {
        // The same-reference shortcut also covers comparing a frame with itself.
        if (this === other) return true
        if (other !is PeerKeyFrame) return false
        // Arrays.equals compares byte contents, so two frames decoded separately from identical
        // bytes are equal.
        return to == other.to && from == other.from &&
            Arrays.equals(publicKeyRaw, other.publicKeyRaw) &&
            Arrays.equals(dhPublicKeyRaw, other.dhPublicKeyRaw) &&
            keyIssuedAtMs == other.keyIssuedAtMs &&
            Arrays.equals(signature, other.signature) &&
            sentAtMs == other.sentAtMs &&
            algorithm == other.algorithm
    }

    /**
     * Folds in the same eight fields that equals compares, using content-based array hashes, so
     * equal frames always hash alike.
     */
    override fun hashCode(): Int {
        var result = to.hashCode()
        result = 31 * result + from.hashCode()
        result = 31 * result + Arrays.hashCode(publicKeyRaw)
        result = 31 * result + Arrays.hashCode(dhPublicKeyRaw)
        result = 31 * result + keyIssuedAtMs.hashCode()
        result = 31 * result + Arrays.hashCode(signature)
        result = 31 * result + sentAtMs.hashCode()
        result = 31 * result + algorithm.hashCode()
        return result
    }
}
