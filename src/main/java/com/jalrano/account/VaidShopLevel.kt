/*
 * Defines five shop certification tiers. Each tier pairs a label, a badge, a per-transaction limit
 * in fen (null means unlimited) and an advanced-template flag.
 */
package com.jalrano.account

/** L1-L5 认证级别 */
enum class VaidShopLevel(
    val label: String,
    val badge: ShopBadge,
    /** 单笔限额（分），null = 不限 */
    val singleTxLimitFen: Long?,
    /** 是否解锁高级模板 */
    val advancedTemplates: Boolean,
) {
    L1("L1 · 基础小店", ShopBadge.GRAY,     20_0000L,     false),
    L2("L2 · 认证小店", ShopBadge.GRAY,     50_0000L,     false),
    L3("L3 · 实名商户", ShopBadge.BLUE,     500_0000L,    true),
    L4("L4 · 高级商户", ShopBadge.PURPLE_GOLD, null,      true),
    L5("L5 · 企业商户", ShopBadge.GOLD,     null,         true),
}
