/*
 * Room row linking a stored photo path to a peer; Room assigns id when it is 0.
 */
package com.jalrano.m2.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contact_photo")
data class ContactPhotoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val peerRef: String,
    val path: String,
    val addedMs: Long,
)
