/*
 * Checks whether a jump target is available and suspends while launching a jump request.
 */
package com.jalrano.m1.contract

interface AppJumpLauncher {
    fun isAvailable(target: JumpTarget): Boolean
    suspend fun launch(request: JumpRequest): JumpResult
}
