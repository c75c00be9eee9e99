package com.jalrano.m2.intent

/**
 * 结构化的"买家正在找什么"。
 *
 * 字段含义：
 * - category：商品分类（如 "electronics.scooter"）。
 * - maxPriceMinorUnits：用户说的最高价（null = 未指定）。
 * - keywords：自由关键词。
 * - confidence：置信度。
 * - geohashPrecision：建议的空间精度（步行 7 / 同城 6 / 不限 0）。
 */
data class ParsedIntent(
    val rawText: String,
    val category: String?,
    val maxPriceMinorUnits: Long?,
    val keywords: List<String>,
    val confidence: Double,
    val geohashPrecision: Int,
)
