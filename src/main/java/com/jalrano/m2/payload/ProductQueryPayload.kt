package com.jalrano.m2.payload

/**
 * PRODUCT_QUERY: a buyer's demand broadcast. It carries the query intent:
 * category, an optional price ceiling, and a geohash prefix of the
 * requested area.
 *
 * [category] and [geohashPrefix] are required. [queryId] correlates
 * replies to this query.
 */
data class ProductQueryPayload(
    val queryId: String,
    val category: String,
    /** Buyer's price ceiling in minor units, when specified. */
    val maxPriceMinorUnits: Long?,
    /** Geohash prefix of the area the buyer is shopping. */
    val geohashPrefix: String,
) : P2pPayload {
    override val type = P2pMessageType.PRODUCT_QUERY

    internal fun toJson(): JsonValue.Obj {
        val map = mutableMapOf<String, JsonValue>()
        map["queryId"] = JsonValue.Str(queryId)
        map["category"] = JsonValue.Str(category)
        // A null ceiling leaves the key out entirely, so fromJson reads it back as null rather
        // than as zero.
        maxPriceMinorUnits?.let { map["maxPriceMinorUnits"] = JsonValue.Num(it) }
        map["geohashPrefix"] = JsonValue.Str(geohashPrefix)
        return JsonValue.Obj(map)
    }

    companion object {
        internal fun fromJson(o: JsonValue.Obj): ProductQueryPayload? {
            // A blank queryId or category rejects the whole query.
            val queryId = o.str("queryId")?.takeIf { it.isNotBlank() } ?: return null
            val category = o.str("category")?.takeIf { it.isNotBlank() } ?: return null
            // Unlike queryId and category, this field is only required to be present; it is not
            // checked for blanks.
            val geohashPrefix = o.str("geohashPrefix") ?: return null
            // A ceiling of zero is accepted; only negative values fail below.
            val max = o.num("maxPriceMinorUnits")
            // A negative price ceiling makes the whole query invalid.
            if (max != null && max < 0) return null
            return ProductQueryPayload(queryId, category, max, geohashPrefix)
        }
    }
}
