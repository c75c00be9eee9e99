package com.jalrano.m1.contract

/**
 * 信令连接状态。
 */
enum class SignalingConnectionState {
    /** 未连接。 */
    DISCONNECTED,

    /** 正在建立连接。 */
    CONNECTING,

    /** 已连接。 */
    CONNECTED,

    /** 注册被拒。 */
    AUTH_REJECTED,

    /** 连接丢失。 */
    LOST,
}
