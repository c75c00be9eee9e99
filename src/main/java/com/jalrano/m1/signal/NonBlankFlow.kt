package com.jalrano.m1.signal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Passes on only the non-blank strings of [source]. */
class NonBlankFlow(private val source: Flow<String>) : Flow<String> {
    /**
     * Every collect call collects the source anew; nothing is cached or shared.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(NonBlankCollector(collector))
    }
}
