/*
 * Builds and reads STUN Binding messages over raw big-endian bytes without any third-party
 * library. A caller draws a transaction ID from newTransactionId and passes it to
 * encodeBindingRequest. It later hands the same ID, with the reply bytes, to parseBindingResponse,
 * which rejects any mismatch. Parsing walks the attributes after the 20-byte header and extracts
 * one IPv4 address through decodeAddress, preferring the XOR-encoded form.
 */
package com.jalrano.m1.probe

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Collections

object StunCodec {

    const val TYPE_BINDING_REQUEST = 0x0001
    const val TYPE_BINDING_SUCCESS = 0x0101

    private const val MAGIC_COOKIE = 0x2112A442
    private const val HEADER_SIZE = 20
    private const val TRANSACTION_ID_SIZE = 12

    private const val ATTR_MAPPED_ADDRESS = 0x0001
    private const val ATTR_XOR_MAPPED_ADDRESS = 0x0020
    private const val ATTR_CHANGE_REQUEST = 0x0003
    private const val FAMILY_IPV4 = 0x01

    private const val ATTR_HEADER_SIZE = 4

    private val random = SecureRandom()

    fun newTransactionId(): ByteArray = ByteArray(TRANSACTION_ID_SIZE).also(random::nextBytes)

    /**
     * 构造一条 Binding Request。
     *
     * @param transactionId 12 字节事务号，由调用方传入。
     * @param changeRequest 是否附带"换端口"CHANGE-REQUEST 属性，默认 false。
     */
    fun encodeBindingRequest(transactionId: ByteArray, changeRequest: Boolean = false): ByteArray {
        require(transactionId.size == TRANSACTION_ID_SIZE) {
            "事务号必须是 $TRANSACTION_ID_SIZE 字节，当前 ${transactionId.size}"
        }
        // The optional attribute is a 4-byte attribute header plus a 4-byte value, so with
        // changeRequest the message is 28 bytes. Its length field reads 8, because that field
        // never counts the 20-byte header.
        val attrLen = if (changeRequest) ATTR_HEADER_SIZE + 4 else 0
        val total = HEADER_SIZE + attrLen
        val buf = ByteBuffer.allocate(total).order(ByteOrder.BIG_ENDIAN)
        buf.putShort(TYPE_BINDING_REQUEST.toShort())
        buf.putShort(attrLen.toShort())
        buf.putInt(MAGIC_COOKIE)
        buf.put(transactionId)
        if (changeRequest) {
            buf.putShort(ATTR_CHANGE_REQUEST.toShort())
            buf.putShort(4.toShort())
            // 0x4=换IP，0x2=换端口，这里两个都设 1
            buf.putInt(0x00000006)
        }
        return buf.array()
    }

    /**
     * 解析 Binding Response。若 transactionId 不匹配、类型不对、格式有误，返回 null。
     * 这个版本只从属性里抽 MAPPED-ADDRESS / XOR-MAPPED-ADDRESS 两种 IPv4 地址。
     */
    fun parseBindingResponse(bytes: ByteArray, expectedTransactionId: ByteArray): StunResponse? {
        // A short buffer, a wrong cookie, a non-success type or a different transaction ID each
        // give null rather than a partial result.
        if (bytes.size < HEADER_SIZE) return null
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val type = buf.short.toInt() and 0xFFFF
        val length = buf.short.toInt() and 0xFFFF
        val cookie = buf.int
        if (cookie != MAGIC_COOKIE) return null
        if (type != TYPE_BINDING_SUCCESS) return null
        val tid = ByteArray(TRANSACTION_ID_SIZE)
        buf.get(tid)
        if (!tid.contentEquals(expectedTransactionId)) return null

        var mapped: StunMappedAddress? = null
        val cookieBytes = byteArrayOf(
            ((MAGIC_COOKIE ushr 24) and 0xFF).toByte(),
            ((MAGIC_COOKIE ushr 16) and 0xFF).toByte(),
            ((MAGIC_COOKIE ushr 8) and 0xFF).toByte(),
            (MAGIC_COOKIE and 0xFF).toByte(),
        )

        // Clamped to the received size, so an oversized length field cannot push reads past the
        // array. The loop stops once fewer than 4 bytes remain for an attribute header.
        val end = minOf(HEADER_SIZE + length, bytes.size)
        while (buf.position() + ATTR_HEADER_SIZE <= end) {
            val aType = buf.short.toInt() and 0xFFFF
            val aLen = buf.short.toInt() and 0xFFFF
            val aValuePos = buf.position()
            // A value that runs past the end stops parsing, and any address found so far is still
            // returned.
            if (aValuePos + aLen > end) break
            when (aType) {
                ATTR_XOR_MAPPED_ADDRESS -> {
                    mapped = decodeAddress(bytes, aValuePos, aLen, cookieBytes)
                }
                ATTR_MAPPED_ADDRESS -> {
                    // XOR-MAPPED-ADDRESS always overwrites, while MAPPED-ADDRESS only fills an
                    // empty slot, so the XOR form wins in either order.
                    if (mapped == null) {
                        mapped = decodeAddress(bytes, aValuePos, aLen, xorMask = null)
                    }
                }
            }
            // Values are padded to 4-byte boundaries, so a 5-byte value advances 8 bytes.
            val paddedLen = (aLen + 3) / 4 * 4
            buf.position(minOf(aValuePos + paddedLen, end))
        }
        return StunResponse(mapped = mapped)
    }

    /**
     * Byte 1 holds the family, bytes 2-3 the port and bytes 4-7 the IPv4 address. A value shorter
     * than 8 bytes, or one that is not IPv4, gives null.
     */
    private fun decodeAddress(
        bytes: ByteArray,
        offset: Int,
        length: Int,
        xorMask: ByteArray?,
    ): StunMappedAddress? {
        if (length < 8) return null
        val family = bytes[offset + 1].toInt() and 0xFF
        if (family != FAMILY_IPV4) return null
        var port = ((bytes[offset + 2].toInt() and 0xFF) shl 8) or (bytes[offset + 3].toInt() and 0xFF)
        val ipBytes = ByteArray(4)
        // Example: a wire port of 0x3C34 xor 0x2112 gives 0x1D26, which is port 7462.
        if (xorMask != null) {
            // port 要和 magic cookie 高 16 位做异或
            port = port xor (((xorMask[0].toInt() and 0xFF) shl 8) or (xorMask[1].toInt() and 0xFF))
            for (i in 0 until 4) {
                ipBytes[i] = (bytes[offset + 4 + i].toInt() xor xorMask[i].toInt()).toByte()
            }
        } else {
            bytes.copyInto(ipBytes, destinationOffset = 0, startIndex = offset + 4, endIndex = offset + 8)
        }
        // Masking prints bytes above 127 as unsigned values, so the result reads like 192.168.0.1.
        val ip = ipBytes.joinToString(".") { (it.toInt() and 0xFF).toString() }
        return StunMappedAddress(ip = ip, port = port)
    }

    fun format(addr: StunMappedAddress): String = "${addr.ip}:${addr.port}"

    /** 经由只读列表复制出一份新的字节数组。 */
    internal fun unmodifiableCopy(bytes: ByteArray): ByteArray {
        val list = Collections.unmodifiableList(bytes.toList())
        return list.toByteArray()
    }
}
