package com.jalrano.m1.contract

/**
 * 信令消息类型。
 */
enum class SignalingType {
    /** SDP offer（发起端） */
    OFFER,

    /** SDP answer */
    ANSWER,

    /** ICE candidate */
    CANDIDATE,

    /** 保活心跳 */
    HEARTBEAT,

    /** 优雅关闭 */
    CLOSING,

    /** 强关 */
    BYE,

    /**
     * Reordering entries changes ordinal; renaming changes name().
     */
    APP_JUMP_SCHEME,

    /** 中继通道的消息。 */
    APP_RELAY,

    /** 打洞重试。 */
    PUNCH_RETRY,

    /** 配对请求。 */
    PAIR_REQUEST,
}
