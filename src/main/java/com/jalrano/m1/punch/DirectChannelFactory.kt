package com.jalrano.m1.punch

import com.jalrano.m1.contract.PeerRef

/**
 * Wraps an open socket handle as a channel to the peer.
 */
interface DirectChannelFactory {
    /**
     * Receives the chosen path's local and remote candidates along with the socket handle.
     */
    fun create(
        handle: UdpSocketHandle,
        peer: PeerRef,
        local: Candidate,
        remote: Candidate,
    ): DirectChannel
}
