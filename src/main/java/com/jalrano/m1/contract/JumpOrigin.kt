package com.jalrano.m1.contract

/**
 * Provenance of a jump request — distinguishes a locally initiated jump from a
 * peer request that was confirmed.
 */
enum class JumpOrigin {
    LOCAL_INITIATED,
    /**
     * There is no value for an unconfirmed peer request.
     */
    PEER_REQUESTED_CONFIRMED,
}
