/*
 * Holds the address parsed from a reply; null when none was usable.
 */
package com.jalrano.m1.probe

data class StunResponse(
    val mapped: StunMappedAddress?,
)
