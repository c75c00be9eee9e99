/*
 * Decides whether a chat system banner is an obsolete notice to remove, by exact match first, then
 * by prefix or keyword on emoji-marked texts.
 */
package com.jalrano.m2.ui

/**
 * 旧版对等/直连 P2P 时代遗留的系统横幅的识别。
 */
object LegacyNotices {

    private val KEYWORDS = listOf("直连", "打洞", "通道未", "信令", "连接断开", "对端已断开", "RELAY", "PeerRef")

    private val EXACT = setOf(
        "提示：需要先完成打洞才能发送消息",
        "✅ 聊天通道已就绪",
    )

    private val PREFIXES = listOf(
        "❌ 发送失败:",
        "❌ 图片发送失败：",
        "❌ 订单发送失败：",
        "❌ 应答发送失败：",
    )

    /** 是否为需要从聊天界面移除的旧版系统提示 */
    fun isObsolete(text: String): Boolean {
        val t = text.trim()
        if (t in EXACT) return true
        // Prefix and keyword checks apply only after a leading ❌ or ⚠️, so "⚠️ RELAY down" is
        // removed while plain "RELAY down" stays.
        if (!t.startsWith("❌") && !t.startsWith("⚠️")) return false
        if (PREFIXES.any { t.startsWith(it) }) return true
        return KEYWORDS.any { t.contains(it) }
    }
}
