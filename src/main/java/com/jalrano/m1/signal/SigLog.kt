package com.jalrano.m1.signal

import android.util.Log
import com.jalrano.m1.contract.PeerRef

/** Signaling / M1 diagnostic log tag. */
private const val SIG_TAG = "VAID-SIGNAL"

/** One signaling/M1 diagnostic log line (never message bodies or key bytes). */
fun sigLog(msg: String) {
    Log.i(SIG_TAG, msg)
}

/** A PeerRef shortened for logs (its first 8 hex characters). */
fun short(ref: PeerRef): String = ref.value.take(8)

/** Extension form of [short]; its own JVM name keeps it apart from the function above. */
@JvmName("shortOf")
fun PeerRef.short(): String = short(this)
