package com.jalrano.m1.contract

/**
 * 钱包标识符
 */
@JvmInline
value class WalletId(val value: String)
