/*
 * Maintains one authenticated WSS signaling link to a relay and carries end-to-end encrypted
 * signaling messages over it. connect signs auth headers, opens the transport, starts the receive
 * loop and sends a signed HELLO with a fresh X25519 public key. It reports CONNECTED only after
 * the matching HELLO_ACK arrives. send seals each message with the 32-byte key from
 * installSessionKey into a RelayFrame, and the receive loop decodes inbound frames, rebroadcasts
 * them raw, completes the pending ack, applies terminal errors and opens relay frames addressed to
 * this node. When the inbound stream ends on a live link, the state moves to LOST and a backoff
 * loop calls connect again until it succeeds or the state leaves LOST.
 */
package com.jalrano.m1.signal

import com.jalrano.m1.contract.M1SignalingChannel
import com.jalrano.m1.contract.NodeSigner
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SessionId
import com.jalrano.m1.contract.SignalingConnectionState
import com.jalrano.m1.contract.SignalingMessage
import java.security.KeyPair
import java.security.PrivateKey
import java.security.Provider
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.isActive

/**
 * 基于 WSS 的信令通道实现。
 *
 * - 端点必须为 `wss://`，明文端点在 [connect] 中直接拒绝。
 * - 中继信令载荷经会话密钥（AES-GCM）封装为不透明 [RelayFrame]，中继只见密文；
 *   会话密钥未建立时拒绝发送。
 * - 日志只记录短 ref / 帧类型 / 长度 / 时间戳等字段，不输出消息正文与密钥字节。
 * - 非终端断开 → [SignalingConnectionState.LOST] 并按指数退避重连；终端错误 →
 *   [SignalingConnectionState.AUTH_REJECTED]，不再自动重连。
 * - 发送时拒绝不属于当前活跃会话的消息。
 */
