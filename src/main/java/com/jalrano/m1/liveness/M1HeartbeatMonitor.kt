package com.jalrano.m1.liveness

import com.jalrano.m1.contract.M1Params
import com.jalrano.m1.contract.M1SignalingChannel
import com.jalrano.m1.contract.PeerLiveness
import com.jalrano.m1.contract.PeerLivenessMonitor
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SignalingMessage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Default [PeerLivenessMonitor].
 *
 * For every watched peer two loops run on [scope]:
 *
 *  - a heartbeat loop that sends a ping built by [pingBuilder] every
 *    [heartbeatIntervalMs] (every [RECOVERY_PING_MULTIPLIER] intervals while
 *    the peer is `CLOSED`), and
 *  - a verdict loop that every [tickMs] derives the peer's state from the
 *    time since it was last heard from: `ALIVE` below [suspectMs], `SUSPECT`
 *    from [suspectMs], `CLOSED` from [timeoutMs].
 *
 * Time comes from the injected [clock].
 */
class M1HeartbeatMonitor(
    private val signaling: M1SignalingChannel,
    private val scope: CoroutineScope,
    /**
     * Returns the local peer ref.
     */
    private val selfRefProvider: () -> PeerRef,
    /**
     * Builds the ping message sent to a watched peer at the given time.
     */
    private val pingBuilder: (PeerRef, Long) -> SignalingMessage,
    private val clock: () -> Long = System::currentTimeMillis,
    private val heartbeatIntervalMs: Long = M1Params.HEARTBEAT_INTERVAL_MS,
    private val suspectMs: Long = M1Params.HEARTBEAT_SUSPECT_MS,
    private val timeoutMs: Long = M1Params.HEARTBEAT_TIMEOUT_MS,
    private val tickMs: Long = DEFAULT_TICK_MS,
) : PeerLivenessMonitor {

    private val slots = ConcurrentHashMap<String, WatchSlot>()
    private val closedFallback = MutableStateFlow(PeerLiveness.CLOSED)

    override suspend fun watch(peer: PeerRef) {
        val now = clock()
        val existing = slots[peer.value]
        if (existing != null) {
            existing.lastInboundMs = now
            // A re-watch treats the peer as just seen and re-arms the
            // heartbeat timer.
            existing.lastSentMs = 0L
            return
        }
        // Starting ALIVE with lastInboundMs = now gives a new peer suspectMs of grace before
        // SUSPECT.
        val slot = WatchSlot(PeerLiveness.ALIVE).also { it.lastInboundMs = now }
        slots[peer.value] = slot
        scope.launch { runHeartbeatLoop(peer, slot) }
        scope.launch { runVerdictLoop(peer, slot) }
    }

    override fun liveness(peer: PeerRef): StateFlow<PeerLiveness> {
        // An unwatched peer gets the shared CLOSED flow, which a later watch does not update.
        return slots[peer.value]?.state?.asStateFlow() ?: closedFallback.asStateFlow()
    }

    override suspend fun unwatch(peer: PeerRef) {
        // Removing first makes both loops exit on their next check, while collectors of this
        // slot's flow still receive a final CLOSED.
        val slot = slots.remove(peer.value) ?: return
        synchronized(slot) {
            slot.published = PeerLiveness.CLOSED
            slot.state.value = PeerLiveness.CLOSED
        }
    }

    /**
     * Records an inbound message from [peer] at [atMs]; ignored when the
     * peer is not watched.
     */
    fun noteInbound(peer: PeerRef, atMs: Long = clock()) {
        slots[peer.value]?.let { it.lastInboundMs = atMs }
    }

    private suspend fun runHeartbeatLoop(peer: PeerRef, slot: WatchSlot) {
        while (scope.isActive && isStillWatched(peer, slot)) {
            val now = clock()
            val target = when (slot.published) {
                // CLOSED peers are still pinged, but less often than the
                // regular heartbeat.
                PeerLiveness.CLOSED -> heartbeatIntervalMs * RECOVERY_PING_MULTIPLIER
                else -> heartbeatIntervalMs
            }
            // lastSentMs starts at 0, so the first ping goes out on the first pass. A re-watch
            // resets it the same way.
            if (now - slot.lastSentMs < target) {
                delay(tickMs)
                continue
            }
            val msg = pingBuilder(peer, now)
            slot.lastSentMs = now
            signaling.send(msg)
        }
    }

    private suspend fun runVerdictLoop(peer: PeerRef, slot: WatchSlot) {
        while (scope.isActive && isStillWatched(peer, slot)) {
            delay(tickMs)
            // With the defaults, 7000 ms of silence gives SUSPECT, and 9000 ms or more gives
            // CLOSED.
            val sinceLast = clock() - slot.lastInboundMs
            val next = when {
                sinceLast >= timeoutMs -> PeerLiveness.CLOSED
                sinceLast >= suspectMs -> PeerLiveness.SUSPECT
                else -> PeerLiveness.ALIVE
            }
            // published mirrors state as a plain field, so the heartbeat loop can read the current
            // verdict on each pass.
            synchronized(slot) {
                if (!isStillWatched(peer, slot)) return
                if (next != slot.published) {
                    slot.published = next
                    slot.state.value = next
                }
            }
        }
    }

    /**
     * Identity, not key presence: after unwatch and a re-watch, the old loops see a different slot
     * and exit, leaving only the new pair running.
     */
    private fun isStillWatched(peer: PeerRef, slot: WatchSlot): Boolean =
        slots[peer.value] === slot

    companion object {
        const val DEFAULT_TICK_MS: Long = 250L
        const val RECOVERY_PING_MULTIPLIER: Int = 4
    }
}
