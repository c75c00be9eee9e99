package com.jalrano.m1.signal

/** The signaling server's error codes, carried by [ErrorFrame]. */
enum class WireErrorCode {
    /** Hello signature or identity refused: the connection ends for good. */
    AUTH_REJECTED,

    /** A frame the server could not decode or did not expect. */
    MALFORMED_FRAME,

    /** The addressed peer has no socket on the server. */
    PEER_UNREACHABLE;

    /** A terminal code ends the connection for good ([SignalingConnectionState.AUTH_REJECTED]). */
    fun isTerminal(): Boolean = this == AUTH_REJECTED
}
