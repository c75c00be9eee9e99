package com.jalrano.m2.payload

/**
 * PRODUCT_REPLY: a merchant's reply to a PRODUCT_QUERY, carrying the item
 * offers that matched. Each item reuses [ProductBcastPayload], so a reply
 * item and a broadcast item share the same offer shape.
 *
 * Items are encoded as a "count" field plus "item0".."itemN" fields.
 * At most [MAX_ITEMS] offers are accepted per reply.
 */
data class ProductReplyPayload(
    val queryId: String,
    val items: List<ProductBcastPayload>,
) : P2pPayload {
    override val type = P2pMessageType.PRODUCT_REPLY

    internal fun toJson(): JsonValue.Obj {
        val itemObjs = items.map { it.toJson() }
        val map = mutableMapOf<String, JsonValue>()
        map["queryId"] = JsonValue.Str(queryId)
        map["count"] = JsonValue.Num(itemObjs.size.toLong())
        // Keys run item0 to item(count-1); three items give item0, item1 and item2.
        itemObjs.forEachIndexed { i, item -> map["item$i"] = item }
        return JsonValue.Obj(map)
    }

    companion object {
        const val MAX_ITEMS = 16

        internal fun fromJson(o: JsonValue.Obj): ProductReplyPayload? {
            val queryId = o.str("queryId") ?: return null
            // A count outside 0..16 rejects the reply; zero yields an empty item list.
            val count = o.num("count")?.takeIf { it in 0..MAX_ITEMS } ?: return null
            val items = (0 until count.toInt()).map { i ->
                ProductBcastPayload.fromJson(o.obj("item$i") ?: return null) ?: return null
            }
            return ProductReplyPayload(queryId, items)
        }
    }
}
