/*
 * Wraps a DirectChannel so one coroutine collects its incoming frames once and re-emits them on a
 * hot SharedFlow, letting several collectors each receive every frame. send and peer pass straight
 * through, and close stops that pump before closing the inner channel.
 */
package com.jalrano

import android.util.Log
import com.jalrano.m1.punch.DirectChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * DirectChannel 的分发器：在给定 scope 中只收集一次底层 incoming()，把每帧原始字节转发进
 * 热的 [fanout] SharedFlow，使多个收集者各自收到每一帧。send/peer/close 透传给底层通道。
 */
internal class FanoutDirectChannel(
    private val inner: DirectChannel,
    scope: CoroutineScope,
) : DirectChannel {

    /** 原始字节分发流（热）：每个独立收集者收到当前每一帧。DROP_OLDEST 防满载阻塞。 */
    val fanout: MutableSharedFlow<ByteArray> = MutableSharedFlow(
        replay = 0, extraBufferCapacity = 128, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** 独占底层 incoming() 一次，把每帧转进 [fanout]。通道关闭时 collect 结束、pump 自行完结。 */
    private val pump: Job = scope.launch {
        // emit never suspends because a full 128-frame buffer drops its oldest frame; with replay
        // 0, late collectors miss earlier frames.
        inner.incoming().collect { fanout.emit(it) }
        Log.w(TAG, "底层 incoming 流已结束（通道关闭）")
    }

    override val peer get() = inner.peer

    override suspend fun send(payload: ByteArray): Result<Unit> = inner.send(payload)

    /** 热流：每个收集者独立订阅 fanout，互不抢帧。 */
    override fun incoming(): Flow<ByteArray> = fanout.asSharedFlow()

    override suspend fun close() {
        // The pump is cancelled before the inner channel is closed.
        pump.cancel()
        inner.close()
    }

    companion object {
        private const val TAG = "VAID-M3-FANOUT"
    }
}
