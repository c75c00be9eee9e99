/*
 * Advertises this device on the local network through Android's NsdManager and discovers other
 * instances of the same service type, turning each resolved peer's TXT grid list into a
 * PeerObservation for subscribed listeners. join takes the multicast lock, registers the self
 * instance, starts discovery and schedules periodic discovery restarts; update re-registers with a
 * new frame; leave undoes all of that. Found services pass through a one-at-a-time resolve queue
 * guarded by resolveLock and a generation counter, with a watchdog that frees a stuck resolve.
 * Resolved entries that match the self name or a local address only refresh lastSelfSeenMs, which
 * probeSelfLoop reads together with lastPeerSeenMs.
 */
package com.jalrano.m0

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.delay
import java.io.IOException
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 局域网传输绑定：用 Android 系统自带的 **NsdManager**（Network Service Discovery）做 mDNS 发现。
 *
 * 【原理】
 *  - 每台参与者注册一个 mDNS「实例」：instanceName = sessionId，TXT 记录里带上自己当前的网格列表。
 *  - 同时发现同 serviceType 的实例，解析后从 TXT 读回对方的网格列表。
 *  - 「看见对方」= 对端实例出现在发现列表里并解析成功；对端实例丢失即上报离开。
 *
 * 【限制】mDNS 发现只在**同一个广播域（同一局域网 / 同一热点）**内有效。
 */
