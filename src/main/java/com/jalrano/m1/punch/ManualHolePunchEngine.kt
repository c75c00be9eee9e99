/*
 * Runs one direct UDP connection attempt to a peer in a fixed order. An optional NAT forecast can
 * end it before any socket opens. Otherwise one socket from the PunchTransport is used to gather
 * host and STUN-reflexive candidates, swap them with the peer over signaling, probe ranked
 * candidate pairs, and wrap the first pair that answers in a DirectChannel. The stage field
 * records progress, and each transition is logged. punch owns the socket: failure, timeout and
 * cancellation paths close it, while on Success it goes to the channel factory and is released
 * later through close(link).
 */
package com.jalrano.m1.punch

import com.jalrano.m1.contract.CandidateType
import com.jalrano.m1.contract.CloseCause
import com.jalrano.m1.contract.DirectLink
import com.jalrano.m1.contract.HolePunchEngine
import com.jalrano.m1.contract.HolePunchForecast
import com.jalrano.m1.contract.M1Params
import com.jalrano.m1.contract.M1SignalingChannel
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.PunchOutcome
import com.jalrano.m1.contract.SessionId
import com.jalrano.m1.contract.SignalingMessage
import com.jalrano.m1.contract.SignalingType
import com.jalrano.m1.signal.short
import com.jalrano.m1.signal.sigLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * M1 手工打洞引擎：收集候选、经信令交换、连通性探测，最后断言未使用中继。
 *
 * 严禁任何中继连接。
 */
