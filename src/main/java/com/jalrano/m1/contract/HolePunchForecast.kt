package com.jalrano.m1.contract

/**
 * Forecast of whether a hole punch is expected to succeed.
 */
enum class HolePunchForecast {
    LIKELY,

    UNCERTAIN,

    UNLIKELY,

    /**
     * Declared from most to least hopeful; reordering changes ordinal comparisons.
     */
    IMPOSSIBLE,
}
