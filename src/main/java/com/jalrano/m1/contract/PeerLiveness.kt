/*
 * Liveness verdict for a peer, as published per peer by PeerLivenessMonitor.liveness.
 */
package com.jalrano.m1.contract

enum class PeerLiveness { ALIVE, SUSPECT, CLOSED }
