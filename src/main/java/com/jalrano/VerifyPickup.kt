/*
 * Confirms a pickup on the seller side by looking up the local transaction for the order id.
 * Records that are missing, non-payee, non-commercial or already picked up are rejected with a
 * result dialog. Otherwise it stamps pickedUpAtMs, gets a service fee bill and shows the amounts.
 * The transaction DAO comes from P2PTransactionEngine and must be set before this runs.
 */
package com.jalrano

import android.util.Log

import com.jalrano.billing.ServiceFeeBillingEngine
import com.jalrano.m2.db.M2Database
import com.jalrano.m3.pay.P2PTransactionEngine
import com.jalrano.m3.pay.db.fenToYuan

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 卖家核销：核对本机收款记录，记录 pickedUpAtMs，并生成服务费账单。
 */
suspend fun ProfileActivity.verifyPickup(orderId: String) {
    val dao = P2PTransactionEngine.transactionDao
    if (dao == null) {
        Log.w("VAID-M5-SHOP", "核销失败：transactionDao 未注入")
        return
    }
    val tx = dao.getByOrderId(orderId)
    // Only the first eight characters of the order id go into the log.
    Log.i("VAID-M5-SHOP",
        "核销核对 order=${orderId.take(8)}… 本机记录=${tx?.let { "isPayee=${it.isPayee} real=${it.isRealTransaction} pickedUp=${it.pickedUpAtMs}" } ?: "无"}")

    // A missing record and one where this device is not the payee get the same rejection.
    if (tx == null || !tx.isPayee) {
        showResult("❌ 核销失败", "本机没有这笔订单的收款记录（这不是你店里的单）")
        return
    }
    if (!tx.isRealTransaction) {
        showResult("❌ 核销失败", "该记录是非商业往来，不是店铺订单，无核销凭证")
        return
    }
    // Once pickedUpAtMs is set, any later verification of the same order stops here.
    if (tx.pickedUpAtMs != null) {
        showResult("⚠️ 请勿重复核销", "该订单已于 ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(tx.pickedUpAtMs!!))} 核销过")
        return
    }

    val now = System.currentTimeMillis()
    // Pickup is stamped before billing. A bill already made from the receipt is shown as it is;
    // only when there is none the exemption notice is shown.
    dao.markPickedUp(orderId, now)

    val billDao = M2Database.get(this).serviceFeeBillDao()
    // If onOrderCompleted returns null, the bill already stored for this order is used instead.
    // Null from both leads to the exemption notice.
    val bill = ServiceFeeBillingEngine.onOrderCompleted(billDao, orderId, tx.totalAmountFen, 100)
        ?: billDao.byOrder(orderId)
    val amtYuan = tx.totalAmountFen.fenToYuan().toPlainString()
    val netYuan = tx.sellerNetFen.fenToYuan().toPlainString()
    val feeNotice = if (bill == null)
        "\n\n🔧 vaid 灰度内测版。当前所有交易暂免技术服务费。"
    else "\n\n${ServiceFeeBillingEngine.billNoticeText(bill)}"

    showResult(
        "✅ 核销成功",
        "订单金额 ¥$amtYuan（实收 ¥$netYuan）\n交付已确认，核销记录仅存本机。$feeNotice"
    )
}
