package com.jalrano.m1.punch

/**
 * Wraps an open socket handle as a channel to the peer.
 */
interface DirectChannelFactory {
    /**
     * Receives the chosen path's local and remote candidates along with the socket handle.
     */
    fun create(
        handle: UdpSocketHandle,
        peer: String,
        local: Candidate,
        remote: Candidate,
    ): DirectChannel
}
