/*
 * Pairs this node's own presence token with the channel it is bound to.
 */
package com.jalrano.m0

data class TransportBinding(
    val selfToken: PresenceToken,
    val channel: ChannelId,
)
