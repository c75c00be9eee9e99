package com.jalrano.m2.payload

/**
 * ORDER_REQUEST: a buyer's order for a listing, signed by the buyer.
 * [orderId] correlates the seller's [OrderDecisionPayload].
 */
data class OrderRequestPayload(
    val orderId: String,
    val listingId: String,
    /** Order amount in minor units (fen). */
    override val amountMinorUnits: Long,
    val currency: String,
    val note: String?,
) : P2pPayload {
    override val type = P2pMessageType.ORDER_REQUEST

    internal fun toJson(): JsonValue.Obj {
        val map = linkedMapOf<String, JsonValue>()
        map["orderId"] = JsonValue.Str(orderId)
        map["listingId"] = JsonValue.Str(listingId)
        map["amountMinorUnits"] = JsonValue.Num(amountMinorUnits)
        map["currency"] = JsonValue.Str(currency)
        // An absent note leaves the key out, so it parses back as null.
        note?.let { map["note"] = JsonValue.Str(it) }
        return JsonValue.Obj(map)
    }

    companion object {
        internal fun fromJson(o: JsonValue.Obj): OrderRequestPayload? {
            val orderId = o.str("orderId")?.takeIf { it.isNotBlank() } ?: return null
            val listingId = o.str("listingId") ?: return null
            // An order must be for a positive amount.
            val amount = o.num("amountMinorUnits")?.takeIf { it > 0 } ?: return null
            val currency = o.str("currency")?.takeIf { it.isNotBlank() } ?: return null
            return OrderRequestPayload(orderId, listingId, amount, currency, o.str("note"))
        }
    }
}
