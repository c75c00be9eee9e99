package com.jalrano.m2.db

/**
 * Geohash prefix helpers.
 *
 * **[upperBound]** uses prefix + **U+FFFF** so `<=` captures every geohash with that prefix
 * for **Base32** payloads (all chars below U+FFFF). A single alphabet character (`prefix + 'z'`)
 * would omit longer geohashes under the same prefix.
 */
object GeoPrefix {
    /**
     * Lowercase only, so uppercase input fails isValid.
     */
    private const val GEOHASH_ALPHABET = "0123456789bcdefghjkmnpqrstuvwxyz"

    // U+FFFF sorts after all Base32 geohash characters in SQLite TEXT.
    fun upperBound(prefix: String): String = prefix + "\uFFFF"

    /**
     * Rejects empty prefixes, whose upper bound would match every geohash.
     */
    fun isValid(prefix: String): Boolean =
        prefix.isNotEmpty() && prefix.all { it in GEOHASH_ALPHABET }
}
