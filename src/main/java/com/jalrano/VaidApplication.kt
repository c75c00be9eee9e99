/*
 * Wires up the app's process-wide peer-to-peer stack. On start it installs the BouncyCastle
 * provider, pre-connects signaling in the background, builds the payment database and hands its
 * DAOs to the transaction engine, and creates the file, profile and contact helpers. A peer
 * session begins either from a local call (ensureSessionWith or connectEstablishAndPunch) or from
 * an incoming key frame caught by the pair responder. Both paths run key establishment over
 * signaling, then startSession, then one hole punch. startSession replaces any earlier Session,
 * whose scope owns every per-session task, and publishes its AdaptiveChannel route. A successful
 * punch attaches a direct link to that route and enables sealed file frames, while a failure
 * schedules a retry and leaves text on the signaling relay.
 */
package com.jalrano

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import androidx.room.Room
import com.jalrano.m1.contract.CloseCause
import com.jalrano.m1.contract.M1Params
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.PunchOutcome
import com.jalrano.m1.contract.SessionId
import com.jalrano.m1.contract.SignalingConnectionState
import com.jalrano.m1.contract.SignalingMessage
import com.jalrano.m1.contract.SignalingType
import com.jalrano.m1.identity.IdentityRoot
import com.jalrano.m1.liveness.M1HeartbeatMonitor
import com.jalrano.m1.punch.Candidate
import com.jalrano.m1.punch.DirectChannel
import com.jalrano.m1.punch.DirectChannelFactory
import com.jalrano.m1.punch.ManualHolePunchEngine
import com.jalrano.m1.punch.UdpDirectChannel
import com.jalrano.m1.punch.UdpDirectChannelFactory
import com.jalrano.m1.punch.UdpPunchTransport
import com.jalrano.m1.punch.UdpSocketHandle
import com.jalrano.m0.BuildConfig
import com.jalrano.m1.signal.OkHttpWssTransport
import com.jalrano.m1.signal.PeerKeyFrame
import com.jalrano.m1.signal.SessionCrypto
import com.jalrano.m1.signal.WssSignalingChannel
import com.jalrano.m1.signal.sigLog
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.db.MessageEntity
import com.jalrano.m2.payload.ImageMessagePayload
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m3.file.FileTransferEngine
import com.jalrano.m3.pay.P2PTransactionEngine
import com.jalrano.m3.pay.PlatformTaxLedger
import com.jalrano.m3.pay.RealDcepAdapter
import com.jalrano.m3.pay.db.M3PayDatabase
import com.jalrano.m3.pay.db.ShopItemDao
import com.jalrano.m3.pay.db.TradeAttestationDao
import com.jalrano.m3.pay.db.UserDao
import com.jalrano.m3.pay.db.UserEntity
import com.jalrano.profile.ContactBook
import com.jalrano.profile.ProfileSync
import com.jalrano.profile.SelfProfile
import com.jalrano.relay.AdaptiveChannel
import com.jalrano.relay.MediaOutbox
import com.jalrano.relay.SignalingFallbackChannel
import java.io.File
import java.net.Inet4Address
import java.net.Inet6Address
import java.security.Provider
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * VAID 应用单例——持有身份根、信令通道与当前对端会话。
 *
 * 懒加载:[identity] 第一次调用时从 filesDir 目录加载或新建身份根;
 * [startSignaling] 启动信令通道并缓存为单例。两个调用幂等。
 * M1 入口壳：对端发起配对时自动应答、按需重建会话、会话心跳观察与打洞引擎装配。
 */
class VaidApplication : Application() {

    /**
     * Uses a SupervisorJob, so a failing child such as the background signaling pre-connect does
     * not cancel the other app-wide coroutines; every session scope is created as a child of this
     * one.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Created on first use and shared by installBouncyCastle, the identity root, the signaling
     * channel and session key establishment.
     */
    private val bcProvider: Provider by lazy { BouncyCastleProvider() }

    /**
     * Kept separate from signalingLock because startSignaling calls identity() while holding
     * signalingLock, and a coroutine Mutex is not reentrant, so one shared lock would suspend that
     * call on itself.
     */
    private val identityLock = Mutex()
    private val signalingLock = Mutex()

    private lateinit var payDb: M3PayDatabase
    private lateinit var fileEngine: FileTransferEngine
    private lateinit var selfProfile: SelfProfile
    private lateinit var contactBook: ContactBook
    internal lateinit var profileSync: ProfileSync

    /**
     * Volatile so identity() can return an already built root on its fast path without taking
     * identityLock.
     */
    @Volatile
    private var identityInstance: IdentityRoot? = null

    /**
     * Assigned by startSignaling before the first connect attempt, so a channel whose connect
     * failed stays cached and later calls reuse it; stopAll is what clears it.
     */
    @Volatile
    private var signalingChannel: WssSignalingChannel? = null

    /** 会话相关句柄:stopSession 时统一清空 */
    @Volatile private var session: Session? = null
    /**
     * Set by startSession but cleared only by stopAll, not by stopSession, so after a session
     * stops it still names the last peer.
     */
    @Volatile private var currentPeer: PeerRef? = null
    /**
     * Holds the FanoutDirectChannel wrapper built in wireDirect; currentUdpChannel holds the raw
     * handle, and only when that handle is a UdpDirectChannel.
     */
    @Volatile private var directChannel: DirectChannel? = null
    @Volatile private var currentUdpChannel: UdpDirectChannel? = null
    @Volatile private var heartbeatMonitor: M1HeartbeatMonitor? = null

