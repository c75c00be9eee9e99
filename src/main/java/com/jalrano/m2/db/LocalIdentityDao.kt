/*
 * Room access to the local identity table: upsert writes a row, get reads the row with id 1, and
 * clear deletes every row.
 */
package com.jalrano.m2.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocalIdentityDao {
    /**
     * REPLACE overwrites an existing row with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: LocalIdentityEntity)

    /**
     * Returns null when no row has id 1.
     */
    @Query("SELECT * FROM local_identity WHERE id = 1 LIMIT 1")
    suspend fun get(): LocalIdentityEntity?

    @Query("DELETE FROM local_identity")
    suspend fun clear()
}
