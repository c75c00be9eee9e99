package com.jalrano.m1.contract

/** 关闭原因：根因枚举 + 用户可读释义 + 原始细节。 */
data class CloseReason(
    val cause: CloseCause,
    val userMessage: String,
    val detail: String? = null,
    val natFailure: NatFailureCode? = null,
    val atMs: Long = System.currentTimeMillis(),
)
