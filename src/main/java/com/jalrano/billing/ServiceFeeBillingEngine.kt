/*
 * Turns a completed order into a service-fee bill: it computes the fee from a basis-point rate,
 * sets a deadline seven days after nowMs, seals the bill and inserts it through the DAO.
 */
package com.jalrano.billing

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * 服务费账单引擎
 *
 * 职责：订单 COMPLETED 后生成一张账单，写入固定缴纳期限。
 */
object ServiceFeeBillingEngine {

    /** 缴纳期限：账单生成后 7 天。 */
    const val PAYMENT_WINDOW_MS: Long = 7L * 24 * 60 * 60 * 1000

    /**
     * 订单完成时生成账单（幂等）。
     *
     * @param feeRateBps 费率万分比快照（如 100=1%）
     * @param nowMs 当前时间（毫秒，可注入）
     * @return 新生成的账单；费率<=0、服务费<=0 或已存在 → null
     */
    suspend fun onOrderCompleted(
        dao: ServiceFeeBillDao,
        orderId: String,
        orderAmountFen: Long,
        feeRateBps: Int,
        nowMs: Long = System.currentTimeMillis(),
    ): ServiceFeeBill? {
        if (feeRateBps <= 0) return null
        // 金额用 BigDecimal 防溢出：amountFen * bps / 10000，HALF_UP
        val feeFen = BigDecimal(orderAmountFen)
            .multiply(BigDecimal(feeRateBps).movePointLeft(4))  // bps/10000
            .setScale(0, RoundingMode.HALF_UP)
            .longValueExact()
        // Example: 12345 fen at 100 bps gives 123.45, rounded to 123; 49 fen at 100 bps gives
        // 0.49, rounded to 0, so small orders produce no bill.
        if (feeFen <= 0) return null

        val billId = UUID.randomUUID().toString().replace("-", "")
        val paymentDueMs = nowMs + PAYMENT_WINDOW_MS
        // The seal is built from the same id, order, amount and deadline stored in the bill, so
        // those values must be final before sealing.
        val seal = BillSeal.seal(
            billId = billId,
            orderId = orderId,
            amountFen = feeFen,
            deadlineMs = paymentDueMs,
        )
        val bill = ServiceFeeBill(
            billId = billId,
            orderId = orderId,
            amountFen = feeFen,
            createdMs = nowMs,
            deadlineMs = paymentDueMs,
            seal = seal,
        )
        // A -1 from insertIgnore is treated as an existing bill, so repeat completions return
        // null.
        return if (dao.insertIgnore(bill) != -1L) bill else null
    }

    /**
     * 生成账单提示文案。
     * 模板：订单完成，产生 1% 平台技术服务费 ¥{金额}。请在 7 日内前往「我 → 小店与卡包 → 服务费账单」缴纳。
     */
    fun billNoticeText(bill: ServiceFeeBill): String =
        "订单完成，产生 1% 平台技术服务费 ¥${fenToYuanText(bill.amountFen)}。请在 7 日内前往「我 → 小店与卡包 → 服务费账单」缴纳。"

    /** 分 → 元文本（两位小数）。 */
    private fun fenToYuanText(fen: Long): String =
        BigDecimal(fen).movePointLeft(2).setScale(2).toPlainString()
}
