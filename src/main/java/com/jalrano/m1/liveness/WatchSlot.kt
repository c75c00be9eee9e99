package com.jalrano.m1.liveness

import com.jalrano.m1.contract.PeerLiveness
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Per-peer mutable record. Held in the monitor's `ConcurrentHashMap` so the
 * heartbeat loop and the verdict loop each carry only a reference.
 */
internal class WatchSlot(initialState: PeerLiveness) {
    val state = MutableStateFlow(initialState)
    /**
     * These fields are written by watch and noteInbound callers while both loops read them, so
     * each is volatile.
     */
    @Volatile var lastInboundMs: Long = 0L
    @Volatile var lastSentMs: Long = 0L
    @Volatile var published: PeerLiveness = initialState
}
