/*
 * Declares Room access to trade_attestations: an insert that skips conflicting rows, a lookup by
 * order_id, and a full listing ordered by agreed_at_ms.
 */
package com.jalrano.m3.pay.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TradeAttestationDao {
    /** 成功返回插入行 id；冲突被忽略时返回 -1。 */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(entity: TradeAttestationEntity): Long

    /**
     * LIMIT 1 yields at most one row; with no match the result is null.
     */
    @Query("SELECT * FROM trade_attestations WHERE order_id = :orderId LIMIT 1")
    suspend fun getByOrderId(orderId: String): TradeAttestationEntity?

    @Query("SELECT * FROM trade_attestations ORDER BY agreed_at_ms DESC")
    suspend fun getAll(): List<TradeAttestationEntity>
}
