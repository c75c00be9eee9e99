/*
 * Drops blank strings, whether empty or whitespace-only, and passes every other string downstream
 * unchanged.
 */
package com.jalrano.m1.signal

import kotlinx.coroutines.flow.FlowCollector

class NonBlankCollector(private val downstream: FlowCollector<String>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value.isBlank()) return
        downstream.emit(value)
    }
}
