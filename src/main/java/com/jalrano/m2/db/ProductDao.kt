package com.jalrano.m2.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Cached products, both LOCAL and REMOTE (`source` discriminates).
 *
 * Geo queries take a geohash prefix as the lower bound and an upper bound
 * string, and select rows whose geohash falls lexicographically within
 * `[geoPrefix, geoUpper]`.
 */
@Dao
interface ProductDao {

    @Upsert
    suspend fun upsert(product: ProductEntity)

    @Upsert
    suspend fun upsertAll(products: List<ProductEntity>)

    @Query("SELECT * FROM products WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): ProductEntity?

    @Query("SELECT * FROM products WHERE ownerRef = :ownerRef AND originProductId = :originId LIMIT 1")
    suspend fun findByOrigin(ownerRef: String, originId: String): ProductEntity?

    @Query("SELECT * FROM products WHERE ownerRef = :ownerRef ORDER BY updatedAtMs DESC LIMIT :limit")
    fun observeByOwner(ownerRef: String, limit: Int = 100): Flow<List<ProductEntity>>

    /**
     * Range query by geohash: rows with `geoPrefix <= geohash <= geoUpper`
     * and the given status, newest first.
     */
    @Query(
        "SELECT * FROM products WHERE geohash >= :geoPrefix AND geohash <= :geoUpper AND status = :status " +
            "ORDER BY updatedAtMs DESC LIMIT :limit",
    )
    /**
     * The upper bound is inclusive and compared as a whole string. With "wx4" and "wx4z", "wx4g1"
     * matches but "wx4z1" does not, because it sorts after "wx4z". If geoUpper sorts before
     * geoPrefix, the result is empty.
     */
    suspend fun findByGeoRange(
        geoPrefix: String,
        geoUpper: String,
        status: Int = ProductStatus.ACTIVE.code,
        limit: Int = 200,
    ): List<ProductEntity>

    /**
     * Intent matcher: products that produce hits for an Intent.
     *
     * Predicates are AND-ed:
     *  - category exact match
     *  - price ≤ maxPriceMinorUnits
     *  - geohash in [geoPrefix, geoUpper] lexicographic range (see
     *    [findByGeoRange])
     *  - status = the given status (ACTIVE by default)
     *
     * Results are ordered by recency only; no further ranking happens in SQL.
     */
    @Query(
        "SELECT * FROM products " +
            "WHERE category = :category " +
            "AND priceMinorUnits <= :maxPriceMinorUnits " +
            "AND geohash >= :geoPrefix AND geohash <= :geoUpper " +
            "AND status = :status " +
            "ORDER BY updatedAtMs DESC LIMIT :limit",
    )
    /**
     * The price limit is inclusive. Matching uses the integer status code, so the stored codes
     * must stay stable.
     */
    suspend fun matchIntentRange(
        category: String,
        maxPriceMinorUnits: Long,
        geoPrefix: String,
        geoUpper: String,
        status: Int = ProductStatus.ACTIVE.code,
        limit: Int = 50,
    ): List<ProductEntity>

    /**
     * This also bumps updatedAtMs, moving the row to the top of recency-ordered results. It
     * returns 0 when no row has this id.
     */
    @Query("UPDATE products SET status = :status, updatedAtMs = :atMs WHERE id = :id")
    suspend fun updateStatus(id: String, status: Int, atMs: Long): Int

    @Query("SELECT COUNT(*) FROM products WHERE ownerRef = :ownerRef")
    suspend fun countByOwner(ownerRef: String): Int

    /** Drop products whose `expiresAtMs` has passed. Returns row count deleted. */
    @Query("DELETE FROM products WHERE expiresAtMs IS NOT NULL AND expiresAtMs <= :nowMs")
    suspend fun deleteExpired(nowMs: Long): Int
}
