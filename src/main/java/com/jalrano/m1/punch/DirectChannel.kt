package com.jalrano.m1.punch

import com.jalrano.m1.contract.PeerRef
import kotlinx.coroutines.flow.Flow

/**
 * A direct channel to a peer.
 */
interface DirectChannel {
    val peer: PeerRef

    /** Inbound payloads from the peer. */
    fun incoming(): Flow<ByteArray>

    /**
     * Sends one payload to the peer; the Result reports success or failure.
     */
    suspend fun send(payload: ByteArray): Result<Unit>

    suspend fun close()
}
