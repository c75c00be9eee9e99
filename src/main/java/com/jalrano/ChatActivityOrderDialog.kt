/*
 * Passes the order dialog's amount and note unchanged to sendOrderRequest.
 */
package com.jalrano

import java.math.BigDecimal

/** 从订单弹窗发送订单请求。 */
suspend fun ChatActivity.submitOrderFromDialog(amount: BigDecimal, note: String) {
    sendOrderRequest(amount, note)
}
