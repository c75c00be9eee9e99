package com.jalrano.m1.punch

/** The socket operations the hole-punch engine works through. */
interface PunchTransport {
    /**
     * Opening can fail; the Result carries the error instead of a handle.
     */
    suspend fun open(): Result<UdpSocketHandle>

    /** Reflexive address of this socket as reported by the given STUN server. */
    suspend fun reflect(
        handle: UdpSocketHandle,
        stunHost: String,
        stunPort: Int,
    ): Reflection?

    /**
     * Sends one datagram through the socket behind handle; the Result reports any failure.
     */
    suspend fun sendTo(
        handle: UdpSocketHandle,
        address: String,
        port: Int,
        data: ByteArray,
    ): Result<Unit>

    /** Next datagram received on [handle], waiting up to [timeoutMs]. */
    suspend fun receive(
        handle: UdpSocketHandle,
        timeoutMs: Long,
    ): ReceivedDatagram?

    suspend fun close(handle: UdpSocketHandle)
}
