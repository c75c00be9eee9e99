package com.jalrano.m1.signal

/** Outcome of verifying a peer's key. */
sealed interface KeyVerification {
    /**
     * Only the non-passing outcomes carry a detail string.
     */
    data object Passed : KeyVerification
    data class Rejected(val detail: String) : KeyVerification
    data class Failed(val detail: String) : KeyVerification
}