class ManualHolePunchEngine(
    private val transport: PunchTransport,
    private val channelFactory: DirectChannelFactory,
    private val selfRefProvider: () -> PeerRef,
    private val stunServers: List<String> = M1Params.DEFAULT_STUN_SERVERS,
    /**
     * PRECHECK 阶段调用。
     * null 代表未知（不做预剪枝，继续打洞）。
     */
    private val natForecast: suspend () -> HolePunchForecast? = { null },
    /** 枚举本机 IP 地址，默认使用 enumerateLocalAddresses。 */
    private val localAddressProvider: () -> List<String> = ::enumerateLocalAddresses,
    private val punchTimeoutMs: Long = M1Params.PUNCH_TIMEOUT_MS,
    private val clock: () -> Long = { System.currentTimeMillis() }
) : HolePunchEngine {

    /** 当前进行到的子阶段，由 [advance] 同步更新，并通过 [log] 打印转换轨迹。 */
    internal var stage: PunchStage = PunchStage.PRECHECK
        private set

    // Every stage after PRECHECK is entered through here, so each transition gets a log line;
    // punch sets PRECHECK directly, without one.
    private fun advance(next: PunchStage) {
        stage = next
        log("→ $next")
    }

    private fun log(msg: String) = sigLog("[M1-3] $msg")

    private companion object {
        /** 候选编码分隔符。 */
        const val SEP_ITEM = ";"
        const val SEP_FIELD = "|"

        /** 候选优先级常量。 */
        const val PRIORITY_HOST = 100
        // Priorities are IPv6 host 110, IPv4 host 100 and reflexive 50; buildPairs sorts both
        // sides by them in descending order, so IPv6 host pairs are probed before IPv4 host pairs,
        // and host pairs before reflexive ones.
        const val PRIORITY_HOST_V6 = 110
        const val PRIORITY_REFLEXIVE = 50
    }

    override suspend fun punch(
        sessionId: SessionId,
        peer: PeerRef,
        signaling: M1SignalingChannel
    ): PunchOutcome {
        // Captured only to report the total duration in the final log line.
        val start = clock()
        stage = PunchStage.PRECHECK
        log("punch 开始 peer=${peer.short()}")

        // ── 0. PRECHECK：NAT 预剪枝 ───────────────────────────
        // 预判为 IMPOSSIBLE 时直接失败，不开 socket；无预判信息（null）时不干扰正常流程。
        val forecast = natForecast()
        // Only IMPOSSIBLE stops here; null and every other forecast value go on to open a socket.
        if (forecast == HolePunchForecast.IMPOSSIBLE) {
            log("PRECHECK 不通过：NAT 预判 IMPOSSIBLE，未开 socket 即打烊")
            return PunchOutcome.Failure(
                CloseCause.NAT_INCOMPATIBLE,
                "NAT 探测预判为不可打洞，省掉一次注定失败的建连"
            )
        }
        log("PRECHECK 通过：forecast=${forecast ?: "未知（无预判信息）"}")

        // 开一个本端 UDP socket，所有打洞流量复用此 socket。
        val openResult = transport.open()
        // When open fails there is no handle, so nothing needs closing on this path.
        openResult.exceptionOrNull()?.let {
            log("打开 UDP socket 失败：${it.message}")
            return PunchOutcome.Failure(CloseCause.NETWORK_BLOCKED, "无法打开 UDP socket：${it.message}")
        }
        val handle = openResult.getOrThrow()

        // The timeout spans all of runPunch, including the up to 8 s candidate exchange and up to
        // three 500 ms probe windows; on expiry withTimeoutOrNull yields null rather than
        // throwing. The inner catch turns any other exception into an UNKNOWN failure, so the
        // socket is still closed below.
        val outcome = try { withTimeoutOrNull(punchTimeoutMs) {
            try {
                runPunch(handle, sessionId, peer, signaling)
            } catch (e: Exception) {
                log("打洞过程异常：${e.javaClass.simpleName}: ${e.message}")
                PunchOutcome.Failure(CloseCause.UNKNOWN, e.message)
            }
        } } catch (e: CancellationException) {
            // Cancellation of the caller still releases the socket: NonCancellable lets the
            // suspending close run in a cancelled coroutine, and the cancellation is then
            // rethrown.
            withContext(NonCancellable) { transport.close(handle) }
            throw e
        }

        // A null outcome can only come from the overall timeout expiring.
        if (outcome == null) {
            transport.close(handle)
            log("打洞总超时（${punchTimeoutMs}ms），socket 已释放")
            return PunchOutcome.Failure(CloseCause.HOLE_PUNCH_FAILED, "打洞总超时（${punchTimeoutMs}ms）")
        }
        // This includes RelayRejected, which is returned after the channel factory has already
        // been handed the handle.
        if (outcome !is PunchOutcome.Success) {
            // 非成功结果不会交给 ChannelFactory，需要本层释放 socket。
            transport.close(handle)
        }
        log("punch 结束（${clock() - start}ms）：${outcome::class.simpleName}")
        return outcome
    }

    private suspend fun runPunch(
        handle: UdpSocketHandle,
        sessionId: SessionId,
        peer: PeerRef,
        signaling: M1SignalingChannel
    ): PunchOutcome {
        // ── A. 收集本地候选（GATHERING）────────────────────────
        advance(PunchStage.GATHERING)
        // Empty only when the address provider yields nothing and every STUN reflection fails.
        val local = gatherCandidates(handle)
        if (local.isEmpty()) {
            log("无可用候选地址（本机网卡与 STUN 反射均未取得）")
            return PunchOutcome.Failure(CloseCause.NETWORK_BLOCKED, "无法取得任何本机候选地址")
        }
        local.forEach { log("  本机候选 ${it.key()} prio=${it.priority}") }

        // ── B. 信令交换候选（EXCHANGING）────────────────────────
        advance(PunchStage.EXCHANGING)
        val remote = exchangeCandidates(sessionId, peer, signaling, local)
        // Null covers a failed send, no CANDIDATE message within the exchange timeout, or an empty
        // or undecodable payload; an empty list means every received item was malformed or RELAY.
        if (remote == null || remote.isEmpty()) {
            log("候选交换失败或对端候选为空")
            return PunchOutcome.Failure(CloseCause.SIGNALING_LOST, "候选交换失败或对端未提供候选")
        }
        remote.forEach { log("  对端候选 ${it.key()} prio=${it.priority}") }

        // ── C. 配对排序 + 连通性探测（CHECKING）───────────────────
        advance(PunchStage.CHECKING)
        // Pairs may be empty when no local and remote candidates share an address family;
        // connectivityCheck then returns null at once.
        val pairs = buildPairs(local, remote)
        log("待探测候选对 ${pairs.size} 组")
        val nominated = connectivityCheck(handle, pairs)
            ?: return PunchOutcome.Failure(
                CloseCause.HOLE_PUNCH_FAILED,
                "全部 ${pairs.size} 组候选对均未打通：${pairs.joinToString { it.key() }}"
            )

        // ── D. 提名：封装 DirectChannel（NOMINATING）──────────────
        advance(PunchStage.NOMINATING)
        // The channel is created before the relay check so that the link being checked already
        // carries it.
        val link = DirectLink(
            sessionId = sessionId,
            peer = peer,
            selectedLocalCandidate = nominated.local.type,
            selectedRemoteCandidate = nominated.remote.type,
            channelHandle = channelFactory.create(handle, peer, nominated.local, nominated.remote),
            establishedAtMs = clock()
        )
        log("胜出候选对：${nominated.key()} → DirectLink(local=${nominated.local.type}, remote=${nominated.remote.type})")

        // ── E. 断言：未使用中继（ASSERTING）──────────────────────
        advance(PunchStage.ASSERTING)
        // Local candidates come only from gatherCandidates (HOST or SERVER_REFLEXIVE) and remote
        // RELAY items are dropped in decodeCandidates, so in this flow the check yields Success.
        val outcome = assertNoRelay(link)
        advance(PunchStage.DONE)
        return outcome
    }

    // ─── A. 收集本地候选 ──────────────────────────────────────────

    /**
     * 为本端这一个 socket 收集本地候选：
     * 1. host 候选 ×N（每个本机 IP 各一条）
     * 2. server-reflexive 候选 ×1（走第一个能反射成功的 STUN）
     */
    private suspend fun gatherCandidates(handle: UdpSocketHandle): List<Candidate> {
        val result = mutableListOf<Candidate>()
        // host 候选：本端 socket 的实际端口 + 每个本机 IP
        for (ip in localAddressProvider().distinct()) {
            val isIpv6 = isIpv6(ip)
            result.add(
                Candidate(
                    type = CandidateType.HOST,
                    address = ip,
                    port = handle.bindPort,
                    priority = if (isIpv6) PRIORITY_HOST_V6 else PRIORITY_HOST
                )
            )
        }
        // server-reflexive 候选：第一个能反射成功的 STUN 即返回
        for (server in stunServers) {
            // "host:3479" gives ("host", 3479); a server string without a port uses 3478.
            val (serverHost, serverPort) = splitHostPort(server)
            // Reflecting through the probing socket itself makes the mapped port the one the NAT
            // assigned to this socket, which is where the peer's probes must go.
            val reflected = transport.reflect(handle, serverHost, serverPort)
            if (reflected != null) {
                result.add(
                    Candidate(
                        type = CandidateType.SERVER_REFLEXIVE,
                        address = reflected.mapped.ip,
                        port = reflected.mapped.port,
                        priority = PRIORITY_REFLEXIVE
                    )
                )
                log("  反射成功：$server → ${reflected.mapped.ip}:${reflected.mapped.port}")
                // Servers are tried in list order, and at most one reflexive candidate is added.
                break
            } else {
                log("  反射失败：$server")
            }
        }
        return result
    }

    // ─── B. 信令交换候选 ──────────────────────────────────────────

    /**
     * 候选交换协议：
     * 1. 先在 incoming 流里等待 [peer] 发来的 CANDIDATE 消息（最多 8 秒）
     * 2. 再把本端候选以 CANDIDATE 消息发给 [peer]
     * 3. 收到对端候选后再发一次本端候选：先开始的一端首发时对端可能尚未订阅（该条被丢弃），
     *    后开始的一端订阅后才发送，故这一答复必能送达
     *
     * 返回对端候选列表；发送失败、超时或解码失败则返回 null。
     */
    private suspend fun exchangeCandidates(
        sessionId: SessionId,
        peer: PeerRef,
        signaling: M1SignalingChannel,
        mine: List<Candidate>
    ): List<Candidate>? = coroutineScope {
        // 启动对端消息接收（要在发送前启动，否则可能错过对端立刻回来的消息）：UNDISPATCHED 让
        // incoming() 的订阅在 async 返回前就已注册，发送前不必另等
        val remoteDeferred = async(start = CoroutineStart.UNDISPATCHED) {
            // Yields null after 8 s without a match, which makes the await below return null.
            withTimeoutOrNull(PunchProtocol.CANDIDATE_EXCHANGE_TIMEOUT_MS) {
                // Messages for other sessions, from other senders or of other types are skipped;
                // first() ends the collection after the first match.
                signaling.incoming()
                    .filter { it.sessionId == sessionId && it.from == peer && it.type == SignalingType.CANDIDATE }
                    .first()
            }
        }

        val sendOutcome = sendCandidates(sessionId, peer, signaling, mine)
        if (sendOutcome.isFailure) {
            // Cancelling the pending receive lets coroutineScope return at once instead of waiting
            // out the 8 s timeout.
            remoteDeferred.cancel()
            log("候选发送失败：${sendOutcome.exceptionOrNull()?.message}")
            return@coroutineScope null
        }

        val remote = remoteDeferred.await() ?: return@coroutineScope null
        // 答复一次：对端若在本端首发之后才订阅，靠这一条拿到本端候选
        sendCandidates(sessionId, peer, signaling, mine)
        // Only the first matching CANDIDATE message is decoded; later ones from the peer are not
        // read here.
        decodeCandidates(remote.payload)
    }

    internal suspend fun sendCandidates(
        sessionId: SessionId,
        peer: PeerRef,
        signaling: M1SignalingChannel,
        mine: List<Candidate>
    ): Result<Unit> = signaling.send(
        SignalingMessage(
            sessionId = sessionId,
            from = selfRefProvider(),
            to = peer,
            type = SignalingType.CANDIDATE,
            payload = encodeCandidates(mine),
            sentAtMs = clock()
        )
    )

    internal fun encodeCandidates(list: List<Candidate>): ByteArray =
        list.joinToString(SEP_ITEM) { c ->
            "${c.type.name}$SEP_FIELD${c.address}$SEP_FIELD${c.port}$SEP_FIELD${c.priority}"
        }.toByteArray(Charsets.UTF_8)

    internal fun decodeCandidates(bytes: ByteArray): List<Candidate>? {
        // An empty payload returns null, unlike a non-empty payload with no valid items, which
        // returns an empty list.
        if (bytes.isEmpty()) return null
        return try {
            val text = bytes.toString(Charsets.UTF_8)
            text.split(SEP_ITEM).mapNotNull { item ->
                val f = item.split(SEP_FIELD)
                // Items without exactly four fields, such as the empty item left by a trailing
                // ';', are skipped on their own; the rest of the list still decodes.
                if (f.size != 4) return@mapNotNull null
                // Type names must match an enum name exactly, including case; unknown names drop
                // only that item.
                val type = CandidateType.entries.find { it.name == f[0] } ?: return@mapNotNull null
                // RELAY 候选按策略拒绝：即使对端发来也直接过滤。
                if (type == CandidateType.RELAY) {
                    log("⚠️ 对端发来的候选是 RELAY 类型，已按策略丢弃：${f.getOrNull(1)}")
                    return@mapNotNull null
                }
                // A non-numeric port or priority drops only that candidate.
                Candidate(
                    type = type,
                    address = f[1],
                    port = f[2].toIntOrNull() ?: return@mapNotNull null,
                    priority = f[3].toIntOrNull() ?: return@mapNotNull null
                )
            }
        } catch (e: Exception) {
            log("候选解码失败（畸形）：${e.message}")
            null
        }
    }

    // ─── C. 配对 + 连通性探测 ────────────────────────────────────

    /**
     * 笛卡尔积 → 类型匹配（同类型优先，跨类型兜底），只配对同地址族的候选。
     */
    internal fun buildPairs(local: List<Candidate>, remote: List<Candidate>): List<CandidatePair> {
        // Both sorts are stable, so candidates with equal priority keep their input order.
        val localSorted = local.sortedByDescending { it.priority }
        val remoteSorted = remote.sortedByDescending { it.priority }
        // The ordered set keeps insertion order and drops equal pairs, which can only come from
        // duplicate candidates in the inputs, since the two loops produce disjoint pairs.
        val pairs = linkedSetOf<CandidatePair>()

        // 同类型配对优先（host-host、srflx-srflx）
        for (l in localSorted) for (r in remoteSorted) {
            // Example with local HOST v4 and SRFLX v4 and the same kinds on the remote side: the
            // order comes out as host-host, srflx-srflx, host-srflx, srflx-host.
            if (l.type == r.type && isIpv6(l.address) == isIpv6(r.address))
                pairs.add(CandidatePair(l, r))
        }
        // 同地址族跨类型兜底
        for (l in localSorted) for (r in remoteSorted) {
            if (l.type != r.type && isIpv6(l.address) == isIpv6(r.address))
                pairs.add(CandidatePair(l, r))
        }
        return pairs.toList()
    }

    /**
     * 最多 3 轮：每轮从本端 socket 向所有候选对的 [CandidatePair.remote] 各发一次 PROBE，
     * 随后开 500ms 接收窗口。收到 REPLY，或收到对端 PROBE 并回 REPLY，即算打通。
     */
    private suspend fun connectivityCheck(
        handle: UdpSocketHandle,
        pairs: List<CandidatePair>
    ): CandidatePair? {
        if (pairs.isEmpty()) return null
        // 发包失败不提前退出，每个远端候选只记录一次失败日志。
        val firstFailLog = mutableSetOf<String>()

        // 每个 round 批量发探测包给所有候选对（只发一次/round）
        repeat(PunchProtocol.PROBE_ATTEMPTS) { round ->
            for (pair in pairs) {
                // A failed send only skips that pair for this round; the other pairs are still
                // probed.
                val send = transport.sendTo(handle, pair.remote.address, pair.remote.port, PunchProtocol.PROBE)
                val ex = send.exceptionOrNull()
                if (ex != null && firstFailLog.add(pair.remote.key())) {
                    log("  探测发送失败 →${pair.remote.key()}：${ex.javaClass.simpleName}: ${ex.message}")
                }
            }

            // 接收窗口：收到 REPLY（或对端发来 PROBE 时回 REPLY）都视为打通；收不到包则进入下一轮
            val windowEnd = clock() + PunchProtocol.PROBE_INTERVAL_MS
            // Each round listens for PROBE_INTERVAL_MS, so the three rounds wait about 1.5 s at
            // most, plus the time spent sending.
            while (clock() < windowEnd) {
                // The clock can pass windowEnd between the loop check and here, so the timeout is
                // kept at 1 ms or more rather than zero or negative.
                val remainMs = (windowEnd - clock()).coerceAtLeast(1)
                // Nothing received in the remaining time ends this window early and moves on to
                // the next round.
                val datagram = transport.receive(handle, remainMs) ?: break
                // Pairs are matched by remote address and port only. All pairs share one socket,
                // so when several pairs share a remote, the first one in priority order is
                // nominated.
                val matched = pairs.firstOrNull { pair ->
                    datagram.fromAddress == pair.remote.address && datagram.fromPort == pair.remote.port
                } ?: continue

                // Other payloads from a known remote are ignored, and the window keeps listening.
                when {
                    datagram.data.contentEquals(PunchProtocol.REPLY) -> {
                        log("候选对打通（REPLY）：${matched.key()}，第 ${round + 1} 次探测")
                        return matched
                    }
                    datagram.data.contentEquals(PunchProtocol.PROBE) -> {
                        // 对端也在主动探我们 → 回 REPLY
                        transport.sendTo(handle, datagram.fromAddress, datagram.fromPort, PunchProtocol.REPLY)
                        log("候选对打通（PROBE）：${matched.key()}，第 ${round + 1} 次探测")
                        return matched
                    }
                }
            }
        }
        log("3 次探测后仍未收到任何回应（候选对 ${pairs.size} 组）")
        return null
    }

    // ─── E. 断言无中继 ───────────────────────────────────────────

    /**
     * 运行时断言：如果选中的任一候选是 RELAY，拒绝建连返回 [PunchOutcome.RelayRejected]。
     */
    internal fun assertNoRelay(link: DirectLink): PunchOutcome {
        // A link is rejected if either side is RELAY.
        val usingRelay = link.selectedLocalCandidate == CandidateType.RELAY ||
                link.selectedRemoteCandidate == CandidateType.RELAY
        if (usingRelay) {
            log("⚠️ 检测到 RELAY 候选对，按策略拒绝建连：local=${link.selectedLocalCandidate} remote=${link.selectedRemoteCandidate}")
            return PunchOutcome.RelayRejected
        }
        log("断言通过：未使用中继（local=${link.selectedLocalCandidate}, remote=${link.selectedRemoteCandidate}）")
        return PunchOutcome.Success(link)
    }

    // ─── close ───────────────────────────────────────────────────

    override suspend fun close(link: DirectLink) {
        // After Success, punch no longer closes the socket, so releasing a successful link depends
        // on this call closing its DirectChannel.
        val handle = link.channelHandle
        if (handle is DirectChannel) {
            handle.close()
        } else {
            // channelHandle 不是 DirectChannel 时无法释放，仅记录日志
            log("close：channelHandle 不是 DirectChannel（${handle::class.simpleName}），未释放资源")
        }
    }

    // ─── 工具 ───────────────────────────────────────────────────

    private fun isIpv6(address: String): Boolean = address.contains(':')

    private fun splitHostPort(raw: String): Pair<String, Int> {
        // 解析 "host:port"；没有端口时整串作为 host，端口缺失或非法时用默认 3478
        val idx = raw.lastIndexOf(':')
        // An index of zero or less means there is no ':' or only a leading one, so the whole
        // string is used as the host; for example, ":5000" gives (":5000", 3478).
        if (idx <= 0) return raw to 3478
        // A non-numeric port such as "host:abc" falls back to 3478, and the part before the colon
        // is kept as the host.
        val port = raw.substring(idx + 1).toIntOrNull() ?: 3478
        val host = raw.substring(0, idx)
        return host to port
    }
}
