package com.jalrano.m2.payload

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Canonical, stable byte layout that is signed for each envelope. Pure
 * Kotlin (no Android / no Base64), so a verifier can reimplement
 * the exact same byte concatenation without depending on the
 * Android runtime.
 *
 * Layout:
 * ```
 *   uint32BE(typeLen)   || type      || uint32BE(fromLen) || from
 * uint32BE(toLen)     || to        || uint32BE(payloadLen) || payloadJson
 * int64BE(issuedAtMs)
 * ```
 *
 * Length prefixes prevent ambiguous concatenation; binding issuedAtMs prevents replay of
 * an old payload under a new timestamp.
 */
object P2pSigningPayload {

    fun build(
        type: P2pMessageType,
        from: String,
        to: String,
        payloadJson: String,
        issuedAtMs: Long,
    ): ByteArray {
        val out = ByteArrayOutputStream(256)
        writeLenPrefixed(out, type.wire.toByteArray(Charsets.UTF_8))
        writeLenPrefixed(out, from.toByteArray(Charsets.UTF_8))
        writeLenPrefixed(out, to.toByteArray(Charsets.UTF_8))
        writeLenPrefixed(out, payloadJson.toByteArray(Charsets.UTF_8))
        // The timestamp is the only field without a length prefix. It is a fixed 8 bytes and stays
        // last, so its start is never ambiguous.
        out.write(ByteBuffer.allocate(8).putLong(issuedAtMs).array())
        return out.toByteArray()
    }

    private fun writeLenPrefixed(out: ByteArrayOutputStream, bytes: ByteArray) {
        // The prefix counts UTF-8 bytes, not chars: "é" is prefixed 00 00 00 02. ByteBuffer writes
        // big-endian by default.
        out.write(ByteBuffer.allocate(4).putInt(bytes.size).array())
        out.write(bytes)
    }
}
