/*
 * Wraps a session identifier; random() fills it with a random UUID string.
 */
package com.jalrano.m1.contract

import java.util.UUID

/**
 * 会话 ID（端侧随机生成）。
 */
@JvmInline
value class SessionId(val value: String) {
    companion object {
        /** 生成随机会话 ID（UUID 字符串形式）。 */
        fun random(): SessionId = SessionId(UUID.randomUUID().toString())
    }
}
