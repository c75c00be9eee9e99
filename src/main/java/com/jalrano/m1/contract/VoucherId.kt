package com.jalrano.m1.contract

/**
 * 税务凭证标识符
 */
@JvmInline
value class VoucherId(val value: String)
