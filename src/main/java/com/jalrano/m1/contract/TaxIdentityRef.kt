package com.jalrano.m1.contract

/**
 * 税务身份引用
 */
@JvmInline
value class TaxIdentityRef(val value: String)
