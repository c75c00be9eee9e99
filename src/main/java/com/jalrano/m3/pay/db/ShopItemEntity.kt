/*
 * Defines the Room table shop_items as one immutable row type; money amounts are whole Long
 * values, and the optional columns carry defaults so callers may leave them out when building a
 * row.
 */
package com.jalrano.m3.pay.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room treat the key as unset so SQLite assigns one on insert; geohash defaults to
 * an empty string rather than null.
 */
@Entity(tableName = "shop_items")
data class ShopItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "owner_ref") val ownerRef: String,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "category") val category: String,
    @ColumnInfo(name = "price_fen") val priceFen: Long,
    @ColumnInfo(name = "original_price_fen") val originalPriceFen: Long = 0L,
    @ColumnInfo(name = "delivery_price_fen") val deliveryPriceFen: Long = 0L,
    @ColumnInfo(name = "description") val description: String? = null,
    @ColumnInfo(name = "geohash") val geohash: String = "",
    @ColumnInfo(name = "created_at_ms") val createdAtMs: Long,
    @ColumnInfo(name = "active") val active: Boolean = true
)
