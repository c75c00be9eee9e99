package com.jalrano.relay

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 公共转发（媒体）发件箱：累积待发帧，按序冲刷。
 *
 * 线程安全：所有状态经 [Mutex] 串行化（suspend 上下文，用协程互斥）。
 *
 * @param T 已就绪、可直接下发的一帧的类型。
 */
class MediaOutbox<T> {
    private val lock = Mutex()
    private val queue = ArrayDeque<T>()

    /** 入队一帧待发数据。 */
    suspend fun enqueue(item: T) = lock.withLock { queue.addLast(item) }

    /** 当前积压帧数。 */
    suspend fun size(): Int = lock.withLock { queue.size }

    /**
     * 触发重传。按序取队首、交给 [send]；**[send] 返回 true 才出队，返回 false 停下并保留余下全部**。
     *
     * @return 本轮成功下发的帧数。
     */
    suspend fun flush(send: suspend (T) -> Boolean): Int = lock.withLock {
        var sent = 0
        while (queue.isNotEmpty()) {
            // Peek only, so a throwing send leaves the head queued.
            val head = queue.first()
            // send runs while the lock is held, so it must not call enqueue, size or flush on this
            // outbox, because Mutex is not reentrant.
            if (send(head)) { queue.removeFirst(); sent++ } else break
        }
        sent
    }
}
