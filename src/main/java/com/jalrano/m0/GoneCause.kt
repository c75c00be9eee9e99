package com.jalrano.m0

/** peer 离场原因。 */
enum class GoneCause {
    /** 过期。 */
    EXPIRED,

    /** 频道关闭。 */
    CHANNEL_CLOSED,
}
