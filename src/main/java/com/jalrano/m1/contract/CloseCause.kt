/*
 * Root causes for a channel close, from NAT traversal and network failures to peer, discovery and
 * user-initiated closes.
 */
package com.jalrano.m1.contract

/** 通道关闭根因枚举。UNKNOWN 为兜底。 */
enum class CloseCause {
    HOLE_PUNCH_FAILED,
    RELAY_FORBIDDEN,
    NAT_INCOMPATIBLE,
    NETWORK_BLOCKED,
    STUN_UNREACHABLE,
    /** 信令通道失联。 */
    SIGNALING_LOST,
    /** 对端不响应。 */
    PEER_UNRESPONSIVE,
    /** 近场发现链路损坏。 */
    LOCAL_DISCOVERY_BROKEN,
    USER_CLOSED,
    UNKNOWN,
}
