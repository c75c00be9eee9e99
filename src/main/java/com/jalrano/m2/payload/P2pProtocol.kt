package com.jalrano.m2.payload

/**
 * Wire-level constants for the typed P2P messaging protocol.
 */
object P2pProtocol {

    /** On-the-wire envelope version. */
    const val VERSION: Int = 1

    /**
     * Upper bound for the UTF-8 JSON payload carried in a single P2P envelope.
     */
    const val MAX_JSON_BYTES: Int = 1100

    /** Maximum number of top-level fields allowed in a payload object. */
    const val MAX_PAYLOAD_FIELDS: Int = 32
}
