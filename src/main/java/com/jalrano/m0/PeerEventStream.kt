/*
 * Turns upstream observations from the transport into PeerAppeared and PeerGone events on a shared
 * flow, keeping only peers whose grids intersect localGrids. start subscribes to the transport and
 * launches the sweep loop; observations update the tracked map, and sweep removes entries that
 * have not been refreshed in time. The tracked map and livePeers are changed only while holding
 * the lock on this instance, and stop clears both. Observations are ignored while localGrids is
 * empty, so it must be set before peers can appear.
 */
package com.jalrano.m0

import android.util.Log
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 节点临近事件的来源。
 *
 * **状态化**：跟踪 live **临近物理 Peer** 集合，
 * 据状态转移发出 [PeerAppeared] / [PeerGone]；并维护线程安全的 `livePeers` 计数。
 * 它**不做任何区域 / 地理接近判断**。
 *
 * **抗抖动**：每次 `present == true` 刷新 `lastSeenMs`；超过 [M0Config.peerTimeoutMs]
 * 未刷新的 peer 由周期性 [sweep] 判为离去。`present == false` 或与本机无格交集时
 * 则立即离去。
 *
 * **清扫节拍**：一个后台协程每
 * `peerTimeoutMs / 3`（最小 200ms）调 [sweep] 一次，发出超时的 peer。
 */
class PeerEventStream(
    private val transport: LocalTransport,
    private val config: M0Config = M0Config.DEFAULT,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // lastSeenMs is mutable so a refresh updates the entry in place without reinserting it.
    private data class Tracked(val matchedGrid: GridId, var lastSeenMs: Long)

    // Insertion order is the order of first appearance, so expired peers in one sweep are emitted
    // in that order.
    private val tracked = LinkedHashMap<PresenceToken, Tracked>()

    // With replay 0, a collector that subscribes later never sees earlier events; tryEmit does not
    // suspend.
    private val _events = MutableSharedFlow<PeerPresenceEvent>(
        replay = 0,
        extraBufferCapacity = 64,
    )
    val events: SharedFlow<PeerPresenceEvent> = _events.asSharedFlow()

    /** 当前 live peer 数。 */
    @Volatile
    var livePeers: Int = 0
        private set

    /**
     * 本机所属的格集合。
     *
     * 观察点的格须与其有交集才被跟踪；交集中的第一格作为 `matchedGrid`。
     *
     * `@Volatile` → [onObservation] 取其一致的快照。
     */
    @Volatile
    var localGrids: Set<GridId> = emptySet()

    private var subscription: Unsubscribe? = null
    private var scope: CoroutineScope? = null
    /** 周期性 [sweep] 的后台任务。 */
    private var sweepJob: Job? = null

    fun start(scope: CoroutineScope) {
        // A second start is ignored until stop resets scope, after which start may be called
        // again.
        if (this.scope != null) return
        this.scope = scope
        subscription = transport.onPeerObservation { onObservation(it) }
        // 清扫节拍（见类 KDoc）。
        sweepJob = scope.launch {
            // Example: a 3000 ms timeout gives a 1000 ms tick, and a 450 ms timeout gives 150,
            // raised to 200.
            val interval = (config.peerTimeoutMs / 3).coerceAtLeast(200)
            while (isActive) {
                delay(interval)
                sweep()
            }
        }
    }

    fun stop() {
        subscription?.unsubscribe()
        subscription = null
        sweepJob?.cancel()
        sweepJob = null
        scope = null
        // Tracked peers are dropped here without emitting PeerGone for them.
        synchronized(this) {
            tracked.clear()
            livePeers = 0
        }
    }

    private fun onObservation(obs: PeerObservation) {
        synchronized(this) {
            // 格过滤：仅跟踪与本机格有交集的 peer。
            val local = localGrids
            Log.d(
                "VaidM0",
                "onObservation: token=${obs.token.value.take(8)} present=${obs.present} " +
                    "remote=${obs.grids.size}格 local=${local.size}格 " +
                    "交集=${obs.grids.intersect(local).size}",
            )
            if (local.isEmpty()) {
                Log.d("VaidM0", "  → 本机未加入网格，忽略")
                return
            }

            // The intersect result keeps the peer's grid order, so matchedGrid is the first shared
            // grid in obs.grids.
            val matchedGrid = obs.grids.intersect(local).firstOrNull() ?: run {
                // peer 与本机无格交集 → 过滤掉。
                // 若此前在跟踪同 token，则先以 CHANNEL_CLOSED 结束，再忽略。
                tracked.remove(obs.token)?.let { prior ->
                    emitGone(obs.token, prior.matchedGrid, GoneCause.CHANNEL_CLOSED, obs.observedAtMs)
                }
                return
            }

            // An absent observation for an untracked token changes nothing.
            if (!obs.present) {
                // 上游通道丢失 → 立即结束会话（无需等超时）。
                tracked.remove(obs.token)?.let { prior ->
                    emitGone(obs.token, prior.matchedGrid, GoneCause.CHANNEL_CLOSED, obs.observedAtMs)
                }
                return
            }

            // present：新 peer 入表并发出 PeerAppeared；已知 peer 刷新 lastSeen。
            val prior = tracked[obs.token]
            if (prior == null) {
                tracked[obs.token] = Tracked(matchedGrid, obs.observedAtMs)
                livePeers = tracked.size
                emit(PeerAppeared(obs.token, matchedGrid, obs.observedAtMs))
            } else {
                // matchedGrid stays fixed at its first value even if the peer's grids later
                // change.
                prior.lastSeenMs = obs.observedAtMs
            }
        }
    }

    /**
     * 周期清扫：超过 [M0Config.peerTimeoutMs] 未刷新 lastSeen 的 peer
     * 视为离去，以 [GoneCause.EXPIRED] 发出。
     * 由后台清扫节拍协程 (`peerTimeoutMs / 3`) 调用。
     */
    private fun sweep() {
        val now = nowMs()
        val expired = ArrayList<Pair<PresenceToken, Tracked>>()
        // Expired entries are collected under the lock and emitted after it is released.
        synchronized(this) {
            val it = tracked.entries.iterator()
            while (it.hasNext()) {
                val e = it.next()
                // Strictly greater: with a 3000 ms timeout and lastSeen 1000, the peer stays at
                // now 4000 and is removed at 4001.
                if (now - e.value.lastSeenMs > config.peerTimeoutMs) {
                    expired.add(e.key to e.value)
                    it.remove()
                }
            }
            if (expired.isNotEmpty()) {
                livePeers = tracked.size
            }
        }
        for ((token, prior) in expired) {
            // The event carries the sweep time, not the last time the peer was seen.
            emit(PeerGone(token, prior.matchedGrid, now, GoneCause.EXPIRED))
        }
    }

    // Callers remove the entry first and hold the lock, so tracked.size already reflects the
    // departure.
    private fun emitGone(token: PresenceToken, grid: GridId, cause: GoneCause, at: Long) {
        livePeers = tracked.size
        emit(PeerGone(token, grid, at, cause))
    }

    private fun emit(e: PeerPresenceEvent) {
        _events.tryEmit(e)
    }
}
