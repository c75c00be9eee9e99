/*
 * Gives each order state a fixed integer code; fromCode searches the entries in order, e.g. 3
 * yields REJECTED and 9 yields DRAFT.
 */
package com.jalrano.m2.db

/**
 * 订单状态，[code] 为持久化编码。
 * 未知编码经 [Companion.fromCode] 回退为 DRAFT。
 */
enum class OrderState(val code: Int) {
    DRAFT(0),
    PROPOSED(1),
    ACCEPTED(2),
    REJECTED(3),
    CANCELLED(4);

    companion object {
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: DRAFT
    }
}
