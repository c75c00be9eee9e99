/*
 * Derives a peer identifier from an identity public key by taking the SHA-256 digest and writing
 * its first 16 bytes as 32 lowercase hex characters; isValidShape checks only that format.
 */
package com.jalrano.m1.contract

import java.security.MessageDigest

/**
 * 对等方引用（32 字符小写十六进制）= 身份公钥的 SHA-256 截断 16 字节。
 */
@JvmInline
value class PeerRef(val value: String) {
    companion object {
        private val HEX = "0123456789abcdef".toCharArray()

        /**
         * 由身份公钥派生 PeerRef：SHA-256(pub) 取前 16 字节（32 hex）。
         */
        fun fromPublicKey(publicKey: ByteArray): PeerRef {
            require(publicKey.isNotEmpty()) { "身份公钥不得为空" }
            val digest = MessageDigest.getInstance("SHA-256").digest(publicKey)
            val sb = StringBuilder(32)
            for (i in 0 until 16) {
                // Masking turns a signed byte into 0..255, so byte -1 becomes 255 and encodes as
                // "ff".
                val b = digest[i].toInt() and 0xFF
                sb.append(HEX[b ushr 4])
                sb.append(HEX[b and 0x0F])
            }
            return PeerRef(sb.toString())
        }

        /**
         * 校验字符串是否为合法 PeerRef 格式（32 位小写十六进制）。
         *
         * 仅形状校验，不验签。
         */
        fun isValidShape(value: String): Boolean =
            value.length == 32 && value.all { it in '0'..'9' || it in 'a'..'f' }
    }
}
