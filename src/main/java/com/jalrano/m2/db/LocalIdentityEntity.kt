/*
 * Room row holding the device's own peer reference, public key bytes and creation time; id
 * defaults to SINGLE_ROW_ID, the one id LocalIdentityDao.get reads back.
 */
package com.jalrano.m2.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Installed device peer identity (one row).
 */
@Entity(tableName = "local_identity")
data class LocalIdentityEntity(
    @PrimaryKey val id: Int = SINGLE_ROW_ID,
    @ColumnInfo(name = "peer_ref") val peerRef: String,
    @ColumnInfo(name = "public_key") val publicKey: ByteArray,
    @ColumnInfo(name = "created_at_ms") val createdAtMs: Long,
) {
    companion object {
        /**
         * Rows written with any other id are never returned by LocalIdentityDao.get.
         */
        const val SINGLE_ROW_ID = 1
    }

    /**
     * Compares the key by contents, because the generated data-class equals would compare
     * ByteArray references, so equal keys would count as different.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalIdentityEntity) return false
        return id == other.id &&
            peerRef == other.peerRef &&
            publicKey.contentEquals(other.publicKey) &&
            createdAtMs == other.createdAtMs
    }

    /**
     * Uses contentHashCode for the key so equal entities also hash alike, keeping this consistent
     * with equals.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + peerRef.hashCode()
        result = 31 * result + publicKey.contentHashCode()
        result = 31 * result + createdAtMs.hashCode()
        return result
    }
}
