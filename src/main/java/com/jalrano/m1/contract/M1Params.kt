package com.jalrano.m1.contract

/**
 * Shared constants: timeouts and intervals in milliseconds, the retry limit, NAT probe limits, a
 * byte cap for compliance hints and the default STUN host list.
 */
object M1Params {
    const val PROTOCOL_NAMESPACE = "vaid-m1-v1"

    const val SIGNALING_CONNECT_TIMEOUT_MS = 10_000L
    const val ICE_GATHERING_TIMEOUT_MS = 8_000L
    const val PUNCH_TIMEOUT_MS = 15_000L

    const val HEARTBEAT_INTERVAL_MS = 3_000L
    const val HEARTBEAT_TIMEOUT_MS = 9_000L
    /**
     * This sits between the interval and the timeout: 6,000 ms is two 3,000 ms heartbeat
     * intervals, and 9,000 ms is three.
     */
    const val HEARTBEAT_SUSPECT_MS = 6_000L

    const val RETRY_INTERVAL_MS = 5_000L
    const val MAX_AUTO_RETRY = 5

    const val NAT_PROBE_DNS_TIMEOUT_MS = 1_000L
    const val NAT_PROBE_PER_REQUEST_TIMEOUT_MS = 1_000L
    const val NAT_PROBE_ATTEMPTS_PER_SERVER = 2
    const val NAT_PROBE_TOTAL_TIMEOUT_MS = 3_000L

    const val MAX_COMPLIANCE_HINT_BYTES = 256

    // 公网 STUN 列表（仅发现型 STUN，不含 TURN）
    val DEFAULT_STUN_SERVERS: List<String> = listOf(
        "stun.miwifi.com:3478",
        "stun.chat.bilibili.com:3478",
        "stun.cloudflare.com:3478",
    )
}
