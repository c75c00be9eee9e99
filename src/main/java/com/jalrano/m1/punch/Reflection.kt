package com.jalrano.m1.punch

import com.jalrano.m1.probe.StunMappedAddress

/** A STUN-mapped address and the server that reported it. */
data class Reflection(val mapped: StunMappedAddress, val stunServer: String)
