package com.jalrano.m3.pay

import java.math.BigDecimal

/** 已缴税记录（只读审计字段） */
data class TaxRecord(
    val taxId: String,
    val feeBase: BigDecimal,     // 计税基数
    val taxAmount: BigDecimal,   // 应缴税额
    val issueTime: Long
)
