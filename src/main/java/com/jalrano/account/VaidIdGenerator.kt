package com.jalrano.account

import java.security.SecureRandom

/**
 * vaidId 生成器
 *
 * 格式：`vaid-` + 6 位随机字符（小写字母+数字，共 32^6 ≈ 10.7 亿空间）
 *
 * 设计要点：
 * - 使用 SecureRandom，防预测（不用 Random()）
 * - 实际碰撞检测交给 Dao.countByVaidId()，生成器只关心格式合法性
 *
 * 字符集（32 个，去除易混淆的 0/o/1/l）：
 *   a-z 去 l/o (24) + 2-9 (8)
 */
object VaidIdGenerator {

    private const val PREFIX = "vaid-"
    private const val LENGTH = 6

    /** 32 个候选字符（去 0/o/1/l 避免视觉混淆） */
    private const val ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789"

    private val random = SecureRandom()

    /**
     * 生成一个候选 vaidId（不查重，不入库）。
     * 调用方负责用 UserAccountDao.countByVaidId() 判重后再正式使用。
     */
    fun candidate(): String {
        val sb = StringBuilder(PREFIX)
        repeat(LENGTH) {
            sb.append(ALPHABET[random.nextInt(ALPHABET.length)])
        }
        return sb.toString()
    }

    /**
     * 格式校验：`vaid-` 前缀 + 6 个字母数字
     * （纯格式校验，碰撞需走 DB）
     */
    fun isValidFormat(value: String): Boolean {
        // "vaid-" (5) + 6 = 11 characters.
        if (value.length != PREFIX.length + LENGTH) return false
        if (!value.startsWith(PREFIX)) return false
        val tail = value.substring(PREFIX.length)
        // Uppercase letters and 0/o/1/l fail here.
        return tail.all { it in ALPHABET }
    }

    /**
     * 碰撞重试生成（调用方传入 Dao）：
     * 默认最多重试 10 次。
     *
     * @throws IllegalStateException maxRetry 次全碰撞（视为系统故障）
     */
    suspend fun allocate(
        dao: com.jalrano.account.UserAccountDao,
        maxRetry: Int = 10
    ): String {
        // A maxRetry of 0 or less runs no attempt and goes straight to the error.
        repeat(maxRetry) {
            val id = candidate()
            // Accepted only when no existing row already holds this id.
            if (dao.countByVaidId(id) == 0) return id
        }
        error("vaidId 分发连续 $maxRetry 次撞号 —— 请检查随机源")
    }
}
