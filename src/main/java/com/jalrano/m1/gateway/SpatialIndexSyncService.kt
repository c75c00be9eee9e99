/*
 * Publishes a supply item to the routing cluster as only a 32-character lowercase hex content hash
 * plus a geohash cell. syncSupplyAt first encodes latitude and longitude at maxGeohashPrecision.
 * syncSupply then runs assertNoProfileLeak and calls router.registerSupply only when that check
 * returns null. A non-null return from these methods is the rejection reason, and the geohash
 * encoder is a stateless companion function.
 */
package com.jalrano.m1.gateway

/**
 * 供给侧地图涟漪 — SpatialIndexSyncService。
 *
 * "我有特定物品时，只同步 ID + 模糊坐标到路由集群，而非上传完整 Profile。"
 *
 * ## 云端分流轨
 *   只同步 ID（contentHash）+ 模糊坐标（geohash）。
 *
 * ## 防追踪铁律
 *   geohash 精度默认最高 7（约 150m 格子），不暴露精确门牌。
 *   路由网关只收 ContentHash + GeoHash 元组。
 */
class SpatialIndexSyncService(
    private val router: CloudSignalRouter,
    /** 允许的最高精度——默认 7（≈150m 格子），更高精度等价于上报门牌 */
    private val maxGeohashPrecision: Int = MAX_GEOHASH_PRECISION,
) {

    companion object {
        /** 默认最高精度：geohash-precision=7——防追踪铁律 */
        const val MAX_GEOHASH_PRECISION = 7

        private const val GEOHASH_ALPHABET = "0123456789bcdefghjkmnpqrstuvwxyz"

        /**
         * 把经纬度编码为 geohash 字符串。
         *
         * 自包含最小实现，只依赖 Kotlin stdlib。
         * 每 5 bit 一字符，经度与纬度交替取位（从经度开始）。*/
        fun encodeGeohash(latitude: Double, longitude: Double, precision: Int): String {
            require(precision in 1..12) { "geohash 精度须在 1..12" }
            require(latitude in -90.0..90.0 && longitude in -180.0..180.0) { "坐标越界" }

            var latRange = Pair(-90.0, 90.0)
            var lonRange = Pair(-180.0, 180.0)
            val result = StringBuilder()
            var evenBit = true

            // Each pass of this loop emits one character from five bits. evenBit carries across
            // characters, so the bits alternate globally, starting with longitude.
            while (result.length < precision) {
                var idx = 0
                for (bit in 0 until 5) {
                    if (evenBit) {
                        // lon
                        val mid = (lonRange.first + lonRange.second) / 2.0
                        // Using >= sends a value exactly on the midpoint into the upper half, so
                        // longitude 180 or latitude 90 stays inside the final range. For example,
                        // longitude 0.0 against midpoint 0.0 yields bit 1.
                        if (longitude >= mid) { idx = (idx shl 1) or 1
                            lonRange = Pair(mid, lonRange.second) }
                        else {
                            idx = idx shl 1
                            lonRange = Pair(lonRange.first, mid)
                        }
                    } else {
                        // lat
                        val mid = (latRange.first + latRange.second) / 2.0
                        if (latitude >= mid) { idx = (idx shl 1) or 1
                            latRange = Pair(mid, latRange.second) }
                        else {
                            idx = idx shl 1
                            latRange = Pair(latRange.first, mid)
                        }
                    }
                    evenBit = !evenBit
                }
                // idx always falls in 0..31, matching the 32-character alphabet. For example, bits
                // 01101 give 13, which maps to 'e'.
                result.append(GEOHASH_ALPHABET[idx])
            }

            return result.toString()
        }
    }

    data class SyncPayload(
        val contentHash: String,     // ID 层：32 位十六进制
        val geohash: String,         // 模糊坐标，防追踪界限
    )

    /**
     * 把供给同步到路由集群——只推 ID + 模糊坐标，不上传完整内容（Profile）。
     *
     * 注册成功返回 null；校验不通过返回原因字符串。
     */
    fun syncSupply(payload: SyncPayload, endpoint: CloudSignalRouter.NodeEndpoint): String? {
        // 防追踪铁律：形状与精度校验
        val issue = assertNoProfileLeak(payload)
        /**
         * Returning here means a rejected payload never reaches the router.
         */
        if (issue != null) return issue

        router.registerSupply(
            supplyHash = payload.contentHash,
            geohash = payload.geohash,
            endpoint = endpoint,
        )
        return null
    }

    /**
     * 便捷入口：本地坐标 → maxGeohashPrecision 精度的 geohash → 推送。
     */
    fun syncSupplyAt(
        contentHash: String,
        latitude: Double,
        longitude: Double,
        endpoint: CloudSignalRouter.NodeEndpoint,
    ): String? {
        // If maxGeohashPrecision lies outside 1..12, encodeGeohash throws here instead of a reason
        // string being returned.
        val payload = SyncPayload(
            contentHash = contentHash,
            geohash = encodeGeohash(latitude, longitude, maxGeohashPrecision),
        )
        return syncSupply(payload, endpoint)
    }

    /**
     * 位位校验——确认 SyncPayload 不夹带 Profile 数据。
     *
     * 形状卡死：contentHash 32 位 hex / geohash 长度 ≤ maxGeohashPrecision——
     * 明文字符串无论如何包装都装不进这个形状。
     */
    fun assertNoProfileLeak(payload: SyncPayload): String? {
        // Only lowercase hex passes, so uppercase digests are rejected.
        if (!Regex("^[0-9a-f]{32}$").matches(payload.contentHash)) {
            return "contentHash 必须是 32 位十六进制承诺值（明文装不进这个形状）"
        }
        // The character class matches GEOHASH_ALPHABET, which leaves out a, i, l and o. The length
        // cap of 12 equals the encoder's upper limit.
        if (!Regex("^[0-9b-hjkmnp-z]{1,12}$").matches(payload.geohash)) {
            return "geohash 含非法字符"
        }
        // This check runs after the character check. With the default of 7, a valid 8-character
        // geohash gets this precision message rather than the illegal-character one.
        if (payload.geohash.length > maxGeohashPrecision) {
            return "geohash 精度超限（最高 $maxGeohashPrecision 位 ≈ 150m 格子）—— 更高精度等于上报门牌，拒绝"
        }
        return null
    }
}
