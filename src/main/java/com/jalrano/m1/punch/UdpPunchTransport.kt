/*
 * Wraps one system-assigned UDP socket for hole punching. open creates the socket, sendTo and
 * receive move raw datagrams, reflect sends a STUN binding request over that same socket to learn
 * its public mapping, and close releases it. Every call runs on the IO dispatcher because the
 * socket calls block. receive and reflect each overwrite the socket's soTimeout before blocking,
 * so running them at the same time on one handle would let one consume the other's packets.
 * Failures come back as Result failures or null instead of thrown exceptions.
 */
package com.jalrano.m1.punch

import com.jalrano.m1.probe.StunCodec
import com.jalrano.m1.signal.sigLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 单 socket 的最小 IO。open/sendTo 把异常包进 Result；
 * receive 超时或出错返回 null、reflect 超时/解析失败返回 null。
 *
 * reflect() 复用传入 handle 的同一 socket，无需独立实例。
 */
class UdpPunchTransport : PunchTransport {

    override suspend fun open(): Result<UdpSocketHandle> = withContext(Dispatchers.IO) {
        try {
            // The local port is recorded in the handle as bindPort so that reflect can log it and
            // the caller can use it.
            val sock = DatagramSocket() // 由系统分配端口
            Result.success(UdpSocketHandle(sock, sock.localPort))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun sendTo(
        handle: UdpSocketHandle,
        address: String,
        port: Int,
        data: ByteArray,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Both hostnames and IP literals resolve here, and a resolution failure ends up in the
            // catch as a failure Result.
            val dst = InetSocketAddress(InetAddress.getByName(address), port)
            handle.socket.send(DatagramPacket(data, data.size, dst))
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun receive(
        handle: UdpSocketHandle,
        timeoutMs: Long,
    ): ReceivedDatagram? = withContext(Dispatchers.IO) {
        try {
            // soTimeout 0 means wait forever, so the value is clamped to at least 1 ms. For
            // example, timeoutMs 0 becomes a 1 ms wait.
            handle.socket.soTimeout = timeoutMs.toInt().coerceAtLeast(1)
            val buf = ByteArray(MAX_DATAGRAM)
            val pkt = DatagramPacket(buf, buf.size)
            handle.socket.receive(pkt) // 阻塞；超时抛 SocketTimeoutException
            // copyOf trims the result to the bytes actually received. Datagrams longer than
            // MAX_DATAGRAM are cut to the buffer size.
            ReceivedDatagram(
                data = buf.copyOf(pkt.length),
                fromAddress = pkt.address.hostAddress ?: "",
                fromPort = pkt.port,
            )
        } catch (e: Exception) {
            // A timeout and any other error look the same to the caller.
            null
        }
    }

    override suspend fun reflect(
        handle: UdpSocketHandle,
        stunHost: String,
        stunPort: Int,
    ): Reflection? = withContext(Dispatchers.IO) {
        try {
            val addrs = try {
                InetAddress.getAllByName(stunHost)
            } catch (e: Exception) {
                sigLog("[反射诊断] $stunHost 解析失败：${e.javaClass.simpleName}: ${e.message}")
                return@withContext null
            }
            sigLog("[反射诊断] $stunHost 解析出 ${addrs.size} 个地址：${addrs.joinToString { "${it.hostAddress}${if (it is Inet6Address) "(v6)" else "(v4)"}" }}")
            // The first IPv4 address is preferred, otherwise the first address of any family.
            // getAllByName throws rather than returning an empty array, so first() has an element.
            val server = addrs.firstOrNull { it is Inet4Address } ?: addrs.first()
            sigLog("[反射诊断] 选用 ${server.hostAddress}（${server.javaClass.simpleName}）")
            val sockAddr = InetSocketAddress(server, stunPort)
            val txId = StunCodec.newTransactionId()
            val req = StunCodec.encodeBindingRequest(txId)

            // 反射期超时 1s。
            handle.socket.soTimeout = REFLECT_TIMEOUT_MS.toInt()
            try {
                handle.socket.send(DatagramPacket(req, req.size, sockAddr))
                sigLog("[反射诊断] send 成功 → $sockAddr（本机端口 ${handle.bindPort}）")
            } catch (e: Exception) {
                sigLog("[反射诊断] send 抛异常：${e.javaClass.simpleName}: ${e.message}")
                return@withContext null
            }

            val maxWaitMs = REFLECT_TIMEOUT_MS
            // One deadline covers the whole wait, so a non-matching packet shortens the next
            // soTimeout instead of resetting it. For example, a stray packet at 300 ms leaves 700
            // ms.
            val deadline = System.currentTimeMillis() + maxWaitMs
            val buf = ByteArray(MAX_DATAGRAM)
            // 累计本轮收到的候选包数。
            var gotPkts = 0
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) {
                    if (gotPkts == 0) {
                        sigLog("[反射诊断] $stunHost 全程未收到任何数据报（${maxWaitMs}ms）")
                    }
                    return@withContext null
                }
                handle.socket.soTimeout = left.toInt().coerceAtLeast(1)
                val pkt = DatagramPacket(buf, buf.size)
                try {
                    handle.socket.receive(pkt)
                } catch (e: SocketTimeoutException) {
                    if (gotPkts == 0) {
                        sigLog("[反射诊断] $stunHost 全程未收到任何数据报（超时）")
                    }
                    return@withContext null
                }
                val pktFrom = pkt.address?.hostAddress + ":" + pkt.port
                // Packets from any other source, such as a peer's punch packets arriving on this
                // shared socket, are counted and skipped.
                val srcMatch = pkt.address == sockAddr.address && pkt.port == sockAddr.port
                sigLog("[反射诊断] 收到 ${pkt.length}B 来自 $pktFrom（期望 $sockAddr，来源匹配=$srcMatch）")
                // 必须来源 = sockAddr：否则忽略该包，继续等到全程超时
                if (!srcMatch) { gotPkts++; continue }
                val data = pkt.data.copyOf(pkt.length)
                // The parse checks the transaction ID, so responses to earlier requests do not
                // count as a match.
                val resp = StunCodec.parseBindingResponse(data, txId)
                if (resp == null) {
                    sigLog("[反射诊断] $stunHost 响应解析失败（事务号不符或格式非法）")
                    gotPkts++
                    continue
                }
                val resolved = resp.mapped
                // A response that has no mapped address is skipped, and the wait continues until
                // the deadline.
                if (resolved == null) {
                    gotPkts++
                    continue
                }
                // The source label is the host and port as given, not the resolved IP.
                return@withContext Reflection(resolved, stunHost + ":" + stunPort)
            }
            @Suppress("UNREACHABLE_CODE")
            null
        } catch (e: Exception) {
            sigLog("[反射诊断] $stunHost 未预期异常：${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    override suspend fun close(handle: UdpSocketHandle) = withContext(Dispatchers.IO) {
        // Errors from close are swallowed, so closing an already closed handle does not throw.
        runCatching { handle.socket.close() }
        Unit
    }

    private companion object {
        /** 收包缓冲的最大长度。 */
        const val MAX_DATAGRAM = 1500
        /**
         * This serves as both the first soTimeout and the total wait budget in reflect.
         */
        const val REFLECT_TIMEOUT_MS = 1_000L
    }
}
