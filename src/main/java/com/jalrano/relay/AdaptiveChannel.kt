package com.jalrano.relay

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.punch.DirectChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.merge

/**
 * Sender-side transport decision layer.
 *
 * Wraps optional DIRECT + RELAY channels and implements [DirectChannel], so callers of `send()`
 * can't tell direct from relayed: [send] reads [isDirectFresh] and routes through whichever
 * transport is fresh. When direct is fresh it is tried first and falls over to relay on failure;
 * when no relay channel is attached but direct exists it sends over the direct channel anyway.
 *
 * [mode] is plain state: FRESH = DIRECT; STALE = RELAY ?: (DIRECT ?: NONE). This layer only
 * chooses; the attached channels are owned and opened by the caller.
 *
 * [attachDirect] takes a `lastInboundAtMs` signal; the [isDirectFresh] gate combines
 * invalidation with how recently the direct channel last received data.
 */
class AdaptiveChannel(
    override val peer: PeerRef,
    private val freshWindowMs: Long = DIRECT_FRESH_WINDOW_MS,
    private val clock: () -> Long = System::currentTimeMillis,
) : DirectChannel {

    enum class Mode { NONE, RELAY, DIRECT }

    private class DirectSlot(
        val channel: DirectChannel,
        val lastInboundAtMs: () -> Long,
    )

    @Volatile private var directInvalidated: Boolean = false

    private val direct = MutableStateFlow<DirectSlot?>(null)
    private val relay = MutableStateFlow<DirectChannel?>(null)

    private val _mode = MutableStateFlow(Mode.NONE)
    val mode: StateFlow<Mode> = _mode.asStateFlow()

    /** Attach the direct channel. Re-enables a previously-invalidated direct and
     *  recomputes the mode. Returns the previously-attached direct channel, so the caller can close it. */
    fun attachDirect(channel: DirectChannel, lastInboundAtMs: () -> Long): DirectChannel? {
        // Returned, not closed here; closing it is left to the caller.
        val old = direct.value?.channel
        direct.value = DirectSlot(channel, lastInboundAtMs)
        // Cleared after the new slot is stored, so the refresh below judges the new channel.
        directInvalidated = false
        refreshMode()
        return old
    }

    /** Route through [channel] while direct is stale, and recompute the mode. */
    fun attachRelay(channel: DirectChannel) {
        relay.value = channel
        refreshMode()
    }

    /** The currently-attached direct channel, for the caller's teardown sequencing. */
    fun directChannel(): DirectChannel? = direct.value?.channel

    /** Mark direct dead and fall back (leaves [peer] and relay attachment intact). */
    fun invalidateDirect() {
        directInvalidated = true
        refreshMode()
    }

    /** True while a direct channel is attached, not invalidated, and received data within [freshWindowMs]. */
    fun isDirectFresh(): Boolean {
        if (directInvalidated) return false
        val slot = direct.value ?: return false
        // Inclusive bound: with a 60_000 window and last inbound at 50_000, direct is fresh at
        // clock 110_000 and stale at 110_001.
        return clock() - slot.lastInboundAtMs() <= freshWindowMs
    }

    /** Recompute and publish [mode] from `(direct, relay, invalidated)`. */
    fun refreshMode() {
        _mode.value = when {
            isDirectFresh() -> Mode.DIRECT
            relay.value != null -> Mode.RELAY
            // A stale direct with no relay still reports DIRECT, matching the last-resort direct
            // send in step 3.
            direct.value != null -> Mode.DIRECT
            else -> Mode.NONE
        }
    }

    override suspend fun send(payload: ByteArray): Result<Unit> {
        // Freshness decays with time alone, so mode is republished on each send; otherwise it
        // would keep showing DIRECT after the window lapses.
        refreshMode()
        val d = direct.value?.channel
        val r = relay.value
        // 1. Direct fresh: try it; if it fails and a relay channel is attached, fall over to relay.
        // No relay attached → the direct failure is the result.
        if (d != null && isDirectFresh()) {
            val viaDirect = d.send(payload)
            // A direct failure only becomes the result when there is no relay to retry on.
            if (viaDirect.isSuccess || r == null) return viaDirect
        }
        // 2. Relay if attached.
        if (r != null) return r.send(payload)
        // 3. No relay: fall back to direct even if stale or invalidated.
        if (d != null) return d.send(payload)
        // 4. Nothing attached → NoRouteException as a failed result.
        return Result.failure(NoRouteException())
    }

    /**
     * flatMapLatest drops the old channel's stream when a new one is attached; the StateFlow
     * sources never complete, so this flow stays open through re-attachment and close.
     */
    override fun incoming(): Flow<ByteArray> =
        merge(
            direct.flatMapLatest { it?.channel?.incoming() ?: emptyFlow() },
            relay.flatMapLatest { it?.incoming() ?: emptyFlow() },
        )

    override suspend fun close() {
        direct.value?.channel?.close()
        // Nulling the slots switches incoming() to empty flows.
        direct.value = null
        relay.value?.close()
        relay.value = null
        _mode.value = Mode.NONE
    }

    companion object {
        /** Max DIRECT silence before the active send path treats the session as STALE. */
        const val DIRECT_FRESH_WINDOW_MS = 60_000L
    }
}
