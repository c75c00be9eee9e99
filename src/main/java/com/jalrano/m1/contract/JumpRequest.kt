package com.jalrano.m1.contract

/**
 * A request to hand off execution to another app.
 *
 * @property target  Logical destination.
 * @property extras  String key/value pairs forwarded to the target.
 * @property origin  Where the request originated.
 */
data class JumpRequest(
    val target: JumpTarget,
    val extras: Map<String, String>,
    val origin: JumpOrigin,
)
