/*
 * Suspend-based network layer for probes: resolves hosts, opens UDP sockets, runs one
 * request/reply exchange bounded by a timeout, and checks connectivity.
 */
package com.jalrano.m1.probe

import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * 传输层抽象。
 */
interface StunTransport {
    suspend fun resolve(host: String): List<InetAddress>
    suspend fun openSocket(): DatagramSocket
    suspend fun query(socket: DatagramSocket, target: InetSocketAddress, request: ByteArray, transactionId: ByteArray, timeoutMs: Long): StunQueryResult
    suspend fun hasNetwork(): Boolean
}
