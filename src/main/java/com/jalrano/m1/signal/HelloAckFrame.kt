package com.jalrano.m1.signal

/** Server acknowledgement of a hello, carrying the server's time. */
data class HelloAckFrame(
    val serverTimeMs: Long,
    override val sentAtMs: Long,
) : WireFrame
