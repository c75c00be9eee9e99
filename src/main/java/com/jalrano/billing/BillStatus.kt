/*
 * The three states a ServiceFeeBill can be in.
 */
package com.jalrano.billing

import androidx.annotation.Keep

@Keep
enum class BillStatus { UNPAID, PAID, OVERDUE }
