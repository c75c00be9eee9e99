package com.jalrano.m1.signal

/** A frame on the signaling socket; [SignalCodec] gives its text form. */
sealed interface WireFrame {
    val sentAtMs: Long
}
