package com.jalrano.m1.signal

/** A frame reporting an error code and its detail. */
data class ErrorFrame(
    val code: WireErrorCode,
    val detail: String,
    override val sentAtMs: Long,
) : WireFrame
