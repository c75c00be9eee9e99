/*
 * Single-method contract that publishes the current channel indicator as an observable StateFlow.
 */
package com.jalrano.m1.contract

import kotlinx.coroutines.flow.StateFlow

/** 频道状态指示流。 */
interface ChannelIndicatorProvider {
    fun indicator(): StateFlow<ChannelIndicator>
}
