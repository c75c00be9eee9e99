/*
 * Builds outgoing P2P payloads: a product query from a parsed intent, or a product broadcast from
 * explicit fields.
 */
package com.jalrano.m2.intent

import com.jalrano.m2.payload.ProductBcastPayload
import com.jalrano.m2.payload.ProductQueryPayload

/** 把 ParsedIntent 转成可发的 P2P payload。 */
object IntentPayloadBuilder {
    fun toQuery(intent: ParsedIntent, queryId: String, geohash: String): ProductQueryPayload? {
        // A null category yields no query at all, while a null max price passes through as is.
        val cat = intent.category ?: return null
        return ProductQueryPayload(queryId, cat, intent.maxPriceMinorUnits, geohash)
    }

    /**
     * Arguments go in by position, so their order must match the payload constructor.
     */
    fun toBcast(
        productId: String,
        category: String,
        title: String,
        priceMinorUnits: Long,
        currency: String,
        geohash: String,
        description: String?,
        imageRef: String?,
        expiresAtMs: Long?,
    ): ProductBcastPayload = ProductBcastPayload(
        productId, category, title, priceMinorUnits, currency, geohash, description, imageRef, expiresAtMs,
    )
}
