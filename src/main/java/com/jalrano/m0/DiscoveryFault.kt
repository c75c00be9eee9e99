package com.jalrano.m0

/** Discovery operational fault. */
data class DiscoveryFault(
    val code: DiscoveryFaultCode,
    val message: String,
    val atMs: Long,
    val fatal: Boolean,
)
