/*
 * Stand-in for the public STUN servers the app asks for its reflexive address
 * (M1Params.DEFAULT_STUN_SERVERS, used by UdpNatProbe and ManualHolePunchEngine). It answers
 * RFC 5389 Binding requests with a Binding success response carrying XOR-MAPPED-ADDRESS, the
 * address the request came from. One responder runs on every address the STUN host names resolve
 * to; the test JVM's hosts file (target/stubs/hosts) points them at 127.0.0.1 and 127.0.0.2, so the
 * NAT classification sees two servers.
 */
package com.jalrano.stubs

import com.jalrano.m1.contract.M1Params
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import kotlin.concurrent.thread

class StunServer private constructor(private val channels: List<DatagramChannel>) : Closeable {

    override fun close() = channels.forEach { it.close() }

    companion object {
        private const val DEFAULT_PORT = 3478
        private const val BINDING_REQUEST = 0x0001
        private const val BINDING_SUCCESS = 0x0101
        private const val MAGIC_COOKIE = 0x2112A442
        private const val ATTR_XOR_MAPPED_ADDRESS = 0x0020
        private const val HEADER_SIZE = 20

        /**
         * Starts one responder on each distinct address:port that [servers] ("host:port") resolve
         * to. The sockets share their port with other processes (SO_REUSEPORT), so test JVMs running
         * side by side each can start theirs; any of them gives the same answer.
         */
        fun start(servers: List<String> = M1Params.DEFAULT_STUN_SERVERS): StunServer {
            val endpoints = servers.flatMap { server ->
                val host = server.substringBeforeLast(':')
                val port = server.substringAfterLast(':', "").toIntOrNull() ?: DEFAULT_PORT
                InetAddress.getAllByName(host).map { InetSocketAddress(it, port) }
            }.distinct()
            val channels = endpoints.map { endpoint ->
                DatagramChannel.open()
                    .setOption(StandardSocketOptions.SO_REUSEPORT, true)
                    .bind(endpoint)
                    .also { channel -> thread(isDaemon = true, name = "stun-stub $endpoint") { serve(channel) } }
            }
            return StunServer(channels)
        }

        private fun serve(channel: DatagramChannel) {
            val buffer = ByteBuffer.allocate(1500)
            while (channel.isOpen) {
                buffer.clear()
                val from = runCatching { channel.receive(buffer) as InetSocketAddress }.getOrNull() ?: return
                buffer.flip()
                val reply = answer(buffer, from) ?: continue
                runCatching { channel.send(reply, from) }
            }
        }

        /** The Binding success response to a Binding request, or null for anything else. */
        private fun answer(request: ByteBuffer, from: InetSocketAddress): ByteBuffer? {
            if (request.remaining() < HEADER_SIZE) return null
            val type = request.short.toInt() and 0xFFFF
            request.short // attributes' length; a Binding request's attributes need no answer
            if (type != BINDING_REQUEST || request.int != MAGIC_COOKIE) return null
            val transactionId = ByteArray(12).also { request.get(it) }

            // X-Address = address XOR (magic cookie || transaction id), X-Port = port XOR cookie's top 16 bits
            val ip = from.address.address
            val mask = ByteBuffer.allocate(16).putInt(MAGIC_COOKIE).put(transactionId).array()
            val xoredIp = ByteArray(ip.size) { (ip[it].toInt() xor mask[it].toInt()).toByte() }
            val valueLength = 4 + ip.size
            return ByteBuffer.allocate(HEADER_SIZE + 4 + valueLength)
                .putShort(BINDING_SUCCESS.toShort())
                .putShort((4 + valueLength).toShort())
                .putInt(MAGIC_COOKIE)
                .put(transactionId)
                .putShort(ATTR_XOR_MAPPED_ADDRESS.toShort())
                .putShort(valueLength.toShort())
                .put(0.toByte())
                .put((if (ip.size == 4) 0x01 else 0x02).toByte())
                .putShort((from.port xor (MAGIC_COOKIE ushr 16)).toShort())
                .put(xoredIp)
                .flip()
        }
    }
}
