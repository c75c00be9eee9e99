/*
 * Carries opaque payloads to one peer over a UDP socket, sealing each with the session cipher and
 * sending nonce plus ciphertext as a single datagram. A receive loop started with startReceiving
 * authenticates each datagram, drops replayed nonces, moves the send target to the latest
 * authenticated source, and hands non-empty plaintext to a bounded channel read through
 * incoming(). A separate keepalive loop sends empty payloads when nothing has been sent for
 * keepaliveIntervalMs. All three share the volatile closed flag and target fields, and close()
 * stops them by closing both the channel and the socket.
 */
package com.jalrano.m1.punch

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.signal.SessionCipher
import com.jalrano.m1.signal.SessionCrypto
import com.jalrano.m1.signal.sigLog
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * UDP 直连实现，在 punch 套接字上收发加密帧。
 *
 * 帧格式：
 *   [12B nonce (明文)] [ciphertext + 16B GCM tag]
 *   长度 0 的密文 tag 也是 16B
 *
 * AAD = directAad(senderRef, receiverRef)。
 *
 * 发送目标跟随最新的 GCM 认证入站包（[targetAddress]/[targetPort]）。
 */
class UdpDirectChannel(
    private val handle: UdpSocketHandle,
    override val peer: PeerRef,
    private val remote: Candidate,
    private val cipher: SessionCipher,
    private val localRef: PeerRef,
    private val keepaliveIntervalMs: Long = KEEPALIVE_INTERVAL_MS,
) : DirectChannel {

    private companion object {
        /**
         * With a 16-byte tag, the smallest valid frame is 28 bytes, which is exactly what an empty
         * keepalive payload produces.
         */
        const val NONCE_BYTES = 12
        const val GCM_TAG_BYTES = 16
        const val RECEIVE_POLL_MS = 250
        /**
         * The limit covers the whole frame, so the largest payload that fits is 1200 - 28 = 1172
         * bytes.
         */
        const val MAX_DIRECT_DATAGRAM = 1200
        /**
         * With this default, the keepalive loop wakes every 5000 ms.
         */
        const val KEEPALIVE_INTERVAL_MS = 20_000L
    }

    /**
     * When 64 items are waiting, the oldest plaintext is discarded, so a slow consumer loses old
     * messages rather than blocking the receive loop.
     */
    private val incomingChannel = Channel<ByteArray>(64, BufferOverflow.DROP_OLDEST)
    @Volatile private var closed = false

    /**
     * 当前发送目标。初始 = [remote]；由 GCM 认证通过的入站包的源地址更新。
     */
    @Volatile private var targetAddress: String = remote.address
    @Volatile private var targetPort: Int = remote.port

    /** 已认证入站帧的 nonce，仅由接收循环访问；重复 nonce 的帧会被丢弃。 */
    private val seenNonces = HashSet<ByteBuffer>()

    /** 上次成功发送时间 ms（keepalive 空闲判定）。 */
    @Volatile private var lastSentAtMs: Long = System.currentTimeMillis()

    /**
     * 上次**GCM 认证通过**的入站包时间 ms。
     *
     * 只有通过 GCM tag 校验的包才算对端存活，未认证的包不更新它。
     */
    @Volatile var lastInboundAtMs: Long = System.currentTimeMillis()
        private set

    /**
     * receiveAsFlow is backed by one channel, so several collectors split the items between them
     * rather than each seeing all of them.
     */
    override fun incoming(): Flow<ByteArray> = incomingChannel.receiveAsFlow()

    /**
     * 当前发送目标地址（随 GCM 认证通过的入站包迁移）。
     */
    fun currentRemoteAddress(): String = targetAddress

    override suspend fun send(payload: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        if (closed) return@withContext Result.failure(IllegalStateException("直连通道已关闭"))
        try {
            // The send AAD is ordered (local, peer), and the receiver uses (peer, local), so both
            // ends derive the same AAD for a given direction.
            val sealed = cipher.seal(payload, cipher.directAad(localRef, peer))
            val frame = sealed.nonce + sealed.ciphertext
            // The check runs after sealing so it includes the 28-byte overhead; for example, a
            // 1180-byte payload gives a 1208-byte frame and is rejected.
            if (frame.size > MAX_DIRECT_DATAGRAM) {
                return@withContext Result.failure(IllegalArgumentException(
                    "直连载荷超限（${frame.size}B > $MAX_DIRECT_DATAGRAM B）。" +
                        "⚠️ UDP 超过 MTU 会分片，而分片丢失会导致整包丢弃 —— " +
                        "上层必须自己分片后再调用本方法。"
                ))
            }
            val target = InetSocketAddress(
                InetAddress.getByName(targetAddress),
                targetPort,
            )
            handle.socket.send(DatagramPacket(frame, frame.size, target))
            // This is updated only on success, so a failed send does not postpone the next
            // keepalive.
            lastSentAtMs = System.currentTimeMillis()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 后台接收循环，直到通道关闭或套接字出错才退出；退出时关闭 incoming。
     */
    fun startReceiving(scope: CoroutineScope): Job = scope.launch {
        // Longer datagrams are truncated to this buffer by DatagramPacket and then fail
        // authentication.
        val buf = ByteArray(MAX_DIRECT_DATAGRAM)
        while (!closed) {
            val pkt = DatagramPacket(buf, MAX_DIRECT_DATAGRAM)
            try {
                // 短超时轮询，以便及时察觉 closed
                handle.socket.soTimeout = RECEIVE_POLL_MS
                // The timeout path re-checks closed at least every 250 ms, while close() also ends
                // the wait early by closing the socket.
                handle.socket.receive(pkt)
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: Exception) {
                // Any other error, including the socket being closed by close(), ends the loop.
                break
            }
            // 来源是否为协商时的预期地址（仅用于日志）
            val fromExpected = pkt.address.hostAddress == remote.address && pkt.port == remote.port
            // The data is copied because buf is reused on the next iteration.
            val raw = pkt.data.copyOf(pkt.length)
            if (raw.size < NONCE_BYTES + GCM_TAG_BYTES) continue
            val nonce = raw.copyOfRange(0, NONCE_BYTES)
            val ct = raw.copyOfRange(NONCE_BYTES, raw.size)
            val plain = cipher.open(
                SessionCrypto.Sealed(nonce, ct),
                cipher.directAad(peer, localRef),
            )
            if (plain == null) {
                // GCM tag 校验失败 → 丢弃
                if (fromExpected) {
                    sigLog("[M1-3] 直连收到 GCM 认证失败的包（已丢弃）from=${remote.address}:${remote.port}")
                }
                continue
            }
            // GCM 认证通过；重复 nonce 的帧丢弃
            if (!seenNonces.add(ByteBuffer.wrap(nonce))) continue
            lastInboundAtMs = System.currentTimeMillis()
            if (!fromExpected) {
                sigLog(
                    "[M1-3] 接受来源漂移的业务包（GCM 认证通过）：实际=" +
                        "${pkt.address.hostAddress}:${pkt.port} 裁决=${remote.address}:${remote.port}"
                )
            }
            val fromAddr = pkt.address.hostAddress
            val fromPort = pkt.port
            // 只有认证通过的包才能迁移发送目标
            if (fromAddr != null && (fromAddr != targetAddress || fromPort != targetPort)) {
                sigLog(
                    "[M1-3] 发送目标迁移：$targetAddress:$targetPort → $fromAddr:$fromPort" +
                        "（依据=GCM 认证通过的入站包）"
                )
                targetAddress = fromAddr
                targetPort = fromPort
            }
            // An empty plaintext is a keepalive: it refreshes liveness and the target but is not
            // delivered to consumers.
            if (plain.isEmpty()) {
                sigLog("[M1-3] 收到直连保活包 from=$fromAddr:$fromPort")
                continue
            }
            incomingChannel.trySend(plain)
        }
        // The channel is closed here as well, so collectors finish even when a socket error, not
        // close(), ended the loop.
        incomingChannel.close()
        sigLog("[M1-3] 直连接收循环结束")
    }

    /**
     * 启动周期保活循环：每 keepaliveIntervalMs / 4 检查一次，
     * 距上次发送超过 keepaliveIntervalMs 时发 0 字节保活包。
     */
    fun startKeepalive(scope: CoroutineScope): Job = scope.launch {
        if (closed) {
            sigLog("[M1-3] 直连保活循环结束")
            return@launch
        }
        while (true) {
            // With the 20000 ms default, a keepalive goes out between 20 and 25 seconds after the
            // last successful send.
            delay(keepaliveIntervalMs / 4)
            if (closed) {
                sigLog("[M1-3] 直连保活循环结束")
                return@launch
            }
            val sinceLastSend = System.currentTimeMillis() - lastSentAtMs
            // Any successful send, including application data, resets this idle time.
            if (sinceLastSend >= keepaliveIntervalMs) {
                // 0 字节 payload 仍带 nonce + 16B GCM tag，对端认证后按保活包丢弃。
                val r = send(ByteArray(0))
                if (r.isFailure && !closed) {
                    sigLog("[M1-3] 直连保活发送失败：${r.exceptionOrNull()?.message}")
                }
            }
            if (closed) {
                sigLog("[M1-3] 直连保活循环结束")
                return@launch
            }
        }
    }

    override suspend fun close() {
        // Later calls return immediately, so repeated closes neither log nor close the socket
        // again.
        if (closed) return
        closed = true
        // 关闭 incoming，让消费侧的 incoming().collect 能够退出
        incomingChannel.close()
        withContext(Dispatchers.IO) {
            runCatching { handle.socket.close() }
        }
        sigLog("[M1-3] 直连通道已关闭 peer=${peer.value.take(12)}…")
    }
}
