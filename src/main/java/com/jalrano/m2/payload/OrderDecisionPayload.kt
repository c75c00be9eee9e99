package com.jalrano.m2.payload

/**
 * ORDER_ACCEPT / ORDER_REJECT: the seller's signed answer to an [OrderRequestPayload].
 * The wire type carries the decision; [reason] is an optional note on a rejection.
 */
data class OrderDecisionPayload(
    val orderId: String,
    val accepted: Boolean,
    val reason: String? = null,
) : P2pPayload {
    override val type: P2pMessageType
        get() = if (accepted) P2pMessageType.ORDER_ACCEPT else P2pMessageType.ORDER_REJECT

    internal fun toJson(): JsonValue.Obj {
        val map = linkedMapOf<String, JsonValue>()
        map["orderId"] = JsonValue.Str(orderId)
        reason?.let { map["reason"] = JsonValue.Str(it) }
        return JsonValue.Obj(map)
    }

    companion object {
        internal fun fromJson(type: P2pMessageType, o: JsonValue.Obj): OrderDecisionPayload? {
            val orderId = o.str("orderId")?.takeIf { it.isNotBlank() } ?: return null
            return OrderDecisionPayload(orderId, type == P2pMessageType.ORDER_ACCEPT, o.str("reason"))
        }
    }
}
