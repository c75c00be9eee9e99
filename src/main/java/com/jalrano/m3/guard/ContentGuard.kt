/*
 * Screens message text against a local keyword blacklist, both before sending and after receiving;
 * both directions share one scan that strips whitespace and punctuation and returns Pass or the
 * category of the first hit.
 */
package com.jalrano.m3.guard

/**
 * 内容合规拦截器 — 离线挂载。
 *
 * 使用本地关键词黑名单匹配，不依赖外部 API。
 * 用于发消息 / 收消息前的预过滤。
 *
 * 注意：词库刻意精简至演示级别。
 */
object ContentGuard {

    sealed class Verdict {
        object Pass : Verdict()
        data class Blocked(val category: String) : Verdict()
    }

    const val BLOCKED_PLACEHOLDER = "⚠️ [该消息包含违规内容，已被本机拦截]"

    /**
     * 黑名单：类别 -> 词条。命中即拦截。
     */
    private val BANNED: Map<String, List<String>> = mapOf(
        // 涉诈关键词
        "涉诈关键词" to listOf("刷单返利", "跑分", "代收款", "洗钱"),
        // 违禁交易
        "违禁交易" to listOf("枪支", "毒品", "假证", "银行卡四件套"),
        // 违规引流
        "违规引流" to listOf("加微信转账", "绕过平台交易")
    )

    fun checkOutbound(text: String): Verdict = scan(text)
    fun checkInbound(text: String): Verdict = scan(text)

    private fun scan(text: String): Verdict {
        if (text.isBlank()) return Verdict.Pass
        // 小写并去除空白与标点，防止以分隔符规避匹配
        val normalized = text.lowercase()
            .replace(Regex("[\\s\\p{Punct}\\p{P}\\p{Z}]+"), "")
        // mapOf keeps declaration order, so the first listed category with a hit wins; e.g. "刷
        // 单-返利" normalizes to "刷单返利" and returns Blocked("涉诈关键词").
        for ((category, words) in BANNED) {
            for (w in words) {
                if (normalized.contains(w)) return Verdict.Blocked(category)
            }
        }
        return Verdict.Pass
    }
}
