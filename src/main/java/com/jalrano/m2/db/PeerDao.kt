/*
 * Declares Room queries on the peer table, keyed by peer_ref. Writes replace a whole row, while
 * touch and adjustTrust change one column in place and return the affected row count, so callers
 * learn whether the peer existed.
 */
package com.jalrano.m2.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Peer 信任锚点 DAO。
 *
 * 设计要点：
 *  - 范围更新用 [adjustTrust]（增量），在 SQL 中钳位边界。
 *  - upsert 用 [OnConflictStrategy.REPLACE]：相同 peer_ref 重复写 = 覆盖整行。
 */
@Dao
interface PeerDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(peer: PeerEntity)

    @Query("SELECT * FROM peer WHERE peer_ref = :peerRef LIMIT 1")
    suspend fun findByRef(peerRef: String): PeerEntity?

    @Query("SELECT * FROM peer ORDER BY last_contact_ms DESC LIMIT :limit")
    fun observeRecent(limit: Int = 100): Flow<List<PeerEntity>>

    @Query("SELECT COUNT(*) FROM peer")
    suspend fun count(): Int

    @Query("UPDATE peer SET last_contact_ms = :atMs WHERE peer_ref = :peerRef")
    suspend fun touch(peerRef: String, atMs: Long): Int

    /**
     * 增量更新信任分（delta 可正可负），边界 SQL 钳位 [minScore, maxScore]。
     * 返回受影响行数（peer 不存在时返回 0 — 调用方应先 [upsert]）。
     */
    @Query(
        """
        UPDATE peer
        SET trust_score = MAX(:minScore, MIN(:maxScore, trust_score + :delta))
        WHERE peer_ref = :peerRef
        """,
    )
    /**
     * Example with the defaults: score 95 with delta +10 gives MIN(100, 105) = 100; score 3 with
     * delta -10 gives MIN(100, -7) = -7, then MAX(0, -7) = 0.
     */
    suspend fun adjustTrust(
        peerRef: String,
        delta: Int,
        minScore: Int = 0,
        maxScore: Int = 100,
    ): Int
}
