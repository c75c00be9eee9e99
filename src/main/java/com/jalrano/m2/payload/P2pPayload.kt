package com.jalrano.m2.payload

/**
 * Payload contract backing the typed P2P envelope.
 * Each subtype maps 1:1 to a [P2pMessageType] and is serialized as a JSON object.
 *
 * The helpers in this file dispatch to the right [fromJson]/[toJson]
 * pair without a reflective registry — every branch is exhaustive over the enum so a new
 * type fails compilation here unless it's wired in.
 */
sealed interface P2pPayload {

    val type: P2pMessageType

    /**
     * Monetary value of this payload in minor units, or null if it carries none.
     */
    val amountMinorUnits: Long?
        get() = null

    companion object {
        /** Dispatch JSON → typed payload. Null => too many fields or field shape invalid for this [type]. */
        internal fun decode(type: P2pMessageType, obj: JsonValue.Obj): P2pPayload? {
            // The field count is checked before dispatch, so any object with more than 32
            // top-level fields is rejected whatever its type, even if every field is valid.
            if (obj.fields.size > P2pProtocol.MAX_PAYLOAD_FIELDS) return null
            return when (type) {
                P2pMessageType.TEXT_MESSAGE -> TextMessagePayload.fromJson(obj)
                P2pMessageType.PRODUCT_BCAST -> ProductBcastPayload.fromJson(obj)
                P2pMessageType.PRODUCT_QUERY -> ProductQueryPayload.fromJson(obj)
                P2pMessageType.PRODUCT_REPLY -> ProductReplyPayload.fromJson(obj)
                P2pMessageType.ORDER_REQUEST -> OrderRequestPayload.fromJson(obj)
                // Accept and reject share one parser. It is the only parser that also receives the
                // type.
                P2pMessageType.ORDER_ACCEPT, P2pMessageType.ORDER_REJECT ->
                    OrderDecisionPayload.fromJson(type, obj)
                P2pMessageType.PAYMENT_RECEIPT -> PaymentReceiptPayload.fromJson(obj)
                P2pMessageType.IMAGE_MSG -> ImageMessagePayload.fromJson(obj)
                P2pMessageType.PROFILE_UPDATE -> ProfilePayload.fromJson(obj)
                P2pMessageType.DELIVERY_ACK -> DeliveryAckPayload.fromJson(obj)
            }
        }
    }
}
