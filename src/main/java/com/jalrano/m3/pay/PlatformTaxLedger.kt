/*
 * Appends platform service-income entries to a DAO as a SHA-256 hash chain, and checks that chain.
 * recordServiceIncome links each new entry to the hash of dao.last(), or to GENESIS when the table
 * is empty. verifyChain walks getAllOrdered() and recomputes each hash with chainHash. Both rely
 * on last() and getAllOrdered() agreeing on entry order.
 */
package com.jalrano.m3.pay

import com.jalrano.m3.pay.db.PlatformTaxRecordDao
import com.jalrano.m3.pay.db.PlatformTaxRecordEntity
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * 平台服务收入入账记录，写进 Dao（SHA-256 哈希链）。
 */
class PlatformTaxLedger(private val dao: PlatformTaxRecordDao) {

    suspend fun recordServiceIncome(
        orderId: String,
        amountFen: Long,
        timestampMs: Long = System.currentTimeMillis()
    ): PlatformTaxRecordEntity? {
        require(amountFen >= 0) { "入账金额不能为负：$amountFen" }
        val prevHash = dao.last()?.recordHash ?: GENESIS
        val entity = PlatformTaxRecordEntity(
            orderId = orderId,
            type = TYPE_PLATFORM_SERVICE_INCOME,
            amountFen = amountFen,
            status = STATUS_ISSUED,
            timestampMs = timestampMs,
            prevHash = prevHash,
            recordHash = chainHash(prevHash, orderId, TYPE_PLATFORM_SERVICE_INCOME, amountFen, STATUS_ISSUED, timestampMs),
        )
        // 未插入（行 ID 不大于 0）时返回 null
        val rowId = dao.insertIgnore(entity)
        return if (rowId > 0) entity else null
    }

    /** 防篡改校验：哈希链整体核对。返回第一条断链处的 orderId；null=未断链。 */
    suspend fun verifyChain(): String? {
        var prev = GENESIS
        for (e in dao.getAllOrdered()) {
            val expect = chainHash(prev, e.orderId, e.type, e.amountFen, e.status, e.timestampMs)
            // A mismatch in either the stored link or the recomputed hash flags this entry, and
            // later entries are not checked.
            if (e.prevHash != prev || e.recordHash != expect) return e.orderId
            prev = e.recordHash
        }
        return null
    }

    companion object {
        const val TYPE_PLATFORM_SERVICE_INCOME = "PLATFORM_SERVICE_INCOME"
        const val GENESIS = "GENESIS"
        const val STATUS_ISSUED = "ISSUED"

        fun chainHash(prevHash: String, orderId: String, type: String, amountFen: Long, status: String, timestampMs: Long): String {
            // Fields are joined with '|', so changing their order or the separator invalidates
            // every stored hash.
            val input = "$prevHash|$orderId|$type|$amountFen|$status|$timestampMs"
            val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
