package com.jalrano.m1.contract

/**
 * 交易标识符
 */
@JvmInline
value class TradeId(val value: String)