    /** 最近一次打洞选中的对端地址（由打洞工厂回调写入） */
    @Volatile private var currentPeerAddress: String? = null

    /** 直连文件帧的加密 / 解密，直连建立且有会话密钥时才非 null */
    @Volatile private var fileSealer: FileTransferEngine.FrameSealer? = null
    @Volatile private var fileOpener: FileTransferEngine.FrameOpener? = null

    /** 每个对端一个待发图片队列 */
    private val imageOutboxes = ConcurrentHashMap<String, MediaOutbox<File>>()

    /**
     * The extra buffer lets tryEmit in flushImages succeed without suspending while up to 16
     * events wait for slow collectors; with no collector at all, an event is simply dropped.
     */
    private val _imageDelivered = MutableSharedFlow<ImageDelivered>(extraBufferCapacity = 16)
    val imageDelivered: SharedFlow<ImageDelivered> = _imageDelivered.asSharedFlow()

    /** 已处理的文字消息（peer:messageId），超过 [SEEN_TEXT_CAP] 时丢最旧的 */
    private val seenTextIds = LinkedHashSet<String>()

    /**
     * Maps a lowercase peer hex to the millisecond time when a handshake with that peer was last
     * answered or started here; this file only adds or overwrites entries.
     */
    private val pairRequestRespondedAt = ConcurrentHashMap<String, Long>()
    /**
     * Guards only ensureSessionWith; the pair responder and direct callers of
     * connectEstablishAndPunch do not touch it, and the per-session punchLock is what keeps
     * punches serial.
     */
    private val sessionSetupInFlight = AtomicBoolean(false)

    /** 当前线路路由：session 建立后由 [startSession] 发布，会话停止置 null。 */
    private val _currentRoute = MutableStateFlow<AdaptiveChannel?>(null)
    val currentRoute: StateFlow<AdaptiveChannel?> = _currentRoute.asStateFlow()

    /**
     * Accepts exactly VAID-SEED followed by two digits from 01 to 99, so VAID-SEED07 and
     * VAID-SEED42 match while VAID-SEED00 and VAID-SEED7 do not.
     */
    private val SEED_CODE = Regex("^VAID-SEED(0[1-9]|[1-9][0-9])$")

    override fun onCreate() {
        super.onCreate()
        // Installed first because the identity root, signaling channel and session establishment
        // all receive bcProvider.
        installBouncyCastle()

        // 进程启动即在后台预连信令;失败只记日志,不影响启动
        appScope.launch {
            // Launched before the databases are built, so the pre-connect runs concurrently with
            // the rest of onCreate.
            runCatching { startSignaling(DEFAULT_SIGNALING_ENDPOINT) }
                .onFailure { e -> sigLog("[装配] 启动预连信令失败（静默）：${e.message}") }
        }

        // Each migration covers one version step, so Room can chain them to upgrade any schema
        // from version 1 through 7 to 8.
        val payDb = Room.databaseBuilder(this, M3PayDatabase::class.java, "vaid-m3-pay.db")
            .addMigrations(
                M3PayDatabase.MIGRATION_1_2,
                M3PayDatabase.MIGRATION_2_3,
                M3PayDatabase.MIGRATION_3_4,
                M3PayDatabase.MIGRATION_4_5,
                M3PayDatabase.MIGRATION_5_6,
                M3PayDatabase.MIGRATION_6_7,
                M3PayDatabase.MIGRATION_7_8,
            )
            .build()
        this.payDb = payDb
        // The transaction engine is configured through its static fields, so these assignments
        // happen once, here, for the whole process.
        P2PTransactionEngine.transactionDao = payDb.transactionDao()
        P2PTransactionEngine.platformRevenueDao = payDb.platformRevenueDao()
        P2PTransactionEngine.platformTaxLedger =
            PlatformTaxLedger(payDb.platformTaxRecordDao())
        P2PTransactionEngine.appScope = appScope

        // 把当前直连的回执链路交给交易引擎;链路未建立时返回 null
        P2PTransactionEngine.receiptLinkProvider = { receiptLink() }

        val p2pDir = File(filesDir, "p2p_media")
        // Images and other peer-to-peer media live under filesDir/p2p_media, and the receiver
        // started in wireDirect belongs to this same engine.
        fileEngine = FileTransferEngine(p2pDir, appScope)

        selfProfile = SelfProfile(this)
        val contactDao = M2Database.get(this).contactDao()
        contactBook = ContactBook(contactDao)

        val avatarDir = File(filesDir, "avatars")
        // Profile sync receives the same file engine used for images, plus its own avatar
        // directory.
        profileSync = ProfileSync(selfProfile, contactDao, fileEngine, avatarDir)

        // 默认网络变化时作废旧直连并尽快重打洞
        watchNetworkChanges()
    }

    /**
     * 注册 BouncyCastle Provider:
     * - 系统已注册 "BC" → 直接复用,不重复注册
     * - 系统未注册 → 追加到末端
     */
    private fun installBouncyCastle() {
        val existing = java.security.Security.getProvider("BC")
        if (existing != null) {
            Log.i(TAG, "BouncyCastle 已注册：v${existing.version}")
            return
        }
        val added = java.security.Security.addProvider(bcProvider)
        // Security.addProvider returns the provider's 1-based position on success and -1 when a
        // provider with the same name is already installed.
        if (added == -1) {
            Log.e(TAG, "BouncyCastle Provider 注册失败（addProvider 返回 -1）")
        } else {
            Log.i(TAG, "BouncyCastle Provider 已注册")
        }
    }

