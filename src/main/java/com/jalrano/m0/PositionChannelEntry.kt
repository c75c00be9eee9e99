/*
 * Connects a local transport to peer discovery through four helpers built once: a geohash deriver,
 * a channel joiner, a peer event stream and a fault reporter. The joiner's callback passes each
 * joined grid set to the peer stream and a cell count to the fault reporter. start must run before
 * peer events or health polling flow. joinAt and leave drive the joiner and copy its center grid
 * into a StateFlow, and stop tears everything down.
 */
package com.jalrano.m0

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PositionChannelEntry(
    private val transport: LocalTransport,
    private val config: M0Config = M0Config.DEFAULT,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {

    val deriver = GeohashDeriver(config)
    private val peers = PeerEventStream(transport, config, nowMs)
    private val faults = FaultReporter(nowMs)
    private val joiner = ChannelJoiner(transport, deriver, config) { grids ->
        peers.localGrids = grids
        // Reports 1 for any non-empty set, not the grid count, so three joined grids still count
        // as one cell.
        faults.updateJoinedCells(if (grids.isEmpty()) 0 else 1)
    }

    private val centerGridFlow = MutableStateFlow<GridId?>(null)
    val centerGrid: StateFlow<GridId?> get() = centerGridFlow

    fun health(): StateFlow<DiscoveryHealth> = faults.health
    val livePeers: Int get() = peers.livePeers
    val localGrids: Set<GridId> get() = joiner.localGrids

    private var listener: M0Listener? = null
    private var scope: CoroutineScope? = null
    private var pollJob: Job? = null

    fun start(scope: CoroutineScope) {
        this.scope = scope
        peers.start(scope)
        // Polls the peer count every 300 ms until stop() runs or the scope passed to start is cancelled; the loop
        // has no exit of its own.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (true) {
                faults.updateLivePeers(peers.livePeers)
                delay(300)
            }
        }
    }

    suspend fun stop() {
        joiner.leave()
        peers.stop()
        pollJob?.cancel()
        pollJob = null
        centerGridFlow.value = null
        scope = null
    }

    suspend fun joinAt(point: GeoPoint) {
        joiner.joinAt(point)
        // Set only after joinAt returns, so observers see the new center once joining finishes.
        centerGridFlow.value = joiner.centerGrid
    }

    suspend fun leave() {
        joiner.leave()
        centerGridFlow.value = null
    }

    fun subscribe(l: M0Listener, scope: CoroutineScope): Unsubscribe {
        listener = l
        val job = scope.launch {
            peers.events.collect { l.onPeer(it) }
        }
        return Unsubscribe {
            job.cancel()
            // The identity check keeps a newer subscriber as the fault listener when an older one
            // unsubscribes.
            if (listener === l) listener = null
        }
    }

    suspend fun runSelfLoopProbe(): Boolean {
        // An NsdTransport runs a real self-loop probe; any other transport falls back to its
        // availability check.
        val ok = if (transport is NsdTransport) transport.probeSelfLoop() else transport.isAvailable()
        faults.applySelfLoopResult(ok)
        return ok
    }

    fun reportFault(code: DiscoveryFaultCode, message: String, fatal: Boolean) {
        faults.report(code, message, fatal)
        listener?.onFault(faults.health.value)
    }
}
