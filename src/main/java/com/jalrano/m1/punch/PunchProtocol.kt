package com.jalrano.m1.punch

import kotlin.text.Charsets

/** Constants of the hole-punch probe exchange. */
object PunchProtocol {
    /** Connectivity probe payload. */
    val PROBE: ByteArray = "VAID-PUNCH-PROBE".toByteArray(Charsets.US_ASCII)

    /** Reply payload to a probe. */
    val REPLY: ByteArray = "VAID-PUNCH-REPLY".toByteArray(Charsets.US_ASCII)

    /**
     * Three probes sent 500 ms apart span 1,000 ms from the first send to the last.
     */
    const val PROBE_ATTEMPTS = 3
    const val PROBE_INTERVAL_MS = 500L

    /** Timeout for the candidate exchange. */
    const val CANDIDATE_EXCHANGE_TIMEOUT_MS = 8_000L
}
