package com.jalrano.m0

/**
 * 发现链路健康状态。
 *
 * - [WORKING]：无故障，且本机在广播 + 监听至少一个格子。
 * - [DEGRADED]：存在非致命故障，或当前未加入任何格子。
 * - [BROKEN]：存在致命故障。
 */
enum class DiscoveryState {
    /**
     * WORKING also needs a nonzero joined-cell count, not just zero faults.
     */
    WORKING,
    DEGRADED,
    BROKEN,
}
