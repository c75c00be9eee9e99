/*
 * Marks each given unpaid bill as paid with one shared timestamp and asks the overdue interceptor
 * to restore the account. It then toasts and reloads the profile.
 */
package com.jalrano

import com.jalrano.billing.BillOverdueInterceptor
import com.jalrano.billing.ServiceFeeBill
import com.jalrano.m2.db.M2Database

/**
 * 账单结清：逐笔 markPaid 写回已缴，再调用 restoreIfCleared。
 */
suspend fun ProfileActivity.settleUnpaidBills(
    unpaid: List<ServiceFeeBill>,
    db: M2Database
) {
    val now = System.currentTimeMillis()
    unpaid.forEach { db.serviceFeeBillDao().markPaid(it.billId, now) }
    // Runs after all markPaid calls, so every listed bill is already written as paid.
    BillOverdueInterceptor.restoreIfCleared(db.serviceFeeBillDao(), db.userAccountDao(), now)

    toast("已登记缴费，感谢支持")
    reload()
}
