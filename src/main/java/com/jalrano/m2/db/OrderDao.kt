/*
 * Accesses the order table, whose name needs backticks because ORDER is an SQL keyword; state
 * changes go through conditional updates that report how many rows they affected.
 */
package com.jalrano.m2.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OrderDao {

    /**
     * REPLACE overwrites the whole row on a key clash, including any stored signature columns.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(order: OrderEntity)

    /**
     * Emits a peer's orders newest first, at most limit rows, and emits again whenever the table
     * changes.
     */
    @Query("SELECT * FROM "+"`order`" +" WHERE peer_ref = :peerRef ORDER BY created_ms DESC LIMIT :limit")
    fun observeMine(peerRef: String, limit: Int = 100): Flow<List<OrderEntity>>

    @Query("SELECT * FROM "+"`order`" +" WHERE peer_ref = :peerRef AND state = :state ORDER BY created_ms DESC LIMIT :limit")
    suspend fun findByState(peerRef: String, state: Int, limit: Int = 100): List<OrderEntity>

    @Query("SELECT * FROM "+"`order`" +" WHERE order_id = :id LIMIT 1")
    suspend fun findById(id: String): OrderEntity?

    @Query("SELECT COUNT(*) FROM "+"`order`" +" WHERE state IN (:states)")
    suspend fun countByStates(states: List<Int>): Int

    /** 条件更新状态：仅当当前 state = expected 时更新；返回受影响行数（0 表示已被并发转换拦下） */
    @Query(
        "UPDATE "+"`order`" +" SET state = :newState, decided_at_ms = COALESCE(:decidedAtMs, decided_at_ms), " +
            "updated_ms = :updatedAtMs WHERE order_id = :id AND state = :expectedState"
    )
    /**
     * Acts as a compare-and-set: for a row in state 1, transition(id, 1, 2, null, t) sets state 2
     * and updated_ms t, keeps the old decided_at_ms through COALESCE, and returns 1; if another
     * caller moved the row first, it returns 0.
     */
    suspend fun transition(id: String, expectedState: Int, newState: Int, decidedAtMs: Long?, updatedAtMs: Long): Int

    /** 仅草稿可删 */
    @Query("DELETE FROM "+"`order`" +" WHERE order_id = :id AND state = :draftState")
    suspend fun deleteDraft(id: String, draftState: Int = OrderState.DRAFT.code): Int

    /** 只写签名槽 */
    @Query("UPDATE "+"`order`" +" SET sig_state = :sigState, sig = :sig, updated_ms = :updatedAtMs WHERE order_id = :id")
    suspend fun updateSignature(id: String, sigState: Int, sig: ByteArray?, updatedAtMs: Long): Int
}
