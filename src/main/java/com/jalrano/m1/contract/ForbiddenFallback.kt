/*
 * Fallback paths that are forbidden, such as relays, forwarding, polling and persistent queues.
 */
package com.jalrano.m1.contract

/** 禁止使用的兜底路径。 */
enum class ForbiddenFallback {
    TURN_RELAY,
    THIRD_PARTY_FORWARD,
    SERVER_RELAY,
    HTTP_POLLING,
    PERSISTENT_QUEUE,
}
