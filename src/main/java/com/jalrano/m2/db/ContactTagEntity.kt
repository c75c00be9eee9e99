/*
 * Rows pairing a peer with a tag; the composite key allows each tag once per peer.
 */
package com.jalrano.m2.db

import androidx.room.Entity

@Entity(tableName = "contact_tag", primaryKeys = ["peerRef", "tag"])
data class ContactTagEntity(
    val peerRef: String,
    val tag: String,
)
