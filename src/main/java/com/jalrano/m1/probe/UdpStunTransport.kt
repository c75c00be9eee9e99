/*
 * Implements a STUN transport over plain UDP sockets, running each blocking network call on the IO
 * dispatcher. A caller resolves a server host, opens a socket, then sends binding requests through
 * query, which waits until its timeout for a matching reply. Network availability comes from an
 * optional callback set from outside.
 */
package com.jalrano.m1.probe

import com.jalrano.m1.contract.M1Params
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class UdpStunTransport : StunTransport {
    /**
     * Optional callback set by the owner; when it is null, hasNetwork reports the network as
     * available.
     */
    var networkAvailability: (() -> Boolean)? = null

    override suspend fun hasNetwork(): Boolean = withContext(Dispatchers.IO) {
        networkAvailability?.invoke() ?: true
    }

    override suspend fun resolve(host: String): List<InetAddress> {
        // The blocking lookup runs on its own, so the timeout ends the wait even while it hangs.
        // Lookup failure or timeout both yield an empty list.
        val lookup = CoroutineScope(Dispatchers.IO).async {
            try {
                InetAddress.getAllByName(host).toList()
            } catch (e: Exception) {
                emptyList<InetAddress>()
            }
        }
        return withTimeoutOrNull(M1Params.NAT_PROBE_DNS_TIMEOUT_MS) { lookup.await() } ?: emptyList()
    }

    override suspend fun openSocket(): DatagramSocket = withContext(Dispatchers.IO) {
        // A 1-second receive timeout is the default; query replaces it on each call.
        DatagramSocket().also { it.soTimeout = 1_000 }
    }

    override suspend fun query(
        socket: DatagramSocket,
        target: InetSocketAddress,
        request: ByteArray,
        transactionId: ByteArray,
        timeoutMs: Long
    ): StunQueryResult = withContext(Dispatchers.IO) {
        try {
            socket.soTimeout = timeoutMs.toInt()
            socket.send(DatagramPacket(request, request.size, target))
            // One deadline covers every receive, so ignored datagrams shorten the later waits:
            // with timeoutMs 2000, a stray packet after 600 ms leaves 1400 ms.
            val deadline = System.currentTimeMillis() + timeoutMs
            val buffer = ByteArray(1_500)
            while (true) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break
                // At least 1 is kept because a soTimeout of 0 would make receive block forever.
                socket.soTimeout = remaining.toInt().coerceAtLeast(1)
                val packet = DatagramPacket(buffer, 1_500)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    // A receive timeout ends the query at once instead of looping again.
                    return@withContext StunQueryResult.Timeout
                }
                // Ignore datagrams that do not come from the queried server
                if (packet.address != target.address || packet.port != target.port) continue
                // A null parse result skips this datagram and keeps waiting for another.
                val response = StunCodec.parseBindingResponse(
                    packet.data.copyOf(packet.length),
                    transactionId
                ) ?: continue
                return@withContext StunQueryResult.Success(response.mapped)
            }
            StunQueryResult.Timeout
        } catch (e: Exception) {
            // Any other exception, such as a send error, becomes a Failure carrying its message
            // or, failing that, its class name.
            StunQueryResult.Failure(e.message ?: e::class.java.simpleName)
        }
    }
}
