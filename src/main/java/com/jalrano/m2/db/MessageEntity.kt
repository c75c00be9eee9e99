/*
 * Describes one stored chat message row.
 */
package com.jalrano.m2.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The two indexes back the peer_ref filter and the timestamp_ms ordering in MessageDao; an id of 0
 * lets Room generate the key.
 */
@Entity(tableName = "message", indices = [Index("peer_ref"), Index("timestamp_ms")])
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "peer_ref") val peerRef: String,
    val type: String,
    @ColumnInfo(defaultValue = "") val text: String,
    @ColumnInfo(name = "timestamp_ms") val timestampMs: Long,
)
