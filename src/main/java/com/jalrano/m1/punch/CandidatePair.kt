package com.jalrano.m1.punch

/** A plausible path: my candidate paired with the peer's candidate. */
data class CandidatePair(val local: Candidate, val remote: Candidate) {
    /**
     * Priority is not part of the key, so only the two endpoints decide pair identity.
     */
    fun key(): String = "${local.key()}→${remote.key()}"
}
