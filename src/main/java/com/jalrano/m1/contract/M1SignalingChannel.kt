/*
 * Exposes connection state as a StateFlow and received messages as a Flow, while connect and send
 * return a Result.
 */
package com.jalrano.m1.contract

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * M1 信令通道。
 */
interface M1SignalingChannel {
    fun connectionState(): StateFlow<SignalingConnectionState>

    /** 收到的对端信令消息。 */
    fun incoming(): Flow<SignalingMessage>

    suspend fun connect(): Result<Unit>

    suspend fun send(message: SignalingMessage): Result<Unit>

    suspend fun close()
}
