package com.jalrano.m1.punch

import com.jalrano.m1.contract.CandidateType

/**
 * A transport address a peer might be reachable at for direct data.
 */
data class Candidate(
    val type: CandidateType,
    val address: String,
    val port: Int,
    val priority: Int,
) {
    /** Identity of this candidate's endpoint: type, address and port. */
    fun key(): String = "$type@$address:$port"
}
