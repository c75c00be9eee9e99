/*
 * Room queries over service_fee_bill: an insert that skips conflicting rows, lookups, and status
 * updates. Every read treats anything other than PAID as outstanding, so OVERDUE bills still
 * appear in unpaid, overdueCount and earliestOverdueDeadline.
 */
package com.jalrano.billing

import androidx.annotation.Keep
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Keep
@Dao
interface ServiceFeeBillDao {
    /** 插入或忽略（防重账） */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(bill: ServiceFeeBill): Long  // 返回 rowId；-1 = 已存在

    @Query("SELECT * FROM service_fee_bill WHERE order_id = :orderId")
    suspend fun byOrder(orderId: String): ServiceFeeBill?

    @Query("SELECT * FROM service_fee_bill WHERE status != 'PAID' ORDER BY deadline_ms ASC")
    suspend fun unpaid(): List<ServiceFeeBill>

    /**
     * Counts by deadline alone, so a bill past its deadline is counted even before markOverdue has
     * moved it off UNPAID.
     */
    @Query("SELECT COUNT(*) FROM service_fee_bill WHERE status != 'PAID' AND deadline_ms < :nowMs")
    suspend fun overdueCount(nowMs: Long): Int

    /** 最早逾期账单的截止时间；无逾期返回 null */
    @Query("SELECT MIN(deadline_ms) FROM service_fee_bill WHERE status != 'PAID' AND deadline_ms < :nowMs")
    suspend fun earliestOverdueDeadline(nowMs: Long): Long?

    @Query("UPDATE service_fee_bill SET status = 'OVERDUE' WHERE status = 'UNPAID' AND deadline_ms < :nowMs")
    suspend fun markOverdue(nowMs: Long): Int

    /**
     * The filter excludes only PAID, so OVERDUE bills can be marked paid as well.
     */
    @Query("UPDATE service_fee_bill SET status = 'PAID', paid_ms = :paidMs WHERE bill_id = :billId AND status != 'PAID'")
    suspend fun markPaid(
        billId: String,
        paidMs: Long,
    ): Int
}
