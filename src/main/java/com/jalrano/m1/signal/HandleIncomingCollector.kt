/*
 * Forwards each string collected from a flow into the channel's handleIncoming.
 */
package com.jalrano.m1.signal

import kotlinx.coroutines.flow.FlowCollector

class HandleIncomingCollector(private val channel: WssSignalingChannel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        channel.handleIncoming(value)
    }
}
