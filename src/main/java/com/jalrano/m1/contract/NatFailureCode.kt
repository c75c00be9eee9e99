/*
 * Categories for a failed NAT probe, carried in NatProbeResult.failure.
 */
package com.jalrano.m1.contract

enum class NatFailureCode {
    NAT_SYMMETRIC,
    FIREWALL_BLOCKED,
    UDP_BLOCKED,
    STUN_UNREACHABLE,
    NO_NETWORK,
    UNKNOWN,
}
