/*
 * Probes NAT mapping behaviour from one UDP socket. It sends STUN Binding Requests to every
 * resolved address of each configured STUN server, then classifies how the returned mapped
 * addresses differ. probe checks the network first and bounds runProbe with a total timeout.
 * runProbe resolves the servers, opens the socket, queries each address in resolution order with
 * retries, closes the socket, and turns the collected samples into a result. Every failure path
 * goes through failure, which also overwrites the shared lastFailureDetail; a successful probe
 * leaves the previous value in place.
 */
package com.jalrano.m1.probe

import com.jalrano.m1.contract.HolePunchForecast
import com.jalrano.m1.contract.M1Params
import com.jalrano.m1.contract.NatFailureCode
import com.jalrano.m1.contract.NatFilteringBehavior
import com.jalrano.m1.contract.NatMappingBehavior
import com.jalrano.m1.contract.NatProbe
import com.jalrano.m1.contract.NatProbeResult
import java.net.InetSocketAddress
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [NatProbe] 的真实 UDP 实现。
 *
 * **设计要点：单 socket + 多目标（mapping-dependency 测试）**
 * 同一个本地端口对多个 STUN 服务器发 Binding Request，
 * 比较各自返回的 mapped 地址，决定映射行为：
 * - 不同服务器返回的 IP 与端口都一致 → **Endpoint-Independent（EIM，锥型）**
 * - 同一服务器 IP 的不同端口返回不同外端口 → **Address+Port-Dependent（Symmetric）**
 * - 同一服务器 IP 的不同端口返回相同外 IP、相同外端口，或不同服务器返回不同外端口 → **Address-Dependent**
 *
 * 一次性探测只给出"现状"，不代表之后的稳定性。
 * **只测映射（mapping），不测过滤（filtering）**：filtering 结果固定为 UNKNOWN。
 *
 * 错误分流（[NatFailureCode]）：
 * - 设备无网络                             → [NatFailureCode.NO_NETWORK]
 * - 所有 STUN 服务器均无法解析              → [NatFailureCode.STUN_UNREACHABLE]
 * - 创建 UDP socket 抛异常                 → [NatFailureCode.UDP_BLOCKED]
 * - 无任何映射，且所有请求均以 Failure 结束  → [NatFailureCode.UDP_BLOCKED]
 * - 无任何映射的其他情形                    → [NatFailureCode.FIREWALL_BLOCKED]
 * - 个别 STUN 服务器超时但其他请求成功       → 仍按已收到响应推断映射
 * 当探测在总超时（[totalTimeoutMs]）内未得到结果，返回 [NatFailureCode.FIREWALL_BLOCKED]
 * 与 [HolePunchForecast.IMPOSSIBLE]。
 */
