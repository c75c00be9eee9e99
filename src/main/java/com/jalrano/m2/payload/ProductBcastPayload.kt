/*
 * Carries a public product listing and maps it to and from the JSON object that P2pPayload.decode
 * uses for PRODUCT_BCAST messages. amountMinorUnits exposes the listing price, so code that only
 * sees P2pPayload can read it. toJson always writes the required fields and writes each optional
 * field only when it is non-null. fromJson requires a non-blank productId, category and geohash, a
 * present title and a non-negative price, and returns null otherwise.
 */
package com.jalrano.m2.payload

/**
 * Public product broadcast metadata.
 */
data class ProductBcastPayload(
    val productId: String,
    val category: String,
    val title: String,
    val priceMinorUnits: Long,
    val currency: String,
    /** Public geohash; must not be blank. */
    val geohash: String,
    val description: String? = null,
    val imageRef: String? = null,
    val expiresAtMs: Long? = null,
    /** Optional "original" price in minor units. */
    val originalPriceMinorUnits: Long? = null,
) : P2pPayload {
    override val type: P2pMessageType get() = P2pMessageType.PRODUCT_BCAST
    override val amountMinorUnits: Long? get() = priceMinorUnits

    internal fun toJson(): JsonValue.Obj = JsonValue.Obj(
        buildMap {
            put("productId", JsonValue.Str(productId))
            put("category", JsonValue.Str(category))
            put("title", JsonValue.Str(title))
            put("priceMinorUnits", JsonValue.Num(priceMinorUnits))
            put("currency", JsonValue.Str(currency))
            put("geohash", JsonValue.Str(geohash))
            description?.let { put("description", JsonValue.Str(it)) }
            imageRef?.let { put("imageRef", JsonValue.Str(it)) }
            expiresAtMs?.let { put("expiresAtMs", JsonValue.Num(it)) }
            originalPriceMinorUnits?.let { put("originalPriceMinorUnits", JsonValue.Num(it)) }
        },
    )

    companion object {
        internal fun fromJson(o: JsonValue.Obj): ProductBcastPayload? {
            val productId = o.str("productId")?.takeIf { it.isNotBlank() } ?: return null
            val category = o.str("category")?.takeIf { it.isNotBlank() } ?: return null
            // Unlike productId and category, a blank title is accepted, and only a missing one
            // rejects.
            val title = o.str("title") ?: return null
            val priceMinor = o.num("priceMinorUnits") ?: return null
            if (priceMinor < 0L) return null
            val geohash = o.str("geohash")?.takeIf { it.isNotBlank() } ?: return null
            val originalMinor = o.num("originalPriceMinorUnits")
            // A present but negative original price rejects the broadcast, while an absent one
            // stays null.
            if (originalMinor != null && originalMinor < 0L) return null
            // A missing currency falls back to CNY. Description, imageRef and expiresAtMs are
            // copied without checks, so expiresAtMs is never compared with any clock here.
            return ProductBcastPayload(
                productId = productId,
                category = category,
                title = title,
                priceMinorUnits = priceMinor,
                currency = o.str("currency") ?: "CNY",
                geohash = geohash,
                description = o.str("description"),
                imageRef = o.str("imageRef"),
                expiresAtMs = o.num("expiresAtMs"),
                originalPriceMinorUnits = originalMinor,
            )
        }
    }
}
