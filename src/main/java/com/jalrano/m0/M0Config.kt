package com.jalrano.m0

/**
 * M0 配置 —— 所有可调项集中在此处。
 * 默认值取自 [M0Params]。
 */
data class M0Config(
    /** geohash 精度 —— 越高，格子越小。 */
    val precision: Int = M0Params.PRECISION,
    /** 邻域大小（3×3 = 9）。 */
    val neighborhoodSize: Int = M0Params.NEIGHBORHOOD_SIZE,
    /** 静态协议频道的命名空间字符串。 */
    val protocolNamespace: String = M0Params.PROTOCOL_NAMESPACE,
    /** 服务发现所用的 service type。 */
    val serviceType: String = M0Params.SERVICE_TYPE,
    /** peer 过期间隔，ms。 */
    val peerTimeoutMs: Long = M0Params.PEER_TIMEOUT_MS,
    /** 发现刷新轮询间隔，ms。 */
    val discoveryRefreshMs: Long = M0Params.DISCOVERY_REFRESH_MS,
) {
    /**
     * channelOf reads only protocolNamespace, so configs with different precision or timeouts
     * still share one channel.
     */
    companion object {
        /** 默认配置。 */
        val DEFAULT = M0Config()

        /** [config]（或默认配置）的频道 = 协议命名空间频道 id。 */
        fun channelOf(config: M0Config = DEFAULT): ChannelId = ChannelId(config.protocolNamespace)
    }
}
