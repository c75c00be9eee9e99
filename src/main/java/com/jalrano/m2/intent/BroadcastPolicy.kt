package com.jalrano.m2.intent

import com.jalrano.m0.GeoPoint
import com.jalrano.m0.GeohashDeriver

/** 广播子策略：距离/范围分档 + 广播过滤。 */
object BroadcastPolicy {

    /**
     * geohashPrecision is the number of leading geohash characters kept; e.g. for "wx4g0ecx", WALK
     * gives "wx4g0ec" and CITY gives "wx4g0e".
     */
    enum class Range(val geohashPrecision: Int, val label: String) {
        WALK(7, "附近（步行可达）"),
        CITY(6, "同城"),
        /**
         * Precision 0 trims any geohash to an empty string, and shouldBroadcast returns false for
         * this range.
         */
        ANY(0, "不限（不广播）"),
    }

    /** 把完整 geohash 由当前范围裁剪到对应精度（WALK=7 → CITY=6 → ANY=0） */
    fun trimToRange(geohash: String, range: Range): String =
        geohash.take(range.geohashPrecision.coerceAtMost(geohash.length))

    /** 该范围是否应产生 geohash 广播（ANY = 不广播） */
    fun shouldBroadcast(range: Range): Boolean = range != Range.ANY

    /** 给定坐标 + 范围 → 用于广播的裁剪后 geohash（ANY 裁剪为空串） */
    fun bcastGeohashFor(deriver: GeohashDeriver, point: GeoPoint, range: Range): String =
        trimToRange(deriver.deriveGridId(point).value, range)
}