    /** 拿(或第一次创建)身份根,IO 在 [Dispatchers.IO] 上跑 */
    suspend fun identity(): IdentityRoot {
        // Fast path without the lock; the second check inside the lock covers two callers that
        // both missed here, so only one IdentityRoot is built per process.
        identityInstance?.let { return it }
        identityLock.withLock {
            identityInstance?.let { return it }
            // Loading or creating the root reads and writes files under filesDir/identity, so that
            // work runs on the IO dispatcher while the lock is held.
            val root = withContext(Dispatchers.IO) {
                val dir = File(filesDir, "identity")
                IdentityRoot(dir, bcProvider)
            }
            identityInstance = root
            Log.i(TAG, "身份根已就绪：PeerRef=${root.selfRef}")
            return root
        }
    }

    /** 拿本机 PeerRef,会触发首次创建 */
    suspend fun selfRef(): PeerRef = identity().selfRef

    suspend fun startSignaling(endpoint: String = DEFAULT_SIGNALING_ENDPOINT): Result<Unit> {
        // Serialized so the onCreate pre-connect and a concurrent pairing request cannot each
        // create a channel; after stopAll has cleared the cache, a call builds a fresh one.
        signalingLock.withLock {
            // 已有通道 → 已连接直接返回成功,否则复用它 connect();没有 → 建新的再 connect
            signalingChannel?.let { existing ->
                val state = existing.connectionState().value
                if (state == SignalingConnectionState.CONNECTED) {
                    sigLog("[装配] startSignaling：已有 CONNECTED 通道，复用（幂等）")
                    return Result.success(Unit)
                }
                sigLog("[装配] startSignaling：已有通道（状态 $state），复用它连接")
                return existing.connect()
            }

            val root = identity()
            Log.i(TAG, "startSignaling：endpoint=$endpoint selfRef=${root.selfRef}")
            val channel = WssSignalingChannel(
                OkHttpWssTransport(),
                root,
                endpoint,
                scope = appScope,
                provider = bcProvider,
            )
            // Cached before connect(), so the channel is kept even when this first connect fails.
            signalingChannel = channel
            // 对端发来配对请求时自动响应
            attachPairRequestResponder(channel, root.selfRef)
            val connected = channel.connect()
            if (connected.isSuccess) {
                sigLog("[装配] 信令已连接，状态=${channel.connectionState().value}")
            }
            return connected
        }
    }

    /** 与对端建立会话(已有同一对端的会话或已有一轮建立在进行时直接返回) */
    fun ensureSessionWith(peerRefHex: String) {
        // Normalizing lets an uppercase or space-padded hex match the session's lowercase peer
        // value.
        val normalized = peerRefHex.trim().lowercase()
        // compareAndSet claims the flag atomically; a second caller arriving while a setup is
        // running returns at once, even if it asks for a different peer.
        if (session?.peer?.value == normalized || !sessionSetupInFlight.compareAndSet(false, true)) {
            return
        }
        appScope.launch {
            try {
                // The outcome, failure included, is discarded; the finally block frees the flag on
                // exception or cancellation, so later calls are not blocked.
                runCatching { connectEstablishAndPunch(normalized) }
            } finally {
                sessionSetupInFlight.set(false)
            }
        }
    }

    /** 聊天页要求与 [peer] 的消息线路:确保与该对端的会话存在(见 [ensureSessionWith]) */
    suspend fun configureMessageLink(peer: String, useM1RouteForM2: Boolean) {
        ensureSessionWith(peer)
    }

    /**
     * 对端先发来密钥材料（对方发起配对）时自动应答握手。
     * 只处理发给本机 [self] 的 [PeerKeyFrame]；已与该对端建会话的忽略；
     * 同一对端 60 秒内只应答一次。
     */
    private fun attachPairRequestResponder(channel: WssSignalingChannel, self: PeerRef) {
        appScope.launch {
            channel.rawFrames().collect { frame ->
                val keyFrame = frame as? PeerKeyFrame ?: return@collect
                if (keyFrame.to != self) return@collect
                val from = keyFrame.from
                if (session?.peer == from) return@collect
                val now = System.currentTimeMillis()
                // A peer missing from the map counts as time 0, so its first frame is answered.
                // For example, after an answer at t=1_000 ms, a frame at t=60_999 is dropped
                // (59_999 < 60_000) and one at t=61_000 is answered again.
                if (now - (pairRequestRespondedAt[from.value] ?: 0L) < 60_000L) return@collect
                // Stamped before launching, so further key frames from the same handshake that
                // arrive within the window do not start a parallel attempt.
                pairRequestRespondedAt[from.value] = now
                sigLog("[配对] 收到 ${from.value.take(12)}… 的密钥材料（对方发起配对），自动应答握手")
                // Launched as a child coroutine, so the collector keeps reading frames while the
                // handshake runs.
                launch {
                    runCatching { connectEstablishAndPunch(from.value) }
                        .onFailure { e -> sigLog("[配对] 自动应答握手失败：${e.message}") }
                }
            }
        }
    }

