/*
 * Room access to the transactions table, keyed by orderId for lookups and status changes, with
 * status held as plain strings. markPickedUp changes a row only while it is still RECEIPT_PENDING.
 */
package com.jalrano.m3.pay.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TransactionDao {
    /**
     * A conflicting row makes the insert throw rather than overwrite it.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: TransactionEntity): Long

    /**
     * A conflicting row is skipped and Room returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(entity: TransactionEntity): Long

    @Query("SELECT * FROM transactions WHERE orderId = :orderId")
    suspend fun getByOrderId(orderId: String): TransactionEntity?

    @Query("SELECT * FROM transactions ORDER BY createdAtMs DESC")
    suspend fun getAll(): List<TransactionEntity>

    @Query("SELECT * FROM transactions WHERE status = 'RECEIPT_PENDING'")
    suspend fun getReceiptPending(): List<TransactionEntity>

    @Query("UPDATE transactions SET status = :status WHERE orderId = :orderId")
    suspend fun updateStatus(orderId: String, status: String)

    /** 取貨確認：RECEIPT_PENDING → DONE + pickedUpAtMs；返回更新行數 */
    @Query("UPDATE transactions SET status = 'DONE', pickedUpAtMs = :atMs " +
           "WHERE orderId = :orderId AND status = 'RECEIPT_PENDING'")
    /**
     * A result of 0 means the order is missing or no longer RECEIPT_PENDING, so a repeated
     * confirmation changes nothing.
     */
    suspend fun markPickedUp(orderId: String, atMs: Long): Int

    /** 平台手續費總和 */
    @Query("SELECT COALESCE(SUM(feeFen),0) FROM transactions")
    suspend fun totalPlatformFeeFen(): Long
}