class NsdTransport(
    private val context: Context,
    private val config: M0Config = M0Config.DEFAULT,
) : LocalTransport {

    override val kind: String = "NsdManager"

    /** 错误/恢复信号上报口（UI 决定怎么呈现；不打断调用方）。 */
    private var faultSink: ((DiscoveryFaultCode, String, Boolean) -> Unit)? = null

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    // WifiManager 用来判断 Wi-Fi 是否开启，以及申请 multicast lock（见 acquireMulticastLock）。
    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    // 接收入站 mDNS 多播用的多播锁。join 时获取，leave（或 join 判定不可用）时释放。
    private var multicastLock: WifiManager.MulticastLock? = null

    override suspend fun isAvailable(): Boolean {
        // 以 WifiManager.isWifiEnabled 判定传输是否可用。
        val wm = wifiManager ?: return false
        // A SecurityException yields true while every other exception yields false, so only the
        // missing-permission case lets join proceed without a confirmed Wi-Fi state.
        return try {
            wm.isWifiEnabled
        } catch (e: SecurityException) {
            // 读 wifi 状态的权限缺位不当作不可用——让上层继续开始真正的发现。
            Log.w(TAG, "isWifiEnabled 抛 SecurityException（权限），按可用处理", e)
            true
        } catch (e: Exception) {
            // 其他异常兜底判定不可用。
            Log.w(TAG, "isWifiEnabled 异常，判定不可用", e)
            false
        }
    }

    override suspend fun join(channel: ChannelId, frame: PresenceFrame): TransportBinding {
        // 先拿多播锁，再开始注册/发现。
        acquireMulticastLock()

        // The lock is already held at this point, so a failed check must release it before
        // throwing; no binding is returned, so no later leave call would release it.
        if (!isAvailable()) {
            releaseMulticastLock() // 不可用则立即释放锁
            throw IOException("")
        }

        // 实例名用 sessionId；token 与之等值。
        val selfInstance = frame.sessionId
        // Set before registering and starting discovery so that callbacks arriving right after
        // discoverServices can already filter the self entry by name.
        selfInstanceName = selfInstance
        // Local addresses are captured once per join; address changes after this are only picked
        // up by the next join.
        localAddresses = collectLocalAddresses()
        // Clears the self-seen time so probeSelfLoop cannot count a self sighting from an earlier
        // session; lastPeerSeenMs is not reset here.
        lastSelfSeenMs = 0
        registerService(selfInstance, frame)
        startDiscoveryLoop()
        // 定时重启发现循环，靠周期性重启恢复可能失效的发现监听。
        scheduleDiscoveryRefresh()
        // The token holds the same session id used as the instance name, which is the key update
        // and leave use to find the registration listener.
        return TransportBinding(PresenceToken(selfInstance), channel)
    }

    override suspend fun update(binding: TransportBinding, frame: PresenceFrame) {
        // 先注销旧实例再注册新的，让 TXT 里的内容更新。
        val selfInstance = binding.selfToken.value
        // Unregistration errors are swallowed; registerService then stores a fresh listener under
        // the same key, since a registration listener is tied to one registration.
        registeredServices.remove(selfInstance)?.let { listener ->
            runCatching { nsdManager.unregisterService(listener) }
        }
        registerService(selfInstance, frame)
    }

    override suspend fun leave(binding: TransportBinding) {
        val selfInstance = binding.selfToken.value
        registeredServices.remove(selfInstance)?.let { listener ->
            runCatching { nsdManager.unregisterService(listener) }
        }
        // Discovery is stopped before the resolve queue is reset, so no new onServiceFound can
        // enqueue work after the queue is cleared.
        stopDiscoveryLoop()
        handler.removeCallbacks(discoveryRefresh) // 不再周期重启发现
        resetResolveQueue() // 丢弃待解析/在途解析
        // Peers are dropped without dispatching present=false, so listeners get no leave events
        // from this call.
        knownPeers.clear()
        // With no self name, probeSelfLoop returns false immediately and name-based self filtering
        // no longer matches.
        selfInstanceName = null
        releaseMulticastLock() // 立即放锁
    }

    // ---------- 传输层内部 ----------

    /**
     * 采集本机所有处于 up 状态网卡的非回环地址，用于把解析结果里的「我自己」识别出来。
     * 采集失败时返回已采到的部分（可能为空），此时只能按实例名过滤自己。
     */
    private fun collectLocalAddresses(): Set<String> {
        val out = mutableSetOf<String>()
        try {
            for (nif in NetworkInterface.getNetworkInterfaces()) {
                if (!nif.isUp) continue
                for (addr in nif.inetAddresses) {
                    if (addr.isLoopbackAddress) continue
                    val host = addr.hostAddress ?: continue
                    out.add(host)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "采集本机地址失败，退化按实例名过滤", e)
        }
        return out
    }

    /**
     * 解析结果的地址列表。API 34+ 用 NsdServiceInfo.getHostAddresses()（可含多个地址），
     * 更早版本用 getHost()。info 为 null 时返回空列表。
     */
    private fun NsdServiceInfo?.resolvedHosts(): List<String> {
        if (this == null) return emptyList()
        // getHostAddresses is only available from API 34; older releases expose a single host,
        // giving at most one entry.
        if (Build.VERSION.SDK_INT >= 34) {
            val addrs = hostAddresses ?: return emptyList()
            val out = mutableListOf<String>()
            for (addr in addrs) {
                addr?.hostAddress?.let { out.add(it) }
            }
            return out
        }
        return listOfNotNull(host?.hostAddress)
    }

    override fun onPeerObservation(listener: (PeerObservation) -> Unit): Unsubscribe {
        // Combining the current map size with nanoTime gives each subscription its own key, so the
        // returned Unsubscribe removes only that listener.
        val key = "${listeners.size}-${System.nanoTime()}"
        listeners[key] = listener
        return Unsubscribe { listeners.remove(key) }
    }

    /** 实例名是自己，或解析出的地址落在本机地址集合里，即判定为自己。 */
    private fun isSelf(instanceName: String, resolved: NsdServiceInfo? = null): Boolean {
        if (instanceName == selfInstanceName) return true
        // When resolved is null, as from onServiceLost, the host list is empty and only the
        // instance-name check can mark an entry as self.
        val hosts = resolved.resolvedHosts()
        if (hosts.isNotEmpty() && localAddresses.isNotEmpty() && hosts.any { it in localAddresses }) {
            Log.d(TAG, "  → 地址属于本机（$hosts），判定为自己")
            return true
        }
        return false
    }

    /** 把观测分发给所有监听者；单个监听者出错只上报，不影响其他监听者。 */
    private fun dispatch(obs: PeerObservation) {
        // Iterating a ConcurrentHashMap tolerates listeners being added or removed during
        // dispatch; a listener added mid-loop may or may not receive this observation.
        for ((key, listener) in listeners) {
            try {
                listener(obs)
            } catch (e: Throwable) {
                Log.e(TAG, key, e)
                // Listener errors are reported as non-fatal so one failing subscriber does not
                // stop delivery to the others.
                dispatchFault(DiscoveryFaultCode.GRID_JOIN_FAILED, "处理发现结果时出错：${e.message}", false)
            }
        }
    }

    private val seq = AtomicLong(0)

    private val listeners = ConcurrentHashMap<String, (PeerObservation) -> Unit>()
    /**
     * Keyed by instance name; restartDiscovery checks that it is non-empty before starting a new
     * discovery, which is how a pending restart becomes a no-op after leave.
     */
    private val registeredServices = ConcurrentHashMap<String, NsdManager.RegistrationListener>()
    /**
     * Non-null means discovery has been started; startDiscoveryLoop uses it as its guard and
     * restartDiscovery/stopDiscoveryLoop clear it.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /** 本机注册的实例名，用它把自环滤掉。 */
    @Volatile private var selfInstanceName: String? = null
    @Volatile private var localAddresses: Set<String> = emptySet()
    /** 最近一次观测到对端的时间，供 probeSelfLoop 诊断用。 */
    @Volatile private var lastPeerSeenMs: Long = 0L
    /** 最近一次观测到自己（自环信号）的时间，供 probeSelfLoop 诊断用。 */
    @Volatile private var lastSelfSeenMs: Long = 0L

    /** 已解析到的对端观测（按实例名存），供 onServiceLost 上报离开。 */
    private val knownPeers = ConcurrentHashMap<String, PeerObservation>()

    // ---- 发现循环周期重启 ----
    private val handler = Handler(Looper.getMainLooper())
    /** 周期重启发现：发现监听存在时停掉并重起。 */
    private val discoveryRefresh = object : Runnable {
        override fun run() {
            if (discoveryListener != null) restartDiscovery()
            // Reposts itself even when no discovery is running, so the cycle continues until leave
            // removes the callback.
            handler.postDelayed(this, config.discoveryRefreshMs)
        }
    }

    // ---- resolve 串行化 ----
    // 同一时刻只放行一个 resolveService：待解析条目按 serviceName 去重后进 FIFO 队列，
    // 上一个成功/失败后再推下一个。gen 让重置或超时后晚到的回调作废。
    /** resolve 看门狗：RESOLVE_TIMEOUT_MS 内未收到回调即强制放行下一条。 */
    private val resolveWatchdog = object : Runnable {
        override fun run() {
            // Reads the current generation under the lock; if a callback already finished the
            // resolve, resolveInFlight is false and the watchdog does nothing.
            val gen = synchronized(resolveLock) {
                if (!resolveInFlight) return
                resolveGen
            }
            Log.w(TAG, "resolve 看门狗超时（${RESOLVE_TIMEOUT_MS}ms 无回调），放行下一路")
            finishResolve(gen)
        }
    }

    private val resolveLock = Object()
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    /**
     * Holds names that are queued or in flight; a name leaves this set only in finishResolve, so a
     * service found again while resolving is not queued twice.
     */
    private val resolveQueued = HashSet<String>()
    private var resolveInFlight = false
    private var currentResolveName: String? = null
    /** resolve 代次：每发起一条 resolve 自增。回调只在代次仍匹配时才推队列。 */
    private var resolveGen = 0L

    // ---------- helpers ----------

    /**
     * 把自己注册为一个 mDNS 实例，TXT 记录里带上 frame 的版本、sessionId、网格列表和 seq。
     */
    private fun registerService(instanceName: String, frame: PresenceFrame) {
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = instanceName
            serviceType = config.serviceType
            port = PORT_PLACEHOLDER // 只做发现，不起 socket
            setAttribute(TxtKeys.VERSION, frame.version)
            setAttribute(TxtKeys.SESSION, frame.sessionId)
            // Grids are joined with commas, e.g. {wx4g0, wx4g1} becomes "wx4g0,wx4g1", which
            // parseGrids splits back on the receiving side.
            setAttribute(TxtKeys.GRIDS, frame.grids.joinToString(",") { it.value })
            setAttribute(TxtKeys.SEQ, frame.seq.toString())
        }

        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) { /* 注册成功 */ }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                // Registration failure is reported as fatal; the listener stays in
                // registeredServices.
                dispatchFault(DiscoveryFaultCode.TRANSPORT_BIND_FAILED, errorCode.toString(), true)
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) { /* 注销成功 */ }
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                dispatchFault(DiscoveryFaultCode.GRID_LEAVE_FAILED, errorCode.toString(), false)
            }
        }
        // Stored before the call so update and leave can find it; only the SecurityException path
        // removes it again.
        registeredServices[instanceName] = listener
        try {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: SecurityException) {
            // 缺本地网络权限时 registerService 直接抛 SecurityException：上报权限故障并转为 IOException。
            registeredServices.remove(instanceName)
            dispatchFault(
                DiscoveryFaultCode.DISCOVERY_PERMISSION_DENIED,
                "缺少本地网络权限（ACCESS_LOCAL_NETWORK）。Android 16+ 必须在运行前授予，否则无法注册 mDNS 服务。",
                true
            )
            throw java.io.IOException("缺少本地网络权限（ACCESS_LOCAL_NETWORK）", e)
        }
    }

    /** 错误/恢复信号上报（UI 决定怎么呈现；不打断调用方流程）。 */
    fun setFaultSink(sink: (DiscoveryFaultCode, String, Boolean) -> Unit) {
        faultSink = sink
    }

    private fun dispatchFault(
        code: DiscoveryFaultCode,
        msg: String,
        fatal: Boolean,
    ) {
        // Without a sink set through setFaultSink, faults are silently dropped.
        faultSink?.invoke(code, msg, fatal)
    }

    /** 启动 mDNS 发现循环：发现同 serviceType 对端 → 解析其 TXT 网格列表 → 分发 PeerObservation。 */
    private fun startDiscoveryLoop() {
        if (discoveryListener != null) return

        val listener = newDiscoveryListener()
        // Assigned before discoverServices, so if that call throws the listener stays set and
        // later startDiscoveryLoop calls return early until restartDiscovery clears it.
        discoveryListener = listener
        // discoverServices 可能直接抛异常（非异步回调）：捕获后上报 fatal。
        try {
            nsdManager.discoverServices(config.serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Throwable) {
            dispatchFault(DiscoveryFaultCode.TRANSPORT_UNAVAILABLE, "discoverServices 抛异常：${e.message}", true)
        }
    }

    /** 起周期重启定时（join 时调）。 */
    private fun scheduleDiscoveryRefresh() {
        // Removing first keeps a single pending refresh even if join runs more than once.
        handler.removeCallbacks(discoveryRefresh)
        handler.postDelayed(discoveryRefresh, config.discoveryRefreshMs)
    }

    /**
     * 重启发现循环：停掉旧的监听，隔 DISCOVERY_RESTART_GAP_MS 后若自身仍有注册则起新的。
     */
    private fun restartDiscovery() {
        discoveryListener?.let { old ->
            discoveryListener = null
            runCatching { nsdManager.stopServiceDiscovery(old) }
        }
        // The old listener is stopped at once but the new one starts DISCOVERY_RESTART_GAP_MS
        // later, and only if a self registration still exists.
        handler.postDelayed({
            if (registeredServices.isNotEmpty()) {
                startDiscoveryLoop()
            }
        }, DISCOVERY_RESTART_GAP_MS)
    }

    /** 一个新的发现监听器（重启循环要重建：停过的旧实例不可复用）。 */
    private fun newDiscoveryListener() = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            dispatchFault(DiscoveryFaultCode.TRANSPORT_UNAVAILABLE, "启动发现失败 errorCode=$errorCode", true)
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            dispatchFault(DiscoveryFaultCode.TRANSPORT_UNAVAILABLE, "停止发现失败 errorCode=$errorCode", false)
        }
        override fun onDiscoveryStarted(serviceType: String) { /* 开始扫描 */ }
        override fun onDiscoveryStopped(serviceType: String) { /* 停止扫描 */ }

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            Log.d(TAG, "onServiceFound: type=${serviceInfo.serviceType} name=${serviceInfo.serviceName}")
            // 含自身的条目也放行去 resolve：自环由 handleResolved 按实例名/本机地址识别，不入网。
            // 类型串比较容忍一方是另一方的前缀（如一端带尾点）。
            if (!sameServiceType(serviceInfo.serviceType, config.serviceType)) {
                Log.d(TAG, "${config.serviceType}")
                return
            }
            // Entries without a service name are dropped, since the name is the dedupe key for the
            // resolve queue.
            serviceInfo.serviceName ?: return
            Log.d(TAG, "  → 开始 resolve（含自身，用于自环信号）")
            enqueueResolve(serviceInfo)
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            serviceInfo.serviceName?.let { name ->
                if (!isSelf(name)) {
                    // The stored observation keeps its token and grids; only present and the
                    // timestamp change in the departure event.
                    knownPeers.remove(name)?.let { dispatch(it.copy(present = false, observedAtMs = System.currentTimeMillis())) }
                }
            }
        }
    }

    // 小写后比较：相等，或一方为另一方的前缀，都判为同一类型。
    private fun sameServiceType(a: String?, b: String): Boolean {
        if (a == null) return false
        val n = a.trim(*charArrayOf()).lowercase()
        val bn = b.trim(*charArrayOf()).lowercase()
        // Lowercase, then equal or prefix match, e.g. "_x._tcp." and "_x._tcp" match because the
        // second is a prefix of the first.
        return n == bn || n.startsWith(bn) || bn.startsWith(n)
    }

    /** 停止 mDNS 发现（leave 时调）。 */
    private fun stopDiscoveryLoop() {
        val l = discoveryListener ?: return
        discoveryListener = null
        runCatching { nsdManager.stopServiceDiscovery(l) }
    }

    /**
     * 入队一条待 resolve 的发现条（按 serviceName 去重：同名已在队/在途则忽略）。
     */
    private fun enqueueResolve(info: NsdServiceInfo) {
        val name = info.serviceName ?: return
        val start = synchronized(resolveLock) {
            // Returning from inside synchronized exits enqueueResolve entirely, so a duplicate
            // posts no drain.
            if (resolveQueued.contains(name)) return // 已在队列/在途，去重
            resolveQueued.add(name)
            resolveQueue.addLast(info)
            true
        }
        // A drain is posted even while a resolve is in flight; drainResolveQueue then returns
        // early and the next finishResolve picks the entry up.
        if (start) handler.post { drainResolveQueue() }
    }

    /** 若当前无在途 resolve，从队列取一条发起；成功/失败回调会结清并继续推下一条。 */
    private fun drainResolveQueue() {
        val next: NsdServiceInfo
        val gen = synchronized(resolveLock) {
            if (resolveInFlight) return // 已有一个在途，等它回调
            next = resolveQueue.removeFirstOrNull() ?: return
            resolveInFlight = true
            currentResolveName = next.serviceName
            // Each started resolve gets a new generation, which its callbacks and the watchdog
            // pass back to finishResolve.
            ++resolveGen
        }
        // 看门狗：防单条 resolveService 迟迟不回调导致队列卡死。
        handler.postDelayed(resolveWatchdog, RESOLVE_TIMEOUT_MS)
        try {
            nsdManager.resolveService(next, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    Log.d(TAG, "onResolveFailed: name=${serviceInfo.serviceName} code=$errorCode")
                    finishResolve(gen) // 结清并推下一条，失败不卡队列
                }
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    // The observation is handled before the queue advances, so even a callback
                    // that finishResolve ignores still updates peers or the self timestamp.
                    handleResolved(serviceInfo)
                    finishResolve(gen)
                }
            })
        } catch (e: Exception) {
            // resolveService 直接抛异常时吞掉并推下一条。
            Log.w(TAG, "resolveService 抛异常 name=${next.serviceName}", e)
            finishResolve(gen)
        }
    }

    /** 结清一条在途 resolve（仅代次匹配时生效，防晚归回调越界），并推下一条。 */
    private fun finishResolve(gen: Long) {
        synchronized(resolveLock) {
            // Example: resolve A starts with gen 5; the watchdog fires after 3000 ms, finishes gen
            // 5, and B starts with gen 6; A's late callback calls finishResolve(5), which is
            // ignored because 5 differs from 6.
            if (gen != resolveGen) return // 已被 reset/后续推进覆盖，晚归回调作废
            resolveInFlight = false
            handler.removeCallbacks(resolveWatchdog) // 正常结清，拆掉看门狗
            currentResolveName?.let { resolveQueued.remove(it) }
            currentResolveName = null
        }
        // The next drain is posted to the handler instead of called directly, so it runs outside
        // this callback and outside the lock.
        handler.post { drainResolveQueue() }
    }

    /** 清空待 resolve 队列（leave 时调）。 */
    private fun resetResolveQueue() {
        synchronized(resolveLock) {
            handler.removeCallbacks(resolveWatchdog) // 整队清空，拆掉在途看门狗
            resolveQueue.clear()
            resolveQueued.clear()
            currentResolveName = null
            resolveInFlight = false
            // Bumping the generation makes any callback from a resolve started before the reset
            // ignored by finishResolve.
            ++resolveGen // 作废所有晚到的回调
        }
    }

    private fun handleResolved(serviceInfo: NsdServiceInfo) {
        val name = serviceInfo.serviceName ?: return
        val host = serviceInfo.resolvedHosts()
        // 解析到的是自己（实例名相同或地址属于本机）= 自环信号：只记时间戳供 probeSelfLoop 判定，不入网。
        if (name == selfInstanceName || host.any { it in localAddresses }) {
            lastSelfSeenMs = System.currentTimeMillis()
            Log.d(TAG, "  → 观测到自己（自环信号更新）")
            return
        }
        val attrs = serviceInfo.attributes
        Log.d(TAG, "onServiceResolved: name=$name attrs=${attrs?.keys}")
        if (attrs == null) { Log.d(TAG, ""); return }
        val grids = parseGrids(attrs[TxtKeys.GRIDS])
        if (grids == null) {
            Log.d(TAG, "  → TXT 里没有合法网格，丢弃。raw=${attrs[TxtKeys.GRIDS]?.let { String(it, Charsets.UTF_8) }}")
            return
        }
        val obs = PeerObservation(
            token = PresenceToken(name),
            grids = grids,
            observedAtMs = System.currentTimeMillis(),
            present = true,
        )
        // Each successful resolve replaces the stored entry, so a re-resolved peer's latest grids
        // are what onServiceLost reports.
        knownPeers[name] = obs
        lastPeerSeenMs = System.currentTimeMillis()
        Log.d(TAG, "${grids.size}")
        dispatch(obs)
    }

    // 每个格子必须恰为 precision 位、且只含 geohash 字符；任一不合法则整体作废。
    private fun parseGrids(raw: ByteArray?): Set<GridId>? {
        if (raw == null) return null
        // Example with precision 5: "wx4g0, WX4G1" trims and lowercases to {wx4g0, wx4g1};
        // "wx4g0,abc" returns null because "abc" has length 3.
        val text = String(raw, Charsets.UTF_8)
        if (text.isBlank()) return null
        // Empty pieces such as those from ",," or a trailing comma are dropped rather than
        // rejecting the whole list.
        val parts = text.split(',').filter { it.isNotBlank() }
        if (parts.isEmpty()) return null
        // LinkedHashSet keeps the TXT order and collapses repeated grids into one entry.
        val out = LinkedHashSet<GridId>(parts.size)
        for (p in parts) {
            val s = p.trim().lowercase()
            if (s.length != config.precision) return null
            // The allowed set has no a, i, l or o, so a grid with any of those rejects the whole
            // list.
            if (s.any { it !in "0123456789bcdefghjkmnpqrstuvwxyz" }) return null
            out.add(GridId(s))
        }
        return out
    }

    // ---------- 自环探活 ----------

    /**
     * 判本机 mDNS 发现管道是否活：在新鲜度窗口（discoveryRefreshMs × 3）内观测到过自己或任一对端，
     * 即返回 true；到 timeoutMs 仍未观测到则返回 false。未 join（无自身实例名）时直接返回 false。
     *
     * 只读已有的观测时间戳，自身不发任何探针。
     */
    suspend fun probeSelfLoop(timeoutMs: Long = 1500L): Boolean {
        if (selfInstanceName == null) return false // 未注册 = 无自环
        // Example: discoveryRefreshMs 10000 gives a 30000 ms window; a self sighting 12 s ago
        // returns true on the first pass.
        val window = config.discoveryRefreshMs * 3L
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val now = System.currentTimeMillis()
            // Zero means never seen, mapped to Long.MAX_VALUE so it can never fall inside the
            // window.
            val selfAge = if (lastSelfSeenMs == 0L) Long.MAX_VALUE else now - lastSelfSeenMs
            val peerAge = if (lastPeerSeenMs != 0L) now - lastPeerSeenMs else Long.MAX_VALUE
            if (selfAge <= window) return true    // 窗口内见到过自己
            if (peerAge <= window) return true    // 窗口内见到过对端
            if (now >= deadline) return false     // 超时仍未见到
            // Polls every 100 ms until the deadline; the default 1500 ms allows about 15 checks.
            delay(100)
        }
    }

    // ---------- multicast lock ----------
    //
    // 持有 MulticastLock 以接收入站 mDNS 多播。非引用计数：单次 release 即放手。
    private fun acquireMulticastLock() {
        val existing = multicastLock
        // An existing held lock is reused; a lock that is no longer held is replaced by a new one.
        if (existing != null && existing.isHeld) return // 幂等：已持有不再叠加
        val wm = wifiManager ?: return
        val lock = wm.createMulticastLock(MULTICAST_LOCK_TAG).apply {
            // Not reference counted, so the single release in releaseMulticastLock frees it
            // however many acquire calls were made.
            setReferenceCounted(false)
        }
        // An acquire failure is swallowed and the lock is still stored; releaseMulticastLock
        // checks isHeld before releasing.
        runCatching { lock.acquire() }
        multicastLock = lock
    }

    private fun releaseMulticastLock() {
        val lock = multicastLock
        if (lock != null && lock.isHeld) runCatching { lock.release() }
        // Cleared even when the lock was not held, so the next join always creates a fresh lock.
        multicastLock = null
    }

    companion object {
        private const val TAG = "VaidM0"

        private const val PORT_PLACEHOLDER = 57999
        private const val MULTICAST_LOCK_TAG = "vaid-m0"
        /** resolve 看门狗超时：超过此值仍无回调即强制放行下一条。 */
        private const val RESOLVE_TIMEOUT_MS = 3000L
        /** 停掉旧发现到拉起新发现之间的间隔。 */
        private const val DISCOVERY_RESTART_GAP_MS = 250L
    }
}
