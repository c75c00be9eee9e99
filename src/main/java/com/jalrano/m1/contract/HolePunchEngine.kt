package com.jalrano.m1.contract

/**
 * [HolePunchEngine] — coordinator for NAT traversal (hole punching).
 */
interface HolePunchEngine {

    /**
     * Attempt to establish a [DirectLink] with [peer] through hole punching.
     *
     * @param sessionId Session identifier shared by both peers.
     * @param peer      Destination peer to punch through to.
     * @param signaling Signaling channel for coordinator exchanges.
     * @return          The [PunchOutcome] of the attempt.
     */
    suspend fun punch(
        sessionId: SessionId,
        peer: PeerRef,
        signaling: M1SignalingChannel
    ): PunchOutcome

    /**
     * Close an established [DirectLink].
     *
     * @param link The [DirectLink] to close.
     */
    suspend fun close(link: DirectLink)
}