class WssSignalingChannel(
    private val transport: SignalingTransport,
    private val signer: NodeSigner,
    private val endpoint: String,
    private val selfRefProvider: () -> PeerRef = { signer.selfRef },
    private val scope: CoroutineScope,
    private val provider: Provider? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val dhKeyPairFactory: (Provider?) -> KeyPair = { SessionCrypto.generateX25519KeyPair(it) },
) : M1SignalingChannel {

    // The lifecycle state read by connect, send, sendHandshake, the receive loop and the reconnect
    // loop; only this class writes it.
    private val _state = MutableStateFlow(SignalingConnectionState.DISCONNECTED)
    // handleIncoming uses tryEmit, which never suspends, so with 64 slots and DROP_OLDEST a slow
    // collector loses the oldest decrypted messages instead of stalling the receive loop; with no
    // collector at all, emissions are simply dropped.
    private val _incoming = MutableSharedFlow<SignalingMessage>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * 原始入站 [WireFrame] 广播：每个成功解码的帧（HELLO_ACK、ERROR、RelayFrame 等）
     * 在分派处理前都会先发到这里；缓冲满时丢弃最旧的帧。
     */
    private val _rawFrames = MutableSharedFlow<WireFrame>(
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** 原始入站 wire 帧的只读广播视图。 */
    fun rawFrames(): Flow<WireFrame> = _rawFrames.asSharedFlow()

    /**
     * 等待 [rawFrames] 至少有 [min] 个订阅者（每 5ms 轮询一次订阅数）。
     *
     * @param min 至少需要的订阅者数量（默认 1）
     * @param timeoutMs 等待超时毫秒；到点仍未满足返回 false（不抛异常）
     */
    suspend fun awaitListenerCount(min: Int = 1, timeoutMs: Long = 2_000L): Boolean =
        withTimeoutOrNull(timeoutMs) {
            // Polling is needed because rawFrames has no replay, so a frame emitted before anyone
            // subscribes is lost for good.
            while (_rawFrames.subscriptionCount.value < min) delay(5)
            true
        } ?: false

    /** 测试用：返回当前会话密钥的副本（未建立时为 null）。 */
    internal fun debugSessionKeyForTest(): ByteArray? = sessionKey?.copyOf()

    /** 返回基于当前会话密钥的 [SessionCipher]；会话密钥未建立时为 null。 */
    fun sessionCipher(): SessionCipher? = sessionKey?.let { SessionCipher(provider, it) }

    /** 发送一帧自签名的握手帧（明文），仅在已连接时允许。 */
    suspend fun sendHandshake(frame: PeerKeyFrame): Result<Unit> {
        // Only CONNECTED is required here, not a session key, because handshake frames go out
        // before a key exists; this path does not take sendLock and does not seal the frame.
        val current = _state.value
        if (current != SignalingConnectionState.CONNECTED) {
            return Result.failure(IllegalStateException("握手帧发送失败：通道未连接（当前 $current）"))
        }
        val encoded = SignalCodec.encode(frame)
            ?: return Result.failure(IllegalArgumentException("握手帧编码失败"))
        sigLog("发送握手帧（明文但自签名）：to=${short(frame.to)} from=${short(frame.from)} pk=${frame.publicKeyRaw.size}B dh=${frame.dhPublicKeyRaw.size}B sig=${frame.signature.size}B")
        return transport.send(encoded)
    }

    /** 当前活跃会话 id（由 [installSessionKey] 设置）。 */
    private var activeSessionId: SessionId? = null

    /** 会话对端 ref。 */
    private var activePeer: PeerRef? = null

    /** 当前会话密钥（端到端加密），由 [installSessionKey] 注入。 */
    private var sessionKey: ByteArray? = null

    /** 待决的 HELLO_ACK（connect 等待态）。 */
    private var pendingHelloAck: CompletableDeferred<HelloAckFrame>? = null

    /** 本端当前 DH 公钥的原始字节；尚未生成时为 null。 */
    fun currentDhPublicKeyRaw(): ByteArray? = currentDhKeyPair?.let { SessionCrypto.x25519RawFromPublicKey(it.public) }

    /** 本端当前 DH 私钥；尚未生成时为 null。不得写入日志或外发。 */
    fun currentDhPrivateKey(): PrivateKey? = currentDhKeyPair?.private
    // Replaced on every doConnect attempt and cleared by failAndReset and close, so both DH
    // accessors reflect only the latest HELLO.
    private var currentDhKeyPair: KeyPair? = null

    // connectionJob holds the reconnect loop and receiveJob holds the inbound collector; both run
    // in the injected scope, and close cancels both.
    private var connectionJob: Job? = null
    private var receiveJob: Job? = null

    /**
     * connect 单飞锁：[connect] 先在锁外按 state 快速返回（CONNECTED → 成功 / AUTH_REJECTED → 拒绝），
     * 再抢本锁建连，防止手动 connect 与 [scheduleReconnect] 的自动重连互相踩踏。
     */
    private val connectLock = Mutex()

    /** 串行化 [send]：检查、加密与发送在同一锁内完成。 */
    private val sendLock = Mutex()

    override fun connectionState(): StateFlow<SignalingConnectionState> = _state.asStateFlow()

    override fun incoming(): Flow<SignalingMessage> = _incoming.asSharedFlow()

    // The fast checks outside the lock keep a call on an already connected channel from waiting
    // behind a reconnect attempt; AUTH_REJECTED is checked first, so after a terminal error every
    // connect fails.
    override suspend fun connect(): Result<Unit> {
        // 已连上：幂等成功（不双开连接）。
        // 终端 AUTH_REJECTED：直接拒绝，不自动重连、不绕过认证。
        if (_state.value == SignalingConnectionState.AUTH_REJECTED) {
            sigLog("connect 被拒绝：当前为 AUTH_REJECTED 终态")
            return Result.failure(IllegalStateException("认证已被拒绝，本连接为终态，需人工介入"))
        }
        if (_state.value == SignalingConnectionState.CONNECTED) {
            sigLog("connect 被跳过：当前已 CONNECTED（幂等）")
            return Result.success(Unit)
        }
        // The second CONNECTED check covers a caller that waited here while the reconnect loop or
        // another caller finished connecting.
        return connectLock.withLock {
            // 锁内复读：可能在等锁期间已被另一 connect 连好。
            if (_state.value == SignalingConnectionState.CONNECTED) {
                sigLog("connect 被跳过：等锁期间已 CONNECTED（幂等）")
                return@withLock Result.success(Unit)
            }
            doConnect()
        }
    }

    /** 单飞的真实连接实现（持 [connectLock] 后调用，state 显式迁移，无静默降级）。 */
    private suspend fun doConnect(): Result<Unit> {
        // When the reconnect loop calls in, the state is LOST, so failState is LOST; from
        // DISCONNECTED, failState is DISCONNECTED. That difference decides whether a failed
        // attempt keeps the loop alive.
        val fromState = _state.value
        // A failed attempt of the reconnect loop lands back on LOST, so the loop keeps retrying.
        val failState = if (fromState == SignalingConnectionState.LOST) fromState else SignalingConnectionState.DISCONNECTED
        _state.value = SignalingConnectionState.CONNECTING
        sigLog("connect 开始：$fromState → CONNECTING，endpoint=$endpoint selfRef=${short(selfRefProvider())}")

        // 仅允许 wss://，其他端点直接拒绝。
        if (!endpoint.startsWith("wss://")) {
            // This check runs after the move to CONNECTING and always lands on DISCONNECTED,
            // whatever fromState was.
            _state.value = SignalingConnectionState.DISCONNECTED
            sigLog("connect 失败：端点不是 wss:// → $endpoint")
            return Result.failure(IllegalArgumentException("信令端点必须使用 wss://，当前：$endpoint"))
        }

        // A null result means the 10 s limit ran out, which goes through failAndReset and closes
        // the transport. An open that returns a failure instead only resets the state and passes
        // that failure back unchanged.
        val opened = withTimeoutOrNull(10_000L) {
            transport.open(endpoint, buildAuthHeaders())
        }
            ?: return failAndReset("WSS 打开超时（10000ms）", failState)
        if (opened.isFailure) {
            _state.value = failState
            sigLog("connect 失败：WSS 打开出错 → ${opened.exceptionOrNull()?.message}")
            return opened
        }
        // The receive loop starts before HELLO is sent, so the HELLO_ACK reply has a collector
        // waiting.
        sigLog("WSS 已打开，准备发送 HELLO")

        // 启动入站消息监听。
        startReceiveLoop()

        // 每次建连生成临时 X25519 密钥对，公钥随 HELLO 发出。
        val dhPair = dhKeyPairFactory(provider)
        currentDhKeyPair = dhPair
        val dhRaw = SessionCrypto.x25519RawFromPublicKey(dhPair.public)

        val ts = clock()
        // The signature covers the identity public key, the new DH public key and the timestamp
        // together, so none of them can be swapped without breaking it.
        val signingPayload = SessionCrypto.helloSigningPayload(signer.publicKey, dhRaw, ts)
        val deferred = CompletableDeferred<HelloAckFrame>()
        // The deferred is published before HELLO goes out, so the ack handler in handleIncoming
        // always finds it set.
        pendingHelloAck = deferred
        val hello = HelloFrame(
            publicKeyRaw = signer.publicKey,
            dhPublicKeyRaw = dhRaw,
            signature = signer.sign(signingPayload),
            sentAtMs = ts,
        )
        val encodedHello = SignalCodec.encode(hello)
            ?: return failAndReset("HELLO 帧编码失败", failState)
        val helloSent = transport.send(encodedHello)
        if (helloSent.isFailure) {
            val err = helloSent.exceptionOrNull()
            return failAndReset("HELLO 发送失败：${err?.message}", failState)
        }
        sigLog("HELLO 已发出 ts=$ts pk=${signer.publicKey.size}B dh=${dhRaw.size}B sig=${hello.signature.size}B frame=${encodedHello.toByteArray(Charsets.UTF_8).size}B")

        // handleIncoming completes this deferred. If close cancels it during the wait, await
        // throws instead of timing out, and the exception propagates out of connect.
        val ack = withTimeoutOrNull(8_000L) { deferred.await() }
            ?: return failAndReset("等待 HELLO_ACK 超时（8000ms）", failState)

        // If the inbound stream ended during the wait, the receive loop has already set LOST, so
        // this write can move LOST back to CONNECTED.
        _state.value = SignalingConnectionState.CONNECTED
        sigLog("HELLO_ACK 已收到 serverTime=${ack.serverTimeMs} rtt=${clock() - ts}ms → CONNECTING → CONNECTED")
        return Result.success(Unit)
    }

    /**
     * 连接失败统一收敛：关闭 transport，清理待决的 HELLO_ACK 与 DH 密钥对。
     * LOST 保持 LOST（含重连中的尝试：[failState]），AUTH_REJECTED 保持终态，其余落 DISCONNECTED。
     */
    private suspend fun failAndReset(reason: String, failState: SignalingConnectionState): Result<Unit> {
        // Keeps LOST when the receive loop has already marked the link as dropped during this
        // attempt, or when this attempt came from LOST. The reconnect loop only runs while the
        // state is LOST, so landing on DISCONNECTED here would end it.
        val landState = when (_state.value) {
            // Example: a reconnect attempt starts from LOST, and the inbound stream drops while it
            // waits for the ack, so the state is already LOST and stays LOST. A manual attempt
            // from DISCONNECTED that times out is still CONNECTING and lands on failState, which
            // is DISCONNECTED.
            SignalingConnectionState.LOST, SignalingConnectionState.AUTH_REJECTED -> _state.value
            else -> failState
        }
        sigLog("连接失败：$reason → 状态迁移 ${_state.value} → $landState")
        // Errors from closing are swallowed so that the reset and the failure result always
        // happen.
        runCatching { transport.close() }
        pendingHelloAck = null
        currentDhKeyPair = null
        _state.value = landState
        return Result.failure(IllegalStateException(reason))
    }

    override suspend fun send(message: SignalingMessage): Result<Unit> {
        // 检查、加密与发送都在 sendLock 内串行执行。
        return sendLock.withLock {
            val current = _state.value
            if (current != SignalingConnectionState.CONNECTED) {
                return@withLock Result.failure(IllegalStateException("信令通道未连接（当前：$current）"))
            }
            // 会话绑定：拒绝发送不属于当前会话的消息。
            if (activeSessionId != null && message.sessionId != activeSessionId) {
                return@withLock Result.failure(IllegalStateException("消息的 sessionId 不属于当前活跃会话，已拒绝发送"))
            }
            // installSessionKey sets the session id and the key together and close clears both, so
            // the session-id check above only passes unbound messages while no key exists; this
            // line then rejects them.
            val key = sessionKey
                ?: return@withLock Result.failure(IllegalStateException("会话密钥尚未建立，拒绝发送（不得明文传信令）"))

            // 业务载荷经会话密钥封装为不透明 RelayFrame，中继只见密文。
            val plaintextPayload = encodeSealedPayload(message)
            // sessionId, from, to and sentAtMs travel in clear in the RelayFrame, and the receiver
            // rebuilds the same associated data from them, so changing any of them makes open
            // fail.
            val sealed = SessionCrypto.seal(
                provider,
                key,
                plaintextPayload,
                SessionCrypto.buildAssociatedData(message.sessionId, message.from, message.to, message.sentAtMs),
            )
            val frame = RelayFrame(
                sessionId = message.sessionId,
                from = message.from,
                to = message.to,
                nonce = sealed.nonce,
                ciphertext = sealed.ciphertext,
                sentAtMs = message.sentAtMs,
            )
            // SignalCodec returns null for frames it will not encode; the log names an 8192-byte
            // limit as one likely cause.
            val encoded = SignalCodec.encode(frame)
                ?: run {
                    sigLog("send 失败：帧编码失败（可能超 8192B 上限）type=${message.type}")
                    return@withLock Result.failure(IllegalArgumentException("帧超出上限或编码失败"))
                }
            val sendResult = transport.send(encoded)
            if (sendResult.isFailure) {
                sigLog("send 失败：type=${message.type} to=${short(message.to)} → ${sendResult.exceptionOrNull()?.message}")
            } else {
                val frameBytes = encoded.toByteArray(Charsets.UTF_8).size
                sigLog("已发送 type=${message.type} to=${short(message.to)} ct=${sealed.ciphertext.size}B frame=${frameBytes}B")
            }
            // A transport failure is returned as-is. send never changes the state, and a dropped
            // link is left for the receive loop to report.
            sendResult
        }
    }

    override suspend fun close() {
        val fromState = _state.value
        sigLog("close() 被调用 → 状态迁移 $fromState → DISCONNECTED")
        // Both jobs are cancelled before the transport closes, so the receive loop finds itself
        // inactive and does not turn the close into LOST or start a reconnect.
        receiveJob?.cancel()
        connectionJob?.cancel()
        runCatching { transport.close() }
        activeSessionId = null
        activePeer = null
        // 清待决 deferred，避免正在 connect() 的协程悬挂。
        pendingHelloAck?.cancel()
        pendingHelloAck = null
        currentDhKeyPair = null
        // 用后清零会话密钥。
        sendLock.withLock {
            // The key is zeroed under sendLock, so a send already sealing with it finishes first.
            // handleIncoming copies the key under the same lock, so it never reads a half-cleared
            // array.
            sessionKey?.fill(0)
            sessionKey = null
        }
        // DISCONNECTED is written last and is not LOST, so any reconnect loop still running exits
        // on its next state check.
        _state.value = SignalingConnectionState.DISCONNECTED
    }

    // —— 内部：接收循环 ——

    private fun startReceiveLoop() {
        // Only one collector exists at a time; a reconnect replaces the loop left over from the
        // dropped link.
        receiveJob?.cancel()
        receiveJob = scope.launch {
            // 入站 Flow 结束或异常均视为非终端断开：记录原因后转 LOST 并触发退避重连。
            val disconnectCause = runCatching {
                transport.incoming()
                    .filter { raw -> raw.isNotBlank() }
                    .collect { raw -> handleIncoming(raw) }
            }
                .exceptionOrNull()
            if (!isActive) return@launch
            if (disconnectCause != null) {
                sigLog("接收循环异常终止：${disconnectCause.javaClass.simpleName}: ${disconnectCause.message}")
            }
            // Only a live or connecting link turns into LOST. DISCONNECTED, AUTH_REJECTED and an
            // existing LOST are left alone, so a terminal error never starts a reconnect.
            if (_state.value == SignalingConnectionState.CONNECTED ||
                _state.value == SignalingConnectionState.CONNECTING
            ) {
                val from = _state.value
                _state.value = SignalingConnectionState.LOST
                sigLog("服务端断开 → 状态迁移 $from → LOST，触发退避重连")
                scheduleReconnect()
            }
        }
    }

    /**
     * 处理一条入站原始帧：解码成功的帧先广播到 [rawFrames]，
     * 再按 ERROR / HELLO_ACK / RelayFrame 分派。
     */
    internal suspend fun handleIncoming(raw: String) {
        val frame = SignalCodec.decode(raw)
        if (frame != null) {
            // Every decoded frame is broadcast before dispatch, including relay frames that are
            // dropped later for a wrong target or a missing key.
            _rawFrames.tryEmit(frame)
        }
        when (frame) {
            is HelloAckFrame -> {
                sigLog("收到 HELLO_ACK serverTime=${frame.serverTimeMs}")
                // With no pending connect this does nothing, and a second ack for the same attempt
                // is ignored because a deferred completes only once.
                pendingHelloAck?.complete(frame)
            }
            is ErrorFrame -> {
                sigLog("收到 ERROR code=${frame.code} terminal=${frame.code.isTerminal()} detail=${frame.detail}")
                // 终端错误（认证被拒）→ 停止重连，置 AUTH_REJECTED。
                if (frame.code.isTerminal()) {
                    // The transport is not closed here. Cancelling connectionJob stops any
                    // reconnect loop, and connect refuses from now on.
                    _state.value = SignalingConnectionState.AUTH_REJECTED
                    sigLog("认证被拒 → 状态迁移 → AUTH_REJECTED（终态，停止重连）")
                    connectionJob?.cancel()
                }
            }
            is RelayFrame -> {
                // 只接收发给本机的帧。
                if (frame.to != selfRefProvider()) {
                    sigLog("丢弃 RelayFrame：目标不是本机（to=${short(frame.to)}）")
                    return
                }
                // 端到端解密：只有持有会话密钥的一端才能读出业务内容。
                val key = sendLock.withLock { sessionKey?.copyOf() }
                if (key == null) {
                    sigLog("丢弃 RelayFrame：会话密钥未建立")
                    return
                }
                val plain = SessionCrypto.open(
                    provider,
                    key,
                    SessionCrypto.Sealed(frame.nonce, frame.ciphertext),
                    SessionCrypto.buildAssociatedData(frame.sessionId, frame.from, frame.to, frame.sentAtMs),
                )
                if (plain == null) {
                    // AEAD 认证失败（密文或关联数据被篡改 / 密钥不匹配）：丢弃，不投递。
                    sigLog("丢弃 RelayFrame：GCM 认证失败（密文被篡改或会话密钥不匹配）from=${short(frame.from)}")
                    return
                }
                val sealed = decodeSealedPayload(plain)
                    ?: run {
                        sigLog("丢弃 RelayFrame：载荷解码失败（畸形）from=${short(frame.from)}")
                        return
                    }
                // sessionId, from, to and sentAtMs come from the outer frame; they are trustworthy
                // only because open has just verified them as associated data.
                _incoming.tryEmit(
                    SignalingMessage(
                        sessionId = frame.sessionId,
                        from = frame.from,
                        to = frame.to,
                        type = sealed.type,
                        payload = sealed.body,
                        complianceHint = sealed.complianceHint,
                        sentAtMs = frame.sentAtMs,
                    ),
                )
                sigLog("已投递入站信令 type=${sealed.type} from=${short(frame.from)} body=${sealed.body.size}B")
            }
            null -> {
                // 无法解码的帧：丢弃，不投递。
                sigLog("丢弃：无法解码的帧（${raw.toByteArray(Charsets.UTF_8).size}B）")
            }
            else -> {}
        }
    }

    /** 构造 WSS 认证头（签名由 signer 完成）。 */
    private suspend fun buildAuthHeaders(): Map<String, String> {
        val ts = clock()
        // The signed string binds the endpoint and the same timestamp that goes into the
        // X-Vaid-Timestamp header.
        val payload = "VAID-CONNECT|$endpoint|$ts".toByteArray(Charsets.UTF_8)
        val auth = signer.authenticate(payload, ts)
        sigLog("构造认证头 ref=${short(auth.signerRef)} ts=$ts sig=${auth.signature.size}B alg=${auth.algorithm}")
        return mapOf(
            "X-Vaid-Ref" to auth.signerRef.value,
            "X-Vaid-Signature" to Base64.getEncoder().encodeToString(auth.signature),
            "X-Vaid-Timestamp" to auth.timestampMs.toString(),
            "X-Vaid-Algorithm" to auth.algorithm,
            "X-Vaid-Version" to "1",
        )
    }

    /**
     * 非终端断开后的退避重连（指数退避，见 [computeBackoffMs]），仅在状态为 LOST 时进行。
     */
    private fun scheduleReconnect() {
        // Any earlier reconnect loop is cancelled first, so at most one loop drives connect at a
        // time.
        connectionJob?.cancel()
        connectionJob = scope.launch {
            var attempt = 0
            // The loop ends on success, on cancellation, or as soon as the state leaves LOST, for
            // example after close or a terminal error.
            while (isActive && _state.value == SignalingConnectionState.LOST) {
                val backoff = computeBackoffMs(attempt)
                sigLog("重连第 ${attempt + 1} 次，退避 ${backoff}ms")
                delay(backoff)
                // The state is checked again after the delay because close or an AUTH_REJECTED
                // frame may have arrived while the loop was sleeping.
                if (_state.value != SignalingConnectionState.LOST) break
                // The state is LOST here, so doConnect gets failState LOST and a failed attempt
                // keeps the loop going.
                val result = connect()
                if (result.isSuccess) {
                    sigLog("重连成功（第 ${attempt + 1} 次）")
                    break
                }
                attempt++
            }
            if (_state.value == SignalingConnectionState.LOST) {
                // 循环退出但状态仍为 LOST：作用域已取消。
                sigLog("重连循环退出（作用域已取消），当前仍为 LOST")
            }
        }
    }

    /** 指数退避：基数 5s，最多翻倍 3 次，上限 30s。 */
    @Suppress("MemberVisibilityCanBePrivate")
    internal fun computeBackoffMs(attempt: Int): Long {
        // attempt 0 gives 5000 ms, 1 gives 10000 ms and 2 gives 20000 ms; from attempt 3 on, the
        // value doubles to 40000 ms and is capped at 30000 ms.
        var backoff = 5_000L
        repeat(attempt.coerceAtMost(3)) { backoff *= 2 }
        return backoff.coerceAtMost(30_000L)
    }

    /**
     * 安装会话密钥（必须为 32 字节），并记录活跃会话与对端。
     * 密钥只保存副本，不写入日志或载荷。
     */
    fun installSessionKey(sessionId: SessionId, peer: PeerRef, key: ByteArray) {
        // A wrong length throws before any field changes, so the previous session binding stays in
        // place.
        require(key.size == 32) { "会话密钥必须是 32 字节" }
        activeSessionId = sessionId
        activePeer = peer
        // A copy is stored, so a caller that later clears its own array does not affect this key,
        // and close zeroes only this copy.
        sessionKey = key.copyOf()
    }

    // —— 内部：信令载荷（type + body + complianceHint）编解码 ——
    private fun encodeSealedPayload(message: SignalingMessage): ByteArray {
        val sealed = SealedPayload(
            type = message.type,
            body = message.payload,
            complianceHint = message.complianceHint,
        )
        return SignalCodec.encodeSealedPayload(sealed)
    }

    private fun decodeSealedPayload(bytes: ByteArray): SealedPayload? {
        return SignalCodec.decodeSealedPayload(bytes)
    }
}
