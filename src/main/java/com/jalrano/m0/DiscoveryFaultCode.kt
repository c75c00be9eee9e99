/*
 * Enumerates the discovery fault kinds carried in DiscoveryFault's code.
 */
package com.jalrano.m0

enum class DiscoveryFaultCode {
    DISCOVERY_PERMISSION_DENIED,
    TRANSPORT_UNAVAILABLE,
    TRANSPORT_BIND_FAILED,
    SELF_LOOP_PROBE_FAILED,
    GRID_JOIN_FAILED,
    GRID_LEAVE_FAILED,
}
