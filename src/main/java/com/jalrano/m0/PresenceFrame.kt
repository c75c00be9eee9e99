/*
 * One presence announcement: session, version, covered grids and a sequence number.
 */
package com.jalrano.m0

data class PresenceFrame(
    val sessionId: String,
    val version: String,
    val grids: List<GridId>,
    val seq: Long,
)
