package com.jalrano.m1.signal

import kotlinx.coroutines.flow.Flow

/** The text socket under [WssSignalingChannel]; [OkHttpWssTransport] is the WSS one. */
interface SignalingTransport {
    /** Opens [url] with [headers] and waits for the handshake. */
    suspend fun open(url: String, headers: Map<String, String>): Result<Unit>

    suspend fun send(text: String): Result<Unit>

    /** Text messages of the current connection; the flow ends when it closes. */
    fun incoming(): Flow<String>

    suspend fun close()
}
