/*
 * One query's outcome: reply with optional address, timeout, or failure with reason.
 */
package com.jalrano.m1.probe

sealed interface StunQueryResult {
    data class Success(val mapped: StunMappedAddress?) : StunQueryResult
    data object Timeout : StunQueryResult
    data class Failure(val reason: String) : StunQueryResult
}