    /**
     * 当前默认网络的可用地址:IPv4 排除回环,IPv6 只取全球单播(排除回环/链路本地/站点本地/
     * 组播/任意地址/ULA fc00::/7),去掉 zone 后缀。枚举失败时返回空列表。
     */
    private fun activeNetworkAddresses(): List<String> = try {
        // Only the current default network is read; with no active network, getLinkProperties
        // returns null and the result is an empty list.
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val linkProperties = manager.getLinkProperties(manager.activeNetwork)
        (linkProperties?.linkAddresses ?: emptyList()).mapNotNull { linkAddress ->
            when (val address = linkAddress.address) {
                is Inet4Address -> address.hostAddress?.takeUnless { it.startsWith("127.") }
                is Inet6Address ->
                    if (!address.isLoopbackAddress &&
                        !address.isLinkLocalAddress &&
                        !address.isSiteLocalAddress &&
                        !address.isMulticastAddress &&
                        !address.isAnyLocalAddress &&
                        (address.address[0].toInt() and 0xfe) != 0xfc
                    ) {
                        // The first-byte test drops fc00::/7: a first byte of 0xfd gives 0xfd and
                        // 0xfe = 0xfc and is excluded, while 0x20 gives 0x20 and is kept;
                        // substringBefore then strips a zone suffix such as %wlan0.
                        address.hostAddress?.substringBefore('%')
                    } else {
                        null
                    }
                else -> null
            }
        }.distinct()
    } catch (e: Exception) {
        sigLog("[装配] 默认网络地址枚举失败（退回空列表）：${e.javaClass.simpleName}: ${e.message}")
        emptyList()
    }

    /**
     * 与对端建立会话 + 立即尝试打洞。
     *
     * 成功返回 [PunchOutcome.Success],失败返回带原因的 [PunchOutcome.Failure];
     * 已有一轮打洞在进行时返回 "打洞进行中" 的失败。
     */
    suspend fun connectEstablishAndPunch(
        peerRefHex: String,
        endpoint: String = DEFAULT_SIGNALING_ENDPOINT,
        forceRelay: Boolean = false,
    ): PunchOutcome {
        // Trimmed and lowercased before the shape check, so uppercase hex input is accepted.
        val normalizedPeer = peerRefHex.trim().lowercase()
        if (!PeerRef.isValidShape(normalizedPeer)) {
            sigLog("[装配] PeerRef 格式非法：'$peerRefHex'（应为 32 位小写十六进制）")
            return PunchOutcome.Failure(
                CloseCause.UNKNOWN,
                "PeerRef 格式非法，应为 32 位十六进制",
            )
        }
        val peer = PeerRef(normalizedPeer)
        val root = identity()
        // Compared against the loaded root's selfRef, so this device's own reference is refused
        // before any signaling work.
        if (peer == root.selfRef) {
            sigLog("[装配] 目标 PeerRef 就是本机，拒绝自连")
            return PunchOutcome.Failure(CloseCause.UNKNOWN, "不能与自己配对（这是本机的 PeerRef）")
        }

        // The peer's answering key frames also reach the pair responder; recorded here, they read as answered.
        pairRequestRespondedAt[normalizedPeer] = System.currentTimeMillis()
        sigLog("[装配] 开始配对：peer=${normalizedPeer.take(12)}…")
        // With no cached channel, startSignaling creates one and assigns signalingChannel before
        // connecting, so the field is set whenever that result is a success.
        val channel = signalingChannel ?: run {
            val s = startSignaling(endpoint)
            if (s.isFailure) {
                return PunchOutcome.Failure(CloseCause.SIGNALING_LOST, "信令连接失败：${s.exceptionOrNull()?.message}")
            }
            signalingChannel!!
        }
        // A cached channel can exist while disconnected, so connect() is tried once more; the
        // return inside onFailure leaves connectEstablishAndPunch itself because onFailure is
        // inline.
        if (channel.connectionState().value != SignalingConnectionState.CONNECTED) {
            channel.connect().onFailure { e ->
                return PunchOutcome.Failure(CloseCause.SIGNALING_LOST, "信令未连接：${e.message}")
            }
        }

        // 先换出双方一致的会话密钥,打洞成功后的直连通道绑定这条密钥
        val setup = com.jalrano.m1.signal.SessionEstablisher(root, bcProvider)
            .establish(channel, peer)
        // IdentityRejected maps to UNKNOWN and Failed maps to SIGNALING_LOST; the cast that
        // follows treats any remaining outcome as Established.
        if (setup is com.jalrano.m1.signal.SessionEstablishOutcome.IdentityRejected) {
            sigLog("[装配] 会话建立被拒（身份）：${setup.detail}")
            return PunchOutcome.Failure(CloseCause.UNKNOWN, "对端身份校验失败：${setup.detail}")
        }
        if (setup is com.jalrano.m1.signal.SessionEstablishOutcome.Failed) {
            sigLog("[装配] 会话建立失败：${setup.detail}")
            return PunchOutcome.Failure(CloseCause.SIGNALING_LOST, "会话建立失败：${setup.detail}")
        }
        val sessionId = (setup as com.jalrano.m1.signal.SessionEstablishOutcome.Established).sessionId
        sigLog("[装配] 会话密钥已建立 session=${sessionId.value.take(8)}… ，可以开始打洞")
        // startSession stops any earlier session first, so pairing with a new peer replaces the
        // current one.
        val session = startSession(channel, root, peer, sessionId)
        // punchOnce returns null only when another punch already holds this session's lock, and
        // that case is reported as a HOLE_PUNCH_FAILED failure.
        return punchOnce(session, "配对") ?: PunchOutcome.Failure(CloseCause.HOLE_PUNCH_FAILED, "打洞进行中")
    }

