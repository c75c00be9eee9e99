/*
 * Merges reported discovery faults with the joined-cell and live-peer counts into one
 * DiscoveryHealth snapshot, published through a StateFlow. Every mutator first writes the fault
 * map or a count, then calls recompute, which rebuilds the whole snapshot. Faults stay until
 * cleared, and a newer report with the same code replaces the older one.
 */
package com.jalrano.m0

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 故障收集器 —— 把报告的 [DiscoveryFault] 聚合进 [DiscoveryHealth]，
 * 供订阅。故障不被自动清空：需显式调用 [clear] / [clearAll]。
 *
 * 设计区分：
 * - **软故障**（fatal=false）：录入后状态为 [DiscoveryState.DEGRADED]。
 * - **致命故障**（fatal=true）：录入后状态为 [DiscoveryState.BROKEN]。
 */
class FaultReporter(
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // Keyed by fault code, so a repeated report overwrites the earlier entry.
    private val active = ConcurrentHashMap<DiscoveryFaultCode, DiscoveryFault>()

    // Starts DEGRADED because no cells are joined yet.
    private val _health = MutableStateFlow(
        DiscoveryHealth(
            state = DiscoveryState.DEGRADED,
            joinedCells = 0,
            livePeers = 0,
            faults = emptyList(),
        )
    )

    val health: StateFlow<DiscoveryHealth> = _health.asStateFlow()

    @Volatile
    private var joinedCells: Int = 0

    @Volatile
    private var livePeers: Int = 0

    fun report(fault: DiscoveryFault) {
        active[fault.code] = fault
        recompute()
    }

    fun report(code: DiscoveryFaultCode, message: String, fatal: Boolean) {
        report(DiscoveryFault(code, message, nowMs(), fatal))
    }

    fun clear(code: DiscoveryFaultCode) {
        // Recomputes only if a fault was actually removed, which avoids a redundant emission.
        if (active.remove(code) != null) recompute()
    }

    fun clearAll() {
        if (active.isNotEmpty()) {
            active.clear()
            recompute()
        }
    }

    fun updateJoinedCells(count: Int) {
        joinedCells = count
        recompute()
    }

    fun updateLivePeers(count: Int) {
        livePeers = count
        recompute()
    }

    // Serialises rebuilds; each one reads the current map and counts.
    @Synchronized
    private fun recompute() {
        // Sorting by ordinal gives a stable order whatever the report order was.
        val faults = active.values.sortedBy { it.code.ordinal }
        // A fatal fault wins over everything else. For example, no faults with 0 joined cells
        // gives DEGRADED, and no faults with 2 joined cells gives WORKING.
        val state = when {
            faults.any { it.fatal } -> DiscoveryState.BROKEN
            faults.isNotEmpty() || joinedCells == 0 -> DiscoveryState.DEGRADED
            else -> DiscoveryState.WORKING
        }
        _health.value = DiscoveryHealth(
            state = state,
            joinedCells = joinedCells,
            livePeers = livePeers,
            faults = faults,
        )
    }

    /**
     * 自环结果判定 —— 由调用方在自环探测之后调用。
     * 这里不持有计时器，故意把求值面切薄。
     */
    fun applySelfLoopResult(ok: Boolean) {
        // A failed probe records a fatal fault, so the state becomes BROKEN until a later success
        // clears it.
        if (ok) {
            clear(DiscoveryFaultCode.SELF_LOOP_PROBE_FAILED)
        } else {
            report(
                code = DiscoveryFaultCode.SELF_LOOP_PROBE_FAILED,
                message = "自环探针失败：广播能力正常，但本机收不到自己的宣告。常见原因：AP 隔离、企业 WiFi 禁组播、VPN 劫持。",
                fatal = true,
            )
        }
    }
}
