package com.jalrano.m1.signal

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the hello acknowledgement frame has been received. */
object AwaitHelloAck {
    /**
     * Waits with no timeout; a failed or cancelled deferred throws here.
     */
    suspend operator fun invoke(ack: CompletableDeferred<HelloAckFrame>): HelloAckFrame {
        return ack.await()
    }
}