    /**
     * 建立一次会话:先停掉旧会话,再挂上信令中继线路、心跳监测、重打洞协调与维护循环。
     */
    private suspend fun startSession(
        channel: WssSignalingChannel,
        identity: IdentityRoot,
        peer: PeerRef,
        sessionId: SessionId,
    ): Session {
        // The old session's coroutines, route and handles are released before the new session is
        // published.
        stopSession()
        // 本会话用独立的 SupervisorJob,单独取消本会话不影响 appScope
        val sessionJob = SupervisorJob(appScope.coroutineContext[Job])
        val sessionScope = CoroutineScope(appScope.coroutineContext + sessionJob)
        val routeChannel = AdaptiveChannel(peer)
        // 先挂上信令中继线路,直连未就绪时文字消息走它
        routeChannel.attachRelay(SignalingFallbackChannel(channel, sessionId, identity.selfRef, peer))
        val s = Session(channel, identity, peer, sessionId, routeChannel, sessionJob, sessionScope)
        // Published before the watchers launch, so punchOnce and pushProfile called from them find
        // this session as current.
        session = s
        currentPeer = peer
        _currentRoute.value = routeChannel

        val heartbeat = M1HeartbeatMonitor(
            channel,
            sessionScope,
            SelfRefProvider(identity),
            HeartbeatBuilder(sessionId.value, identity),
        )
        heartbeatMonitor = heartbeat
        // 心跳观察:监控对端活性,状态变化时刷新路由模式;
        // 路由入站数据与来自该对端的信令都算作入站活动。
        // Each collect suspends until its flow ends, so each watcher needs its own coroutine.
        sessionScope.launch {
            // The peer is registered with the monitor before its liveness flow is collected.
            heartbeat.watch(peer)
            heartbeat.liveness(peer).collect { liveness ->
                Log.i("VAID-M1-HEART", "对端 ${peer.value.take(8)}... 状态: $liveness")
                // Each liveness change makes the route re-evaluate whether it should use the
                // direct link or the relay.
                routeChannel.refreshMode()
            }
        }
        sessionScope.launch {
            routeChannel.incoming().collect {
                heartbeat.noteInbound(peer)
            }
        }
        // Every task launched here runs in sessionScope, so the single job cancel in stopSession
        // ends all of them together.
        sessionScope.launch { runSignalingLoop(channel, peer, heartbeat) }
        sessionScope.launch { runRouteLink(this@VaidApplication, routeChannel, peer, identity) }
        // 对端的重打洞协调:收到 req 回 ack 并打洞,收到 ack 即打洞
        sessionScope.launch {
            runSignalingPunch(this@VaidApplication, channel, peer, sessionId, s, sessionScope)
        }
        // 维护循环:直连可用时定期补发排队图片;直连不可用时按退避发重打洞请求
        sessionScope.launch { runSessionPulse(routeChannel, s, this@VaidApplication, channel) }
        return s
    }

    /** 停止当前会话并清空直连相关句柄 */
    private suspend fun stopSession() {
        // Clearing session before cancelling means a punch finishing concurrently sees session !==
        // s in punchOnce and does not wire its link into the stopped session.
        val s = session ?: return
        session = null
        _currentRoute.value = null
        // Cancelling the session job also cancels directJob, which wireDirect creates as a child
        // of it.
        s.job.cancel()
        // 释放异常不影响会话停止
        runCatching { s.route.close() }
        // The direct-link fields are cleared together, so sendImage and pushProfile see no stale
        // sealer, address or channel.
        heartbeatMonitor = null
        directChannel = null
        currentUdpChannel = null
        currentPeerAddress = null
        fileSealer = null
        fileOpener = null
    }

    /** 经信令向对端发送重打洞协调消息(req / ack) */
    internal suspend fun sendPunchRetry(s: Session, reason: String) {
        // The reason string, such as PUNCH_REQ or PUNCH_ACK, travels as UTF-8 bytes in the
        // PUNCH_RETRY payload.
        val msg = SignalingMessage(
            s.id,
            s.self,
            s.peer,
            SignalingType.PUNCH_RETRY,
            reason.toByteArray(Charsets.UTF_8),
            sentAtMs = System.currentTimeMillis(),
        )
        // A failed send is only logged; the caller is not told.
        s.signaling.send(msg).onFailure { e ->
            sigLog("[装配] 重打洞协调发送失败（$reason）：${e.message}")
        }
    }

    internal suspend fun punchOnce(s: Session, reason: String): PunchOutcome? {
        // tryLock rather than lock, so a second caller gets null at once instead of waiting for
        // the running punch.
        if (!s.punchLock.tryLock()) return null  // 串行保护:已有一轮在打就跳过本次
        try {
            sigLog("[装配] 开始打洞（$reason）")
            // A new engine, transport and channel factory are built for every attempt.
            val engine = buildPunchEngine(s.signaling, s.signer)
            val result = engine.punch(s.id, s.peer, s.signaling)

            // 打洞期间会话已被替换:结果不再接到当前会话上
            if (session !== s) {
                return result
            }

            when (result) {
                is PunchOutcome.Success -> {
                    wireDirect(s, result)
                    // Success resets the backoff to the base and clears the retry time, so a later
                    // loss of the link starts again from the base interval.
                    s.retryBackoffMs = PUNCH_RETRY_BASE_MS
                    s.nextRetryAtMs = 0L
                }
                PunchOutcome.RelayRejected -> {
                    sigLog("[装配] 打洞被策略拒绝（检测到中继）—— 这是符合预期的行为，不是故障")
                    onDirectUnavailable(s)
                }
                is PunchOutcome.Failure -> {
                    sigLog("[装配] 打洞未成功：${result.reason} ${result.detail ?: ""}")
                    onDirectUnavailable(s)
                }
            }
            return result
        } finally {
            s.punchLock.unlock()
        }
    }

