package com.jalrano.m1.contract

/**
 * Result of a jump.
 *
 * @property target         The target of the jump.
 * @property outcome        Disposition of the jump.
 * @property returnedData   Key/value pairs returned by the target.
 * @property completedAtMs  Millisecond timestamp of completion.
 */
data class JumpResult(
    val target: JumpTarget,
    val outcome: JumpOutcome,
    val returnedData: Map<String, String> = emptyMap(),
    val completedAtMs: Long,
)
