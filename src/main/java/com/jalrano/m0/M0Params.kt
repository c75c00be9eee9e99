package com.jalrano.m0

/**
 * 锁定协议参数 —— 不依赖 Android 的常量集。
 *
 * - [ADVERTISED_PORT] = 57999：广播的端口。
 * - [SERVICE_TYPE] = "_vaid._udp"：服务发现的 service type。
 * - [PROTOCOL_NAMESPACE] = "vaid-m0-v1"：静态邻域频道的命名空间。
 * - [PEER_TIMEOUT_MS] = 15_000：peer 过期间隔。
 * - [DISCOVERY_REFRESH_MS] = 5_000：发现刷新轮询间隔。
 */
object M0Params {
    /** 锁定 —— 必须为 57999。 */
    const val ADVERTISED_PORT = 57999

    /** 锁定 —— 必须为 "_vaid._udp"。 */
    const val SERVICE_TYPE = "_vaid._udp"

    /** 锁定 —— 必须为 "vaid-m0-v1"。 */
    const val PROTOCOL_NAMESPACE = "vaid-m0-v1"

    /**
     * 锁定 —— 必须为 9。固定 3×3 邻域（自身 + 8）。
     */
    const val NEIGHBORHOOD_SIZE = 9

    /**
     * 锁定 —— 必须为 7。描述 GeohashDeriver 的格子精度。
     */
    const val PRECISION = 7

    /** 锁定 —— peer 过期间隔，ms。 */
    const val PEER_TIMEOUT_MS = 15_000L

    /** 锁定 —— 发现刷新轮询间隔，ms。 */
    const val DISCOVERY_REFRESH_MS = 5_000L
}