    /**
     * 直连未建立:按当前退避安排下次重试,刷新路由模式;本会话首次降级时经中继推一次资料。
     */
    private fun onDirectUnavailable(s: Session) {
        // Example: with the base backoff of 120_000 ms, a failure at t=10_000 ms sets the next
        // retry to 130_000 ms; this method reads retryBackoffMs but never grows it.
        s.nextRetryAtMs = System.currentTimeMillis() + s.retryBackoffMs
        s.route.refreshMode()
        sigLog("[装配] 进入信令降级：文字类小消息经加密信令送达，图片等直连恢复后补发")
        // The flag limits this relay profile push to once per session, and each new Session starts
        // with it false.
        if (!s.relayProfilePushed) {
            s.relayProfilePushed = true
            s.scope.launch { runCatching { pushProfile() } }
        }
    }

    private fun buildPunchEngine(
        channel: WssSignalingChannel,
        signer: IdentityRoot,
    ): ManualHolePunchEngine {
        // The cipher and self reference are passed as lambdas, not values, so the factory reads
        // them when it invokes them.
        val baseChannelFactory = UdpDirectChannelFactory(
            { channel.sessionCipher() },
            appScope,
            { signer.selfRef },
        )
        val transport = UdpPunchTransport()
        // 包一层工厂:记录选中的对端地址,供文件传输使用
        val factory = object : DirectChannelFactory {
            override fun create(
                handle: UdpSocketHandle,
                factoryPeer: PeerRef,
                local: Candidate,
                remote: Candidate,
            ): DirectChannel {
                // Records the remote candidate chosen for this channel; peerAddress() falls back
                // to it when no UDP channel reports a current address.
                currentPeerAddress = remote.address
                return baseChannelFactory.create(handle, factoryPeer, local, remote)
            }
        }
        return ManualHolePunchEngine(
            transport,
            factory,
            { signer.selfRef },
            STUN_SERVERS.ifEmpty { M1Params.DEFAULT_STUN_SERVERS },
            { null },
            ::activeNetworkAddresses,
        )
    }

    /** 打洞成功:把直连挂到路由上,启动文件通道与直连相关的后台任务 */
    private suspend fun wireDirect(s: Session, outcome: PunchOutcome.Success) {
        val peer = s.peer
        val self = s.self
        // Any handle that is not a DirectChannel leaves the route and all fields unchanged.
        val channelHandle = outcome.link.channelHandle as? DirectChannel
            ?: run {
                sigLog("[装配] ⚠️ 直连句柄类型不符，忽略本次打洞结果")
                return
            }
        // Null when the handle is another kind of DirectChannel; currentUdpChannel then becomes
        // null and the last-inbound lambda reports the current time.
        val udpChannel = channelHandle as? UdpDirectChannel
        // 直连相关任务挂在本会话下的独立 Job 上,重新打洞时先取消旧的
        s.directJob?.cancel()
        // A SupervisorJob parented to the session job: cancelling it ends only the direct-link
        // tasks, and stopping the session cancels it too.
        val directJob = SupervisorJob(s.job).also { s.directJob = it }
        val directScope = CoroutineScope(s.scope.coroutineContext + directJob)
        val combined = FanoutDirectChannel(channelHandle, directScope)
        val adaptive = s.route
        // attachDirect returns the previously attached direct channel, which is closed only after
        // the new one has been recorded.
        val previous = adaptive.attachDirect(combined) {
            udpChannel?.lastInboundAtMs ?: System.currentTimeMillis()
        }
        directChannel = combined
        currentUdpChannel = udpChannel
        previous?.let { runCatching { it.close() } }
        val cipher = s.signaling.sessionCipher()
        if (cipher != null) {
            // 文件帧 = 12 字节 nonce + 密文;两个方向用各自的 AAD
            fileSealer = FileTransferEngine.FrameSealer { plain ->
                val sealed = cipher.seal(plain, cipher.directAad(self, peer))
                sealed.nonce + sealed.ciphertext
            }
            fileOpener = FileTransferEngine.FrameOpener { blob ->
                if (blob.size < 29) {
                    null
                } else {
                    cipher.open(
                        SessionCrypto.Sealed(blob.copyOfRange(0, 12), blob.copyOfRange(12, blob.size)),
                        cipher.directAad(peer, self),
                    )
                }
            }
            // The receiver is restarted with a lambda that reads the fileOpener field, not the
            // opener object itself.
            fileEngine.stopReceiver()
            fileEngine.startReceiver { fileOpener }
        } else {
            sigLog("[装配] ⚠️ 会话密钥缺失，文件通道未启动")
        }

        // 入站资料帧由 runRouteLink 经路由收取(路由已合并直连)
        // Delayed by 2 s, presumably so the direct link can settle before the profile goes out.
        directScope.launch { runCatching { pushProfile(2000) } }
        // These tasks run in directScope, so the next wireDirect or a stopSession cancels them.
        directScope.launch { P2PTransactionEngine.resendPendingReceipts() }
        directScope.launch { flushAfterWire(this@VaidApplication, s) }
        // 直连上应答对端的进店查询
        directScope.launch { wireDirectLink(combined, peer.value, self.value, this@VaidApplication) }

        sigLog("[装配] ✅ 打洞成功：local=${outcome.link.selectedLocalCandidate} " +
            "remote=${outcome.link.selectedRemoteCandidate} （⚠️ P2P 直连，不经过任何服务器）")
    }

