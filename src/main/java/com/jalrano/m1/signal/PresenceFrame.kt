package com.jalrano.m1.signal

import com.jalrano.m1.contract.PeerRef

/**
 * Peer liveness: whether [target] is online.
 */
public data class PresenceFrame(
    val target: PeerRef,
    val online: Boolean,
    override val sentAtMs: Long,
) : WireFrame
