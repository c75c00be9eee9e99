package com.jalrano.m2.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Tracks a remote ref we've seen: a lookup of
 * "who is out there and when did we last meet them."
 */
@Entity(
    tableName = CachedTables.PEERS,
    indices = [
        Index(value = ["trust_score"]),
        Index(value = ["last_contact_ms"]),
    ],
)
/**
 * equals and hashCode are hand-written because a data class would compare publicKey by array
 * identity, so two rows with equal key bytes would never match.
 */
data class PeerEntity(
    @PrimaryKey
    @ColumnInfo(name = "peer_ref")
    val peerRef: String,

    /** Raw public key bytes, stored as a BLOB. */
    @ColumnInfo(name = "public_key", typeAffinity = ColumnInfo.BLOB)
    val publicKey: ByteArray,

    /** ms since epoch we last saw any traffic from this peer */
    @ColumnInfo(name = "last_contact_ms")
    val lastContactMs: Long,

    /** 0..100 */
    @ColumnInfo(name = "trust_score")
    val trustScore: Int = TRUST_SCORE_DEFAULT,

    /** optional human label, never required */
    val alias: String? = null,

    @ColumnInfo(name = "first_seen_ms")
    val firstSeenMs: Long,
) {
    // Compares the key by content rather than by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeerEntity) return false
        return peerRef == other.peerRef &&
            publicKey.contentEquals(other.publicKey) &&
            lastContactMs == other.lastContactMs &&
            trustScore == other.trustScore &&
            alias == other.alias &&
            firstSeenMs == other.firstSeenMs
    }

    /**
     * Must stay consistent with equals: contentHashCode gives equal key bytes equal hashes. Any
     * field added to equals belongs here too.
     */
    override fun hashCode(): Int {
        var result = peerRef.hashCode()
        result = 31 * result + publicKey.contentHashCode()
        result = 31 * result + lastContactMs.hashCode()
        result = 31 * result + trustScore
        result = 31 * result + (alias?.hashCode() ?: 0)
        result = 31 * result + firstSeenMs.hashCode()
        return result
    }

    /**
     * Nothing in this class clamps trustScore; callers must keep it within MIN..MAX.
     */
    companion object {
        const val TRUST_SCORE_DEFAULT: Int = 50
        const val TRUST_SCORE_MIN: Int = 0
        const val TRUST_SCORE_MAX: Int = 100
    }
}
