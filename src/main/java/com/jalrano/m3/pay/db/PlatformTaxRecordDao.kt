/*
 * Declares the Room access contract for platform_tax_records, from which the generated
 * implementation builds prepared SQL. Reads order rows by id, not by time. The time window
 * includes its start and excludes its end, unlike the closed window of the revenue table.
 */
package com.jalrano.m3.pay.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlatformTaxRecordDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(entity: PlatformTaxRecordEntity): Long

    @Query("SELECT * FROM platform_tax_records ORDER BY id DESC LIMIT 1")
    suspend fun last(): PlatformTaxRecordEntity?

    @Query("SELECT * FROM platform_tax_records ORDER BY id ASC")
    suspend fun getAllOrdered(): List<PlatformTaxRecordEntity>

    @Query("SELECT COALESCE(SUM(amount_fen), 0) FROM platform_tax_records WHERE status = 'ISSUED'")
    suspend fun totalIssuedFen(): Long

    /** 按时间范围查询（含起点，不含终点） */
    @Query("SELECT * FROM platform_tax_records WHERE timestamp_ms >= :fromMs AND timestamp_ms < :toMs ORDER BY id ASC")
    suspend fun getBetween(fromMs: Long, toMs: Long): List<PlatformTaxRecordEntity>
}
