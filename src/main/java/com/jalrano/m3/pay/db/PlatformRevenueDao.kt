package com.jalrano.m3.pay.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlatformRevenueDao {

    /**
     * Idempotent via the UNIQUE order_id index + IGNORE conflict strategy.
     * Returns row ID (> 0) if newly inserted, -1 if duplicate (no-op).
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(entity: PlatformRevenueEntity): Long

    /**
     * Newest first. The table is unbounded, so this loads every row.
     */
    @Query("SELECT * FROM platform_revenue ORDER BY transaction_time_ms DESC")
    suspend fun getAll(): List<PlatformRevenueEntity>

    /**
     * Returns all revenue rows within [fromMs, toMs] inclusive.
     */
    @Query("""
        SELECT * FROM platform_revenue
        WHERE transaction_time_ms >= :fromMs
          AND transaction_time_ms <= :toMs
        ORDER BY transaction_time_ms DESC
    """)
    /**
     * Adjacent ranges that share an endpoint both return a row stamped at that instant. If fromMs
     * > toMs, the result is empty.
     */
    suspend fun getBetween(fromMs: Long, toMs: Long): List<PlatformRevenueEntity>

    /** Total accumulated platform fen (all time). */
    @Query("SELECT COALESCE(SUM(platform_fee_fen), 0) FROM platform_revenue")
    suspend fun totalRevenueFen(): Long
}
