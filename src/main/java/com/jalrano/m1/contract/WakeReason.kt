/*
 * Enumerates six wake-up causes, from user interaction to timers and system events.
 */
package com.jalrano.m1.contract

/**
 * 唤醒原因
 */
enum class WakeReason {
    USER_INTERACTION,
    INCOMING_SIGNAL,
    NETWORK_CHANGE,
    TIMER,
    SYSTEM_EVENT,
    UNKNOWN,
}
