/*
 * Wraps an OkHttp WebSocket as a signaling transport that accepts only secure endpoints. open()
 * drops any previous socket, gives the new connection its own bounded channel and builds the
 * request. It then starts the socket and suspends on a deferred until the listener either
 * completes it in onOpen or fails it in onClosed or onFailure. Inbound text frames go into that
 * connection's channel, which incoming() exposes as a flow, while send() enqueues on whatever
 * socket is current. close() sets closedByUs before cancelling, so a late onOpen cancels its
 * socket and onFailure stays silent.
 */
package com.jalrano.m1.signal

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.receiveAsFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * OkHttp 实现的 WSS 传输（仅接受 wss://，拒绝明文 ws://）。
 *
 * 语义：
 *  - [open]：建立连接并等待握手完成；URL/请求头非法、握手/连接失败皆经 [Result.failure] 体现；被取消时先清理半开 socket 再重抛；
 *  - [send]：仅连接建立后有效；发送队列满或连接已关闭则 failure；
 *  - [incoming]：缓冲满时 [BufferOverflow.DROP_OLDEST]；逐条 [String] 报文；
 *  - [close]：主动关闭。
 */
class OkHttpWssTransport(
    private val client: OkHttpClient = defaultClient(),
) : SignalingTransport {

    /**
     * Replaced by open() and cleared by closeCurrentSocket(); send() reads it from any thread,
     * hence volatile.
     */
    @Volatile
    private var webSocket: WebSocket? = null

    /**
     * Null before the first open(), after a request-build failure and after close(); incoming()
     * wraps whatever is here at call time.
     */
    @Volatile
    private var frameChannel: Channel<String>? = null

    /** 是否由本客户端主动关闭（true 时 onFailure 不记为"连接失败"）。 */
    private val closedByUs = AtomicBoolean(false)

    override suspend fun open(url: String, headers: Map<String, String>): Result<Unit> {
        // 关闭上一轮连接，并复位主动关闭标志
        closeCurrentSocket()
        // Reset after the old socket is dropped so failures of this new connection are logged,
        // until close() or a cancelled open() sets it again.
        closedByUs.set(false)

        // 为本次打开连接准备独立的接收通道。每次 open 使用全新 Channel（而非 close 后复用），
        // 使重连后 incoming() 能拿到健在的新通道。
        // 通道作为局部变量被本次连接的 listener 捕获，而不是读全局 frameChannel；
        // close() 把全局 frameChannel 置 null 后，本连接的回调仍作用于自己的通道。
        val channel = Channel<String>(capacity = INCOMING_BUFFER, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        // Published before the request is built so incoming() called during the handshake already
        // returns this connection's channel.
        frameChannel = channel

        val deferred = CompletableDeferred<Unit>()
        // toHttpUrl rejects non-wss schemes, and the builder can throw on a malformed URL or an
        // invalid header; all become Result.failure instead of escaping open().
        val request = try {
            Request.Builder().url(toHttpUrl(wss = url)).apply {
                headers.forEach { (k, v) -> addHeader(k, v) }
            }.build()
        } catch (e: Exception) {
            channel.close()
            frameChannel = null
            sigLog("open 失败：URL/请求头非法 → ${e.message}")
            return Result.failure(e)
        }

        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sigLog("WSS 已建立：code=${response.code} proto=${response.protocol}")
                // Completed before the closedByUs check so open() resumes even when this socket is
                // cancelled right after.
                deferred.complete(Unit)
                // 握手期间若已被主动 close()，立即丢弃这个晚到的 socket，防止它在外面收帧。
                if (closedByUs.get()) {
                    sigLog("onOpen：本连接已被主动关闭，立即取消这个迟到的 socket")
                    webSocket.cancel()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // 传输层回调不能因副作用崩掉连接——全程捕获 Throwable，只记日志。
                // 走本连接自己的 channel（每次 open 都是新的），不读全局 frameChannel。
                try {
                    // With DROP_OLDEST a full buffer never fails: the 65th unread frame evicts the
                    // oldest, so false here only means the channel is closed.
                    val ok = channel.trySend(text).isSuccess
                    if (!ok) {
                        // 接收通道已关闭——属正常收尾，只记日志。
                        sigLog("丢弃入站帧：接收通道已关闭（可能属上一代连接）")
                    }
                } catch (t: Throwable) {
                    sigLog("onMessage 处理异常（已吞，不影响连接）：${t.javaClass.simpleName}: ${t.message}")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sigLog("WSS 收到对端关闭帧：code=$code reason=$reason")
                // Answers the peer's close frame with 1000, and closing the channel ends any
                // collector of incoming().
                runCatching { webSocket.close(code = NORMAL_CLOSE_CODE, reason = null) }
                channel.close()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                sigLog("WSS 已关闭：code=$code reason=$reason")
                channel.close()
                // Without this, a close before onOpen would leave open() suspended forever.
                if (!deferred.isCompleted) {
                    deferred.completeExceptionally(
                        IllegalStateException("WSS 在握手完成前被关闭：code=$code"),
                    )
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // 仅在"非主动关闭"时当作失败记录。
                if (!closedByUs.get()) {
                    sigLog("WSS 失败：${t.javaClass.simpleName}: ${t.message} httpCode=${response?.code ?: "无"}")
                }
                channel.close()
                // Once onOpen has completed the deferred, later failures no longer affect open()'s
                // result.
                if (!deferred.isCompleted) deferred.completeExceptionally(t)
            }
        }

        // Returns at once; the handshake and all listener callbacks run asynchronously on OkHttp's
        // threads.
        val socket = client.newWebSocket(request, listener)
        webSocket = socket

        // 等待握手完成（onOpen）或失败。若调用方取消（如超时），先置 closedByUs 并清理本次的
        // 半开 socket 与通道再重抛，让此 socket 之后的回调不误报失败。
        return try {
            deferred.await()
            Result.success(Unit)
        } catch (cancelled: CancellationException) {
            sigLog("open 被取消（调用方超时），清理半开的 socket")
            closedByUs.set(true)
            runCatching { socket.cancel() }
            channel.close()
            throw cancelled
        } catch (e: Exception) {
            sigLog("open 失败：${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun send(text: String): Result<Unit> {
        // Local copy so a concurrent close() clearing the field cannot null it between the check
        // and the send.
        val ws = webSocket
        if (ws == null) {
            return Result.failure(IllegalStateException("WebSocket 尚未建立"))
        }
        // OkHttp WebSocket.send(String): true=已入队；false=发送队列满或连接已关闭。
        val ok = ws.send(text)
        // Queue-full and already-closed yield the same failure and cannot be told apart.
        return if (ok) Result.success(Unit) else Result.failure(IllegalStateException("WebSocket 发送队列已满或连接已关闭"))
    }

    /**
     * receiveAsFlow fans out, so two collectors split frames between them. A flow taken before
     * open() or after close() is empty and never follows a later reconnect.
     */
    override fun incoming(): Flow<String> {
        // frameChannel 为 null（尚未 open 或已 close）时返回空流。
        return frameChannel?.receiveAsFlow() ?: emptyFlow()
    }

    override suspend fun close() {
        sigLog("close()：主动关闭 WSS")
        // 先登记"主动关闭"标志，再关 socket/清理通道；握手中迟到的 socket 会在 onOpen 里被立刻取消。
        closedByUs.set(true)
        // closedByUs is set first so the onFailure triggered by this cancel is not logged as a
        // connection failure.
        closeCurrentSocket()
        // 关闭当前入站帧通道，残存连接的迟到帧会被直接丢弃。
        frameChannel?.close()
        frameChannel = null
        // 清空连接池。
        runCatching { client.connectionPool.evictAll() }
    }

    /**
     * cancel() releases the socket immediately and discards queued outgoing messages, unlike a
     * graceful close.
     */
    private fun closeCurrentSocket() {
        webSocket?.let {
            runCatching { it.cancel() }
        }
        webSocket = null
    }

    /** wss:// 转为 https://，https:// 原样保留；其余（含明文 ws:// 与 http://）拒绝。 */
    private fun toHttpUrl(wss: String): String =
        when {
            wss.startsWith("wss://") ->
                "https://" + wss.removePrefix("wss://")
            wss.startsWith("https://") -> wss
            else -> throw IllegalArgumentException(
                "仅接受 wss:// 端点（拒绝明文 ws:// 与 http://）：$wss",
            )
        }

    companion object {
        /** 客户端主动发送 Ping 的默认周期（秒）。 */
        const val DEFAULT_PING_INTERVAL_SECONDS: Long = 20

        /** 接收帧缓冲容量（溢出丢最旧）。 */
        const val INCOMING_BUFFER: Int = 64

        /** 默认 client：定期 ping、无读超时。 */
        private fun defaultClient(): OkHttpClient {
            // A read timeout of 0 disables it, so a quiet connection is not dropped; the 20-second
            // pings check liveness instead.
            return OkHttpClient.Builder()
                .pingInterval(DEFAULT_PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build()
        }
    }
}

/** 回应对端关闭帧时使用的 WebSocket 关闭码（1000 = 正常关闭）。 */
private const val NORMAL_CLOSE_CODE = 1000
