package com.jalrano.m2.intent

/** 单向 / 双向。 */
enum class IntentDirection {
    /**
     * intentDirectionOf maps every P2P message type onto one of these values.
     */
    OUTBOUND_BROADCAST, // 向邻居广播
    OUTBOUND_QUERY,     // 向邻居询问
    INBOUND_ONLY,       // 仅接收（如卖家回复）
    BIDIRECTIONAL,      // 双向
}
