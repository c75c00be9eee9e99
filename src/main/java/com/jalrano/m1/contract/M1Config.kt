package com.jalrano.m1.contract

data class M1Config(
    val stunServers: List<String> = emptyList(),
    val signalingEndpoint: String = "",
    val signalingConnectTimeoutMs: Long = M1Params.SIGNALING_CONNECT_TIMEOUT_MS,
    val iceGatheringTimeoutMs: Long = M1Params.ICE_GATHERING_TIMEOUT_MS,
    val punchTimeoutMs: Long = M1Params.PUNCH_TIMEOUT_MS,
    val heartbeatIntervalMs: Long = M1Params.HEARTBEAT_INTERVAL_MS,
    val heartbeatTimeoutMs: Long = M1Params.HEARTBEAT_TIMEOUT_MS,
    val retryIntervalMs: Long = M1Params.RETRY_INTERVAL_MS,
    val maxAutoRetry: Int = M1Params.MAX_AUTO_RETRY,
) {
    fun validate() {
        // require throws IllegalArgumentException here, while check below throws
        // IllegalStateException, so the two failures surface as different exception types.
        require(signalingEndpoint.startsWith("wss://")) {
            "信令端点必须使用 WSS（加密 WebSocket）。当前：$signalingEndpoint"
        }
        // Only the turn: and turns: prefixes are matched, and just the first such entry is
        // reported.
        val turnLeak = stunServers.firstOrNull { it.startsWith("turn:") || it.startsWith("turns:") }
        check(turnLeak == null) {
            "配置中不允许出现 TURN 服务器（$turnLeak）。vaid 打洞失败即停业，绝不降级中继。"
        }
    }
}
