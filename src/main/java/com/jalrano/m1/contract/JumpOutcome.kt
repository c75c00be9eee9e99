package com.jalrano.m1.contract

/** Disposition of a completed jump. */
enum class JumpOutcome {
    SUCCESS,

    /**
     * Three non-success cases; cancellation stays distinct from unavailability and failure.
     */
    CANCELLED,

    TARGET_UNAVAILABLE,

    FAILED,
}
