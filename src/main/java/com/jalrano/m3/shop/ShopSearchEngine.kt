/*
 * Ranks shop items for browsing and for search. rank multiplies a budget-closeness weight, an
 * age-decay weight and a credit factor clamped to 0.3..1.0, and deal pages that ranking three at a
 * time, reshuffling with a round-numbered seed after each full pass. search sums keyword grade, a
 * distance term and credit, and drawCards takes the first three cards not yet shown. Both rankers
 * drop inactive items and items with a non-positive price.
 */
package com.jalrano.m3.shop

import com.jalrano.m3.pay.db.ShopItemEntity
import kotlin.math.abs
import kotlin.random.Random

/**
 * 店铺搜索排序 = 价格 × 时间 × 信任。引擎（[rank]）保持纯函数。
 *
 * `creditOf` 默认返回满分 100；
 * 价格权重未给预算时为 1.0，给了预算按接近度递减；时间权重按上架时长衰减。
 */
object ShopSearchEngine {

    data class Scored(val item: ShopItemEntity, val score: Double)

    /**
     * @param budgetFen 可选预算（分）。未设时价格权重为常量，价格不影响相对排序。
     * @param creditOf 店铺信任分查询（0..100），缺省返回满分。
     * @param nowMs 当前时间（毫秒），可注入便于测试。
     */
    fun rank(
        candidates: List<ShopItemEntity>,
        budgetFen: Long? = null,
        creditOf: (String) -> Int = { 100 },
        nowMs: Long = System.currentTimeMillis(),
    ): List<Scored> =
        candidates
            .filter { it.active && it.priceFen > 0 }
            .map { it -> Scored(it, priceWeight(it.priceFen, budgetFen) * freshnessWeight(it.createdAtMs, nowMs) * (creditOf(it.ownerRef) / 100.0).coerceIn(0.3, 1.0)) }
            .sortedByDescending { it.score }

    /** 价格权重：未给预算为 1.0；给了预算按与预算接近度递减（越贴近预算越高），下限 0.2。 */
    private fun priceWeight(priceFen: Long, budgetFen: Long?): Double {
        // A missing or non-positive budget yields a constant weight, which also avoids dividing by
        // zero below.
        if (budgetFen == null || budgetFen <= 0) return 1.0
        val diff = abs(priceFen - budgetFen).toDouble()
        // Example: with a budget of 1000 and a price of 1200, diff is 200 and the weight is 0.8; a
        // price of 3000 gives -1.0, which is clamped to the 0.2 floor.
        return (1.0 - diff / budgetFen).coerceIn(0.2, 1.0)
    }

    /** 时间权重：刚上架近似满权重，随后在一周内线性衰减。 */
    private fun freshnessWeight(createdAtMs: Long, nowMs: Long): Double {
        // A creation time after nowMs clamps to age 0, so the item scores as brand new; at 3.5
        // days the weight is 1 − 0.5 × 0.7 = 0.65.
        val age = (nowMs - createdAtMs).coerceAtLeast(0)
        // 7 天内视作新鲜；超过一周降到 0.3。
        return if (age < FRESH_WINDOW_MS) 1.0 - (age.toDouble() / FRESH_WINDOW_MS) * 0.7 else 0.3
    }

    /**
     * 摇一摇（shake-to-redraw）翻页。
     *
     * 每次拉 [CARDS_PER_DRAW] 张；首轮照搬排序，之后每轮用**种子**重排 `pool`
     * （轮次作种子，同一 `(pool, drawIndex)` 结果完全相同）。
     * `drawIndex / perDraw` 表示「已抖过几次」，`drawIndex % perDraw` 表示该轮内的页号。
     */
    fun deal(pool: List<Scored>, drawIndex: Int): List<Scored> {
        if (pool.isEmpty()) return emptyList()
        // perDraw is the page count, rounded up: a pool of 7 gives (7 + 2) / 3 = 3 pages.
        val perDraw = (pool.size + CARDS_PER_DRAW - 1) / CARDS_PER_DRAW
        val reshuffleRound = drawIndex / perDraw
        val order =
            if (reshuffleRound == 0) pool
            else pool.shuffled(Random(reshuffleRound.toLong())) // 种子重排 = 稳定翻卡
        // Example with 3 pages: drawIndex 4 is round 1, page 1, so offset 3 selects items 3..5 of
        // the round-1 shuffle.
        val offset = (drawIndex % perDraw) * CARDS_PER_DRAW
        // The last page may be short: with 7 items, page 2 starts at offset 6 and returns one
        // item.
        return order.subList(offset, minOf(offset + CARDS_PER_DRAW, order.size))
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 兴趣搜索 + 抽卡（纯函数，便于测试；关键词命中度由调用方算好注入）。
    // ─────────────────────────────────────────────────────────────────────────

    /** 一张候选卡及其排序用中间量。 */
    data class Card(
        val item: ShopItemEntity,
        /** 综合排序分（越大越前）：关键词契合 + 距离近 + 信任高。 */
        val score: Double,
        val distanceKm: Double,
        val credit: Int, // 0..100
        val keywordGrade: Double, // 0..1
    )

    /**
     * 搜索候选 → 排序。综合度 = 关键词契合 + 距离近 + 信任。保持纯函数：
     * 关键词命中度 / 距离 / 信任由调用方算好注入。已下架或无价格的商品会被过滤。
     */
    fun search(
        candidates: List<ShopItemEntity>,
        keywordGradeOf: (ShopItemEntity) -> Double,
        distanceKmOf: (ShopItemEntity) -> Double,
        creditOf: (String) -> Int = { 100 },
    ): List<Card> = candidates
        .filter { it.active && it.priceFen > 0 }
        .map { s ->
            val kw = keywordGradeOf(s).coerceIn(0.0, 1.0)
            val d = distanceKmOf(s).coerceAtLeast(0.0)
            val c = creditOf(s.ownerRef).coerceIn(0, 100)
            // The score ranges over 0..2.0; for example, grade 0.5, 1 km and credit 80 give 0.5 +
            // 0.3 + 0.32 = 1.12.
            val score = kw * 1.0 + (1.0 / (d + 1.0)) * 0.6 + (c / 100.0) * 0.4
            Card(s, score, d, c, kw)
        }
        .sortedByDescending { it.score }

    /**
     * 抽卡：从排序好的候选里，跳过 `excludeIds` 中已展示过的卡，取前 3 张
     * （不足 3 张即皆抽）。
     */
    fun drawCards(pool: List<Card>, excludeIds: Set<Long>): List<Card> =
        pool.asSequence().filter { it.item.id !in excludeIds }.take(CARDS_PER_DRAW).toList()

    /** 一揽几张卡。 */
    const val CARDS_PER_DRAW = 3

    private const val FRESH_WINDOW_MS = 7L * 24 * 60 * 60 * 1000
}