class UdpNatProbe(
    private val transport: StunTransport,
    private val stunServers: List<String> = M1Params.DEFAULT_STUN_SERVERS,
    private val totalTimeoutMs: Long = M1Params.NAT_PROBE_TOTAL_TIMEOUT_MS,
    private val clock: () -> Long = System::currentTimeMillis,
) : NatProbe {

    /** 最近一次 probe 失败的简短诊断字符串。 */
    var lastFailureDetail: String? = null
        /**
         * Only failure writes this, and it writes null when no detail is given, as for NO_NETWORK.
         */
        private set

    override suspend fun probe(): NatProbeResult {
        val startedAt = clock()
        if (!transport.hasNetwork()) {
            return failure(NatFailureCode.NO_NETWORK, HolePunchForecast.IMPOSSIBLE, startedAt)
        }

        // runProbe never returns null, so null here means the total timeout cancelled it; its
        // finally block still closes the socket.
        return withTimeoutOrNull(totalTimeoutMs) { runProbe() }
            ?: failure(
                NatFailureCode.FIREWALL_BLOCKED,
                HolePunchForecast.IMPOSSIBLE,
                startedAt,
                detail = "探测总超时（${totalTimeoutMs}ms）",
            )
    }

    private suspend fun runProbe(): NatProbeResult {
        // This is read again here, so results built inside runProbe carry a time slightly later
        // than probe's own start.
        val startedAt = clock()
        // One host can yield several IPs, and each one becomes its own query target; an empty list
        // means no configured host resolved to anything.
        val serverAddrs = resolveAll(stunServers)
        if (serverAddrs.isEmpty()) {
            return failure(
                NatFailureCode.STUN_UNREACHABLE,
                HolePunchForecast.IMPOSSIBLE,
                startedAt,
                detail = "所有 STUN 服务器均无法解析",
            )
        }

        val socket = try {
            transport.openSocket()
        } catch (ex: Exception) {
            return failure(
                NatFailureCode.UDP_BLOCKED,
                HolePunchForecast.IMPOSSIBLE,
                startedAt,
                detail = "UDP socket 无法建立：${ex.message}",
            )
        }

        val samples = mutableListOf<Observation>()
        // 至今所有结果都是 Failure（任何 Success 或 Timeout 都会清除）
        var onlyFailures = true
        // Set when at least one address answered with Failure; together with onlyFailures it picks
        // the error code when no sample was collected.
        var anyFailure = false

        try {
            for (serverAddr in serverAddrs) {
                var attempt = 0
                // Only a Timeout repeats the loop, each time with a fresh transaction id; Success
                // and Failure both move on to the next address.
                while (attempt < M1Params.NAT_PROBE_ATTEMPTS_PER_SERVER) {
                    attempt++
                    val txId = StunCodec.newTransactionId()
                    val request = StunCodec.encodeBindingRequest(txId)
                    when (val res = transport.query(socket, serverAddr, request, txId, M1Params.NAT_PROBE_PER_REQUEST_TIMEOUT_MS)) {
                        is StunQueryResult.Success -> {
                            onlyFailures = false
                            // A Success without a mapped address still counts as an answer and
                            // ends retries, but it adds no sample.
                            res.mapped?.let {
                                // Samples are keyed by server IP text and port, and
                                // classifyMapping groups them on these.
                                samples.add(Observation(serverAddr.address.hostAddress ?: "", serverAddr.port, it))
                            }
                            break // next serverAddr
                        }
                        is StunQueryResult.Timeout -> {
                            onlyFailures = false
                            // retry once with a fresh transaction id
                        }
                        is StunQueryResult.Failure -> {
                            anyFailure = true
                            break // give up on this server
                        }
                    }
                }
            }
        } finally {
            // runCatching keeps a close error from replacing the result or an exception already in
            // flight.
            runCatching { socket.close() }
        }

        if (samples.isEmpty()) {
            // Example: two addresses that both return Failure give UDP_BLOCKED; if one times out
            // on every attempt and the other fails, onlyFailures is false and the result is
            // FIREWALL_BLOCKED.
            return failure(
                if (onlyFailures && anyFailure) NatFailureCode.UDP_BLOCKED else NatFailureCode.FIREWALL_BLOCKED,
                HolePunchForecast.IMPOSSIBLE,
                startedAt,
                detail = "无任何 STUN 响应（尝试 ${serverAddrs.size} 个端点）",
            )
        }

        val mapping = classifyMapping(samples)
        // The endpoint and server reported come from the first sample, that is, the earliest
        // address in resolution order that returned a mapping.
        val mappedAddrStr = StunCodec.format(samples.first().mapped)
        val sourceAddrStr = "${samples.first().serverAddress}:${samples.first().serverPort}"
        return when (mapping) {
            // A symmetric result still reports mapping and endpoint, but it also carries
            // NAT_SYMMETRIC as its failure code.
            NatMappingBehavior.ADDRESS_AND_PORT_DEPENDENT -> NatProbeResult(
                mapping = mapping,
                filtering = NatFilteringBehavior.UNKNOWN,
                publicEndpoint = mappedAddrStr,
                usedStunServer = sourceAddrStr,
                forecast = HolePunchForecast.UNLIKELY,
                failure = NatFailureCode.NAT_SYMMETRIC,
                probedAtMs = startedAt,
            )
            else -> NatProbeResult(
                mapping = mapping,
                filtering = NatFilteringBehavior.UNKNOWN, // 单 socket 多目标无法测 filtering
                publicEndpoint = mappedAddrStr,
                usedStunServer = sourceAddrStr,
                forecast = forecastOf(mapping),
                failure = null,
                probedAtMs = startedAt,
            )
        }
    }

    private suspend fun resolveAll(servers: List<String>): List<InetSocketAddress> {
        val out = mutableListOf<InetSocketAddress>()
        for (s in servers) {
            val (host, port) = splitHostPort(s)
            val addrs = transport.resolve(host)
            addrs.forEach { ip -> out.add(InetSocketAddress(ip, port)) }
        }
        return out
    }

    private fun splitHostPort(s: String): Pair<String, Int> {
        // IPv6 字面量（`[...]`）暂不支持
        val idx = s.lastIndexOf(':')
        // "host" has no colon (idx -1) and ":5000" has idx 0; both keep the whole string as host
        // and use port 3478.
        if (idx <= 0) return s to DEFAULT_STUN_PORT
        val host = s.substring(0, idx)
        // "host:19302" gives ("host", 19302); a non-numeric port such as "host:abc" falls back to
        // 3478.
        val port = s.substring(idx + 1).toIntOrNull() ?: DEFAULT_STUN_PORT
        return host to port
    }

    private data class Observation(
        val serverAddress: String,
        val serverPort: Int,
        val mapped: StunMappedAddress,
    )

    private fun classifyMapping(samples: List<Observation>): NatMappingBehavior {
        // 按（serverAddress）分组
        val byServer = samples.groupBy { it.serverAddress }
        if (byServer.size >= 2) {
            // 跨目标比较
            val ports = byServer.map { it.value.first().mapped.port }.toSet()
            val ips = byServer.map { it.value.first().mapped.ip }.toSet()
            if (ports.size == 1 && ips.size == 1) return NatMappingBehavior.ENDPOINT_INDEPENDENT
        }
        // 同一服务器 IP 的不同端口是否返回不同外端口
        byServer.forEach { (_, list) ->
            val portSet = list.map { it.serverPort }.toSet()
            if (portSet.size >= 2) {
                val mappedPorts = list.map { it.mapped.port }.toSet()
                val mappedIps = list.map { it.mapped.ip }.toSet()
                // Example: A:3478→5000 and A:3479→5001 give ADDRESS_AND_PORT_DEPENDENT.
                if (mappedPorts.size > 1) return NatMappingBehavior.ADDRESS_AND_PORT_DEPENDENT
                // If mapped ports match but mapped IPs differ, this group decides nothing and the
                // next group is checked.
                if (mappedIps.size == 1) return NatMappingBehavior.ADDRESS_DEPENDENT
            }
        }
        // 跨目标外端口不同 → Address-Dependent
        if (byServer.size >= 2) {
            val ports = byServer.map { it.value.first().mapped.port }.toSet()
            // Different mapped IPs with equal ports, such as A→x:5000 and B→y:5000, reach none of
            // the returns above and end as UNKNOWN, as does a single sample.
            if (ports.size > 1) return NatMappingBehavior.ADDRESS_DEPENDENT
        }
        return NatMappingBehavior.UNKNOWN
    }

    /**
     * runProbe calls this only for mappings other than ADDRESS_AND_PORT_DEPENDENT, which it maps
     * to UNLIKELY directly.
     */
    private fun forecastOf(mapping: NatMappingBehavior): HolePunchForecast = when (mapping) {
        NatMappingBehavior.ENDPOINT_INDEPENDENT -> HolePunchForecast.LIKELY
        NatMappingBehavior.ADDRESS_AND_PORT_DEPENDENT -> HolePunchForecast.UNLIKELY
        NatMappingBehavior.ADDRESS_DEPENDENT -> HolePunchForecast.UNCERTAIN
        NatMappingBehavior.UNKNOWN -> HolePunchForecast.UNCERTAIN
    }

    private fun failure(
        code: NatFailureCode,
        forecast: HolePunchForecast,
        startedAt: Long,
        detail: String? = null,
    ): NatProbeResult {
        // Every failure result carries UNKNOWN mapping and filtering and no endpoint or server;
        // only the code, the forecast and the time vary.
        val r = NatProbeResult(
            mapping = NatMappingBehavior.UNKNOWN,
            filtering = NatFilteringBehavior.UNKNOWN,
            publicEndpoint = null,
            usedStunServer = null,
            forecast = forecast,
            failure = code,
            probedAtMs = startedAt,
        )
        this.lastFailureDetail = detail
        return r
    }

    private companion object {
        /** STUN 标准端口，主机未指定时使用。 */
        const val DEFAULT_STUN_PORT = 3478
    }
}
