/*
 * Keeps one transport binding for the current grid: joinAt derives the center grid and its
 * neighborhood, joins on the first call and afterwards only sends updated presence frames, and
 * leave closes the binding and clears state. Calls run one at a time under a mutex, and each
 * change is reported to onGridsChanged.
 */
package com.jalrano.m0

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 频道接入控制面 —— 经 [LocalTransport] 接入 GridId 对应通道
 */
class ChannelJoiner(
    private val transport: LocalTransport,
    private val deriver: GeohashDeriver,
    private val config: M0Config = M0Config.DEFAULT,
    private val onGridsChanged: (Set<GridId>) -> Unit = {},
) {
    private val mutex = Mutex()
    private val sessionId = PresenceToken.random()
    private val seq = AtomicLong(0)
    private var binding: TransportBinding? = null

    @Volatile var centerGrid: GridId? = null
        private set

    @Volatile var channel: ChannelId? = null
        private set

    @Volatile var localGrids: Set<GridId> = emptySet()
        private set

    suspend fun joinAt(point: GeoPoint) = mutex.withLock {
        val center = deriver.deriveGridId(point)
        val neighborhood = deriver.deriveNeighborhood(center).toSet()
        val targetChannel = deriver.toChannelId(center)
        val current = binding

        // 已接入且中心网格未变：无需更新
        if (current != null && centerGrid == center) return@withLock

        // If transport.join throws, binding, channel and grids keep their old values.
        if (current == null) {
            binding = transport.join(targetChannel, frame(neighborhood))
            channel = targetChannel
        } else {
            transport.update(current, frame(neighborhood))
        }

        centerGrid = center
        localGrids = neighborhood
        // The callback runs while the mutex is held, so calling joinAt or leave from it would
        // suspend forever.
        onGridsChanged(neighborhood)
    }

    suspend fun leave() = mutex.withLock {
        val current = binding ?: return@withLock
        transport.leave(current)
        binding = null
        channel = null
        centerGrid = null
        localGrids = emptySet()
        onGridsChanged(emptySet())
    }

    val joinedCount: Int
        get() = if (binding != null) 1 else 0

    // Grids are sorted so the same set always gives the same frame order, and seq rises by one for
    // every frame built.
    private fun frame(grids: Set<GridId>): PresenceFrame = PresenceFrame(
        sessionId = sessionId.value,
        version = config.protocolNamespace,
        grids = grids.sortedBy { it.value },
        seq = seq.incrementAndGet(),
    )
}
