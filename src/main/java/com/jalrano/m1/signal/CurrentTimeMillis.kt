package com.jalrano.m1.signal

/** Clock source returning the current wall-clock time in milliseconds. */
object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, so values can jump if the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
