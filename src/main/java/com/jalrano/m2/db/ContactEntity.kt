/*
 * Room row keeping one peer's contact details, keyed by peerRef; every other field may be null,
 * and updatedMs defaults to 0.
 */
package com.jalrano.m2.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Because peerRef alone is the primary key, each peer has at most one row.
 */
@Entity(tableName = "contact")
data class ContactEntity(
    @PrimaryKey val peerRef: String,
    val remark: String? = null,
    val phone: String? = null,
    val memo: String? = null,
    val peerNickname: String? = null,
    val peerAvatarPath: String? = null,
    val peerAvatarHash: String? = null,
    val updatedMs: Long = 0,
)
