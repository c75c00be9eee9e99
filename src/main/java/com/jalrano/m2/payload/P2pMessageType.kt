/*
 * Lists the message kinds; each wire string equals its constant name.
 */
package com.jalrano.m2.payload

enum class P2pMessageType(val wire: String) {
    TEXT_MESSAGE("TEXT_MESSAGE"),
    PRODUCT_BCAST("PRODUCT_BCAST"),
    PRODUCT_QUERY("PRODUCT_QUERY"),
    PRODUCT_REPLY("PRODUCT_REPLY"),
    ORDER_REQUEST("ORDER_REQUEST"),
    ORDER_ACCEPT("ORDER_ACCEPT"),
    ORDER_REJECT("ORDER_REJECT"),
    PAYMENT_RECEIPT("PAYMENT_RECEIPT"),
    IMAGE_MSG("IMAGE_MSG"),
    PROFILE_UPDATE("PROFILE_UPDATE"),
    DELIVERY_ACK("DELIVERY_ACK");

    companion object {
        /**
         * Exact, case-sensitive match; null or unknown text returns null.
         */
        fun fromWire(w: String?): P2pMessageType? = values().firstOrNull { it.wire == w }
    }
}
