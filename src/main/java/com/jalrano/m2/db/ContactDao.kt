/*
 * Room access to per-peer contact data, keyed by peerRef: the contacts row, its tags and its
 * photos. Each write to a contacts row runs ensureRow and then an UPDATE in one transaction, so
 * the write works whether or not the peer already has a row. Tag lists are replaced as a whole
 * rather than edited.
 */
package com.jalrano.m2.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * Emits null while the peer has no row, and emits again whenever Room sees the contacts table
     * change.
     */
    @Query("SELECT * FROM contacts WHERE peerRef = :peerRef")
    fun observe(peerRef: String): Flow<ContactEntity?>
    @Query("SELECT * FROM contacts WHERE peerRef = :peerRef")
    suspend fun get(peerRef: String): ContactEntity?
    @Query("SELECT * FROM contacts")
    suspend fun getAll(): List<ContactEntity>

    // Creates an empty row for the peer if none exists yet
    @Query("INSERT OR IGNORE INTO contacts(peerRef, lastUpdated) VALUES(:peerRef, :nowMs)")
    suspend fun ensureRow(peerRef: String, nowMs: Long)

    /**
     * Changes nothing if the row is missing. All three fields are overwritten, so a null argument
     * clears that field.
     */
    @Query(
        "UPDATE contacts SET remark=:remark, phone=:phone, memo=:memo, lastUpdated=:nowMs WHERE peerRef=:peerRef",
    )
    suspend fun updateRemarkFields(peerRef: String, remark: String?, phone: String?, memo: String?, nowMs: Long)

    /**
     * Sets peerProfileLastUpdated and leaves lastUpdated unchanged.
     */
    @Query(
        "UPDATE contacts SET peerNickname=:nickname, peerAvatarPath=:avatarPath, peerAvatarHash=:avatarHash, peerProfileLastUpdated=:nowMs WHERE peerRef=:peerRef",
    )
    suspend fun updatePeerProfile(peerRef: String, nickname: String?, avatarPath: String?, avatarHash: String?, nowMs: Long)

    @Query("SELECT tag FROM contact_tags WHERE peerRef = :peerRef ORDER BY tag")
    suspend fun tags(peerRef: String): List<String>
    @Query("SELECT DISTINCT tag FROM contact_tags ORDER BY tag")
    suspend fun allTags(): List<String>
    @Query("SELECT DISTINCT peerRef FROM contact_tags WHERE tag = :tag")
    suspend fun peersWithTag(tag: String): List<String>
    @Query("DELETE FROM contact_tags WHERE peerRef = :peerRef")
    suspend fun clearTags(peerRef: String)
    /**
     * Rows that hit a constraint conflict are skipped instead of failing the whole insert.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTags(tags: List<ContactTagEntity>)

    @Insert
    suspend fun addPhoto(photo: ContactPhotoEntity): Long
    @Query("SELECT * FROM contact_photos WHERE peerRef = :peerRef ORDER BY createdAt")
    suspend fun photos(peerRef: String): List<ContactPhotoEntity>
    @Query("DELETE FROM contact_photos WHERE id = :id")
    suspend fun deletePhoto(id: Long)

    /**
     * ensureRow must run first so the UPDATE has a row to change. The transaction makes both steps
     * atomic, and a new row gets the same nowMs from both statements.
     */
    @Transaction
    suspend fun upsertRemarkFields(peerRef: String, remark: String?, phone: String?, memo: String?, nowMs: Long) {
        ensureRow(peerRef, nowMs)
        updateRemarkFields(peerRef, remark, phone, memo, nowMs)
    }

    @Transaction
    suspend fun setPeerProfile(peerRef: String, nickname: String?, avatarPath: String?, avatarHash: String?, nowMs: Long) {
        ensureRow(peerRef, nowMs)
        updatePeerProfile(peerRef, nickname, avatarPath, avatarHash, nowMs)
    }

    /**
     * Clears and then inserts in one transaction, so an empty list leaves the peer with no tags
     * and readers never see a half-replaced set.
     */
    @Transaction
    suspend fun replaceTags(peerRef: String, tags: List<String>) {
        clearTags(peerRef)
        insertTags(tags.map { ContactTagEntity(peerRef, it) })
    }
}
