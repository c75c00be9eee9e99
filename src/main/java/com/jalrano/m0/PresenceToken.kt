/*
 * Wraps a string token; random() builds one from a random UUID.
 */
package com.jalrano.m0

import java.util.UUID

@JvmInline
value class PresenceToken(val value: String) {
    companion object {
        fun random(): PresenceToken = PresenceToken(UUID.randomUUID().toString())
    }
}
