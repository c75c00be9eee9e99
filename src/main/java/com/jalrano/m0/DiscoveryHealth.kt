package com.jalrano.m0

/**
 * 发现链路健康快照。
 *
 * @param state 当前状态。
 * @param joinedCells 正在广播 + 监听的格子数量。
 * @param livePeers 当前活跃 peer 数。
 * @param faults 全部当前活跃故障（按 [DiscoveryFault.code] 去重，最新一条胜出）。
 */
data class DiscoveryHealth(
    val state: DiscoveryState,
    val joinedCells: Int,
    val livePeers: Int,
    val faults: List<DiscoveryFault>,
)