    private fun watchNetworkChanges() {
        // With no ConnectivityManager available, network changes are not watched at all.
        val manager = getSystemService(ConnectivityManager::class.java) ?: return
        // 注册失败只记日志,网络切换监听不影响主功能
        runCatching {
            // Both gaining and losing the default network lead to the same handling, and this file
            // never unregisters the callback.
            manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    onNetworkChanged()
                }

                override fun onLost(network: Network) {
                    onNetworkChanged()
                }
            })
        }.onFailure { e ->
            Log.w(TAG, "网络变化监听注册失败：${e.message}")
        }
    }

    private fun onNetworkChanged() {
        // With no session, a network change has nothing to invalidate.
        val s = session ?: return
        // Invalidated at once, so text falls back to the relay until a new punch succeeds.
        s.route.invalidateDirect()
        sigLog("[装配] 网络切换：旧直连立即作废（文字走降级），马上重打洞")
        s.retryBackoffMs = PUNCH_RETRY_BASE_MS
        // A next-retry time of 0 is already in the past, so any check comparing it with the
        // current time finds a retry due immediately.
        s.nextRetryAtMs = 0L
    }

    fun direct(): DirectChannel? = directChannel

    private suspend fun receiptLink(): P2pMessageLink? {
        // Null whenever no direct channel exists, even while a relayed session is up.
        val channel = directChannel ?: return null
        val peer = currentPeer ?: return null
        val self = identity().selfRef
        return P2pMessageLink(channel, peer, self)
    }

    fun files(): FileTransferEngine = fileEngine

    /** 对端地址:优先取直连通道当前的远端地址 */
    fun peerAddress(): String? = currentUdpChannel?.currentRemoteAddress() ?: currentPeerAddress

    fun fileFrameSealer(): FileTransferEngine.FrameSealer? = fileSealer

    fun attestations(): TradeAttestationDao = payDb.tradeAttestationDao()

    fun users(): UserDao = payDb.userDao()

    fun shopItems(): ShopItemDao = payDb.shopItemDao()

    /**
     * Input is trimmed and uppercased first, so " vaid-seed07" counts as valid.
     */
    fun isValidSeedCode(code: String): Boolean = SEED_CODE.matches(code.trim().uppercase())

    suspend fun isTradeUnlocked(): Boolean {
        val self = identity().selfRef
        val user = users().get(self.value)
        // A device with no user row, or a row without an invitation code, is locked.
        return user?.invitationCode?.let { isValidSeedCode(it) } ?: false
    }

    suspend fun unlockTrade(code: String): Boolean {
        val normalized = code.trim().uppercase()
        if (!isValidSeedCode(normalized)) return false
        val self = identity().selfRef.value
        // insertIgnore creates the row if it is missing, so setInvitation always has a row to
        // update.
        users().insertIgnore(UserEntity(self))
        users().setInvitation(self, normalized, normalized)
        return true
    }

    fun currentPeerRefValue(): String? = currentPeer?.value

    fun selfProfile(): SelfProfile = selfProfile

    fun contacts(): ContactBook = contactBook

    /** 向当前会话对端推送本机资料;没有会话时返回 false */
    suspend fun pushProfile(initialDelayMs: Long = 0L): Boolean {
        val s = session ?: return false
        // Built on the adaptive route rather than the raw direct channel, so the profile goes
        // direct or over the relay depending on the route's mode.
        val link = P2pMessageLink(s.route, s.peer, s.self)
        // The address and sealer are passed as lambdas read later, while isDirectFresh is sampled
        // once, at call time.
        profileSync.push(
            link,
            s.self.value,
            { peerAddress() },
            { fileSealer },
            initialDelayMs,
            s.route.isDirectFresh(),
        )
        return true
    }

    fun pushProfileInBackground(): Boolean {
        if (session == null) return false
        // Returning true means only that a session existed at call time, not that the push
        // succeeded.
        appScope.launch {
            runCatching { pushProfile() }
                .onFailure { e -> Log.w("VAID-PROFILE", "推送资料失败：${e.message}") }
        }
        return true
    }

    /**
     * Builds a new adapter on every call; its lookup resolves a ref to the stored user's
     * walletAddress, or null when no row exists.
     */
    fun realDcepAdapter(): RealDcepAdapter =
        RealDcepAdapter(
            RealDcepAdapter.DcepConfig(
                "PLACEHOLDER_MERCHANT_ID",
                "PLACEHOLDER_SDK_APPID",
                "PLACEHOLDER_SDK_PRIVATE_KEY",
                "sandbox",
            ),
        ) { ref: String -> users().get(ref)?.walletAddress }

    /**
     * 发送图片:直连可用且队列为空时直接发,否则入队;入队后若直连可用立即补发。
     */
    suspend fun sendImage(peer: PeerRef, file: File): ImageSendResult {
        // The queue for a peer is created on first use and kept for the life of the process,
        // across sessions.
        val outbox = outboxOf(peer)
        // A session with a different peer is ignored, so images for any other peer are always
        // queued.
        val s = session?.takeIf { it.peer == peer }
        // The direct send is skipped while older images are queued, so they go first; with two
        // files queued, a third is enqueued behind them and a flush is launched.
        if (s != null && s.route.isDirectFresh() && outbox.size() == 0) {
            if (sendImageNow(s, file)) return ImageSendResult.SENT
        }
        // Also reached when the immediate send failed, so the file is retried by a later flush.
        outbox.enqueue(file)
        if (s != null && s.route.isDirectFresh()) {
            s.scope.launch { flushImages(s) }
        }
        return ImageSendResult.QUEUED
    }

    private fun outboxOf(peer: PeerRef): MediaOutbox<File> =
        imageOutboxes.getOrPut(peer.value) { MediaOutbox() }

    /** 经直连文件通道发送图片字节,再发一条图片消息;任一步失败返回 false */
    private suspend fun sendImageNow(s: Session, file: File): Boolean {
        // Each missing prerequisite returns false, and sendImage then queues the file.
        val address = peerAddress() ?: return false
        val sealer = fileSealer ?: return false
        val channel = s.route.directChannel() ?: return false
        val fileId = UUID.randomUUID().toString()
        // The bytes go first; if they fail, no IMAGE_MSG referencing fileId is sent.
        val sent = fileEngine.sendFile(file, fileId, address, sealer = sealer)
        if (sent.isFailure) {
            sigLog("[图片] 文件流发送失败：${sent.exceptionOrNull()?.message}")
            return false
        }
        // The message uses the raw direct channel, not the adaptive route, so it never falls back
        // to the relay.
        val link = P2pMessageLink(channel, s.peer, s.self)
        val message = link.newMessage(
            P2pMessageType.IMAGE_MSG,
            ImageMessagePayload(fileId, file.name, file.length()),
        )
        return link.send(message).isSuccess
    }

    /** 补发该对端排队的图片;会话被替换或直连失效时停止 */
    internal suspend fun flushImages(s: Session) {
        val outbox = imageOutboxes[s.peer.value] ?: return
        if (outbox.size() == 0) return
        val sent = outbox.flush { file ->
            if (session !== s || !s.route.isDirectFresh()) return@flush false
            // A path that is no longer a regular file returns true, the same value as a sent
            // image, but no message row is written and no event is emitted.
            if (!file.isFile) return@flush true
            val ok = sendImageNow(s, file)
            if (!ok) return@flush ok
            val now = System.currentTimeMillis()
            // Only a successful send is recorded as an image_out row and announced on
            // imageDelivered.
            M2Database.get(this).messageDao()
                .insert(MessageEntity(0L, s.peer.value, "image_out", file.absolutePath, now))
            _imageDelivered.tryEmit(ImageDelivered(s.peer, file.absolutePath, now))
            ok
        }
        if (sent > 0) {
            sigLog("[装配] ✅ 排队图片已补发 $sent 张")
        }
    }

    /** 记录文字消息已处理;首次见到返回 true */
    fun markTextSeen(peer: PeerRef, messageId: String): Boolean {
        // Access is synchronized on the set because LinkedHashSet is not thread-safe.
        synchronized(seenTextIds) {
            if (seenTextIds.add("${peer.value}:$messageId")) {
                // Example: with 2000 ids stored, a new one makes 2001, so the oldest inserted id
                // is removed and the size returns to 2000; re-marking a known id returns false and
                // does not refresh its position.
                if (seenTextIds.size > SEEN_TEXT_CAP) {
                    val iterator = seenTextIds.iterator()
                    iterator.next()
                    iterator.remove()
                }
                return true
            }
        }
        return false
    }

    suspend fun stopAll() {
        // The session is stopped before signaling is closed; clearing the channel means the next
        // startSignaling builds a new one with a new pair responder.
        stopSession()
        currentPeer = null
        fileEngine.stopReceiver()
        signalingChannel?.close()
        signalingChannel = null
    }

    data class ImageDelivered(val peer: PeerRef, val path: String, val timestampMs: Long)

    enum class ImageSendResult {
        SENT,
        QUEUED,
    }

    /**
     * Holds one peer session; its job parents all per-session coroutines, and the mutable retry
     * fields are volatile because coroutines on the default dispatcher write them from different
     * threads.
     */
    internal class Session(
        val signaling: WssSignalingChannel,
        val signer: IdentityRoot,
        val peer: PeerRef,
        val id: SessionId,
        val route: AdaptiveChannel,  // 本会话的线路状态机
        val job: Job,
        val scope: CoroutineScope,
    ) {
        /**
         * Read from signer on every access rather than stored.
         */
        val self: PeerRef
            get() = signer.selfRef

        /**
         * Each Session has its own lock, so a punch still running for a replaced session does not
         * block the new one.
         */
        val punchLock = Mutex()

        @Volatile var directJob: Job? = null
        /**
         * The first scheduled retry falls 120 s after the session is created.
         */
        @Volatile var nextRetryAtMs: Long = System.currentTimeMillis() + PUNCH_RETRY_BASE_MS
        @Volatile var retryBackoffMs: Long = PUNCH_RETRY_BASE_MS
        @Volatile var awaitingAckUntilMs: Long = 0L
        @Volatile var lastFlushAtMs: Long = 0L
        @Volatile var relayProfilePushed: Boolean = false
    }

    companion object {
        const val AUTO_START_SIGNALING_FOR_BASELINE_TEST = false
        private const val MAINTENANCE_TICK_MS = 5_000L
        private const val OUTBOX_RETRY_MS = 30_000L
        private const val PUNCH_ACK = "ack"
        private const val PUNCH_ACK_WAIT_MS = 10_000L
        private const val PUNCH_REQ = "req"
        /**
         * The base is two minutes and the maximum is ten minutes.
         */
        private const val PUNCH_RETRY_BASE_MS = 120_000L
        private const val PUNCH_RETRY_MAX_MS = 600_000L
        private const val SEEN_TEXT_CAP = 2000
        private const val TAG = "VAID-IDENTITY"

        val USES_CUSTOM_TRUST_ANCHOR: Boolean = BuildConfig.USES_CUSTOM_TRUST_ANCHOR

        val DEFAULT_SIGNALING_ENDPOINT: String = BuildConfig.SIGNALING_ENDPOINT

        /** 额外的 STUN 服务器(逗号分隔);为空时用 [M1Params.DEFAULT_STUN_SERVERS] */
        val STUN_SERVERS: List<String> =
            BuildConfig.STUN_SERVERS_CSV.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }
}
