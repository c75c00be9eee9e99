/*
 * Holds one received UDP datagram and its sender; the payload is compared and hashed by its bytes,
 * so equal datagrams match.
 */
package com.jalrano.m1.punch

data class ReceivedDatagram(
    val data: ByteArray,
    val fromAddress: String,
    val fromPort: Int,
) {
    /** Compares the payload by content. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReceivedDatagram) return false
        return data.contentEquals(other.data) && fromAddress == other.fromAddress && fromPort == other.fromPort
    }

    override fun hashCode(): Int = (data.contentHashCode() * 31 + fromAddress.hashCode()) * 31 + fromPort.hashCode()
}
