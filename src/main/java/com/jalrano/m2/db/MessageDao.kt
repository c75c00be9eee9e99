/*
 * Reads and writes chat messages keyed by peer_ref, either through one-shot suspend calls or as a
 * Flow.
 */
package com.jalrano.m2.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {

    /**
     * Returns the row id that Room assigns when id is 0.
     */
    @Insert
    suspend fun insert(message: MessageEntity): Long

    @Query("SELECT * FROM message WHERE peer_ref = :peerRef ORDER BY timestamp_ms ASC")
    suspend fun getMessagesByPeer(peerRef: String): List<MessageEntity>

    /**
     * Same query as getMessagesByPeer, but Room re-emits the list whenever the message table
     * changes.
     */
    @Query("SELECT * FROM message WHERE peer_ref = :peerRef ORDER BY timestamp_ms ASC")
    fun observeMessagesByPeer(peerRef: String): Flow<List<MessageEntity>>

    @Query("DELETE FROM message WHERE peer_ref = :peerRef")
    suspend fun deleteMessagesByPeer(peerRef: String)

    @Query("UPDATE message SET type = :type WHERE id = :id")
    suspend fun updateType(id: Long, type: String)

    @Query("SELECT * FROM message")
    suspend fun getAll(): List<MessageEntity>

    /**
     * Each peer appears once, in no defined order.
     */
    @Query("SELECT DISTINCT peer_ref FROM message")
    suspend fun getAllPeers(): List<String>
}
