/*
 * Maps each P2P message type to the direction its intent flows. Because the when has no else
 * branch, a new P2pMessageType value will not compile until it is mapped here.
 */
@file:JvmName("IntentParserKt")

package com.jalrano.m2.intent

import com.jalrano.m2.payload.P2pMessageType

/** 各 P2P 类型的单向/双向。 */
fun intentDirectionOf(type: P2pMessageType): IntentDirection = when (type) {
    P2pMessageType.PRODUCT_BCAST -> IntentDirection.OUTBOUND_BROADCAST
    P2pMessageType.PRODUCT_QUERY -> IntentDirection.OUTBOUND_QUERY
    P2pMessageType.PRODUCT_REPLY -> IntentDirection.INBOUND_ONLY
    // Every type from order request onward is treated as bidirectional.
    P2pMessageType.ORDER_REQUEST -> IntentDirection.BIDIRECTIONAL
    P2pMessageType.ORDER_ACCEPT -> IntentDirection.BIDIRECTIONAL
    P2pMessageType.ORDER_REJECT -> IntentDirection.BIDIRECTIONAL
    P2pMessageType.TEXT_MESSAGE -> IntentDirection.BIDIRECTIONAL
    P2pMessageType.PAYMENT_RECEIPT -> IntentDirection.BIDIRECTIONAL
    P2pMessageType.IMAGE_MSG -> IntentDirection.BIDIRECTIONAL
    P2pMessageType.PROFILE_UPDATE -> IntentDirection.BIDIRECTIONAL
    P2pMessageType.DELIVERY_ACK -> IntentDirection.BIDIRECTIONAL
}
