package com.jalrano.m2.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A product published by a Peer (origin ref) and cached here.
 * Local-authored products and cached remote products share this table —
 * `source` discriminates so we never diverge the schema.
 *
 * Price is integer minor units (cents) to avoid floating-point currency
 * issues.
 */
@Entity(
    tableName = CachedTables.PRODUCTS,
    indices = [
        Index(value = ["category", "priceMinorUnits"]),
        Index(value = ["geohash"]),
        Index(value = ["ownerRef", "originProductId"], unique = true),
        Index(value = ["status"]),
    ],
)
/**
 * Besides the id primary key, (ownerRef, originProductId) is unique, so one owner's origin product
 * can occupy only one row.
 */
data class ProductEntity(
    @PrimaryKey
    val id: String,

    /** origin-product-id from the Peer */
    val originProductId: String,

    /** Peer ref of the owner */
    val ownerRef: String,

    /** 0 = local (I authored this in this device), 1 = remote (cached) */
    val source: ProductSource,

    val category: String,

    val title: String,

    val description: String? = null,

    /** minor currency units */
    val priceMinorUnits: Long,

    /** ISO 4217 currency code */
    val currency: String = "CNY",

    val geohash: String,

    /** original lat/lon, optional */
    val lat: Double? = null,
    val lon: Double? = null,

    /** reference to the product image, optional */
    val imageRef: String? = null,

    val status: ProductStatus = ProductStatus.ACTIVE,

    val createdAtMs: Long,
    val updatedAtMs: Long,

    /** null = never expires; otherwise expiry epoch ms */
    val expiresAtMs: Long? = null,
)
