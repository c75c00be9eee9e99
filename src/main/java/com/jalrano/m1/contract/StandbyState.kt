/*
 * Enumerates four power states: active, standby, deep sleep and waking up.
 */
package com.jalrano.m1.contract

/**
 * 待机状态机
 */
enum class StandbyState {
    ACTIVE,
    STANDBY,
    DEEP_SLEEP,
    WAKE_UP,
}
