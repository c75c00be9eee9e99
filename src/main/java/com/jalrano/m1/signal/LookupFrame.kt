package com.jalrano.m1.signal

import com.jalrano.m1.contract.PeerRef

/** Looks up a peer by its PeerRef. */
data class LookupFrame(val target: PeerRef, override val sentAtMs: Long) : WireFrame
