/*
 * Matches supply registrations to seeks by exact commitment hash and geohash prefix, and hands
 * back the supplier's endpoint. Each entry holds a hash, geohash, endpoint and registration time,
 * kept in one list. Every public method is synchronized and removes expired entries before it
 * reads or changes the list. A successful seek removes the entry it matched, so each registration
 * can be consumed once.
 */
package com.jalrano.m1.gateway

import kotlin.text.Regex

/**
 * 接入网关智能路由 Demo
 *
 * 网关只做"哈希 + 地理前缀"匹配：供方上报 supply 承诺值、geohash 与网络端点（IP/Port），
 * 买方携带 seek 承诺值 + geohash 寻址，命中后把对方端点返回给调用方。
 *
 *  - [CloudSignalRouter] 只保存 hash + geohash + 端点，不持有任何数据面内容。
 *  - 命中后匹配条目立即从索引中删除；超过 TTL 的条目会被淘汰。
 */
class CloudSignalRouter(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val entryTtlMs: Long = DEFAULT_TTL_MS,
    private val geohashPrefixLen: Int = DEFAULT_GEOHASH_PREFIX,
) {

    data class NodeEndpoint(val host: String, val port: Int)

    sealed class RouteOutcome {
        /** 撮合成功：返回对方仓的端点供双方直接握手 */
        data class Matched(val peerEndpoint: NodeEndpoint) : RouteOutcome()
        object NotFound : RouteOutcome()
    }

    private data class SupplyEntry(
        val supplyHash: String,
        val geohash: String,
        val endpoint: NodeEndpoint,
        val registeredAtMs: Long,
    )

    // Only the @Synchronized methods touch this list; evictExpired has no lock of its own and
    // relies on its callers holding one.
    private val supplyIndex = mutableListOf<SupplyEntry>()

    /** 供方上报自己的 supply 承诺值与地理位置；同一承诺值只保留最新一条 */
    @Synchronized
    fun registerSupply(supplyHash: String, geohash: String, endpoint: NodeEndpoint) {
        requireHash(supplyHash)
        requireGeohash(geohash)
        /**
         * Counted after validation, so rejected input is not counted, but a seek that returns
         * NotFound is.
         */
        signalingMessageCount++
        evictExpired()
        /**
         * Removing before adding keeps at most one entry per hash; re-registering replaces the
         * endpoint and restarts the TTL.
         */
        supplyIndex.removeAll { it.supplyHash == supplyHash }
        supplyIndex.add(SupplyEntry(supplyHash, geohash, endpoint, clock()))
    }

    /**
     * 买方携带 seek 承诺值 + 地理哈希发起寻址。
     * 只匹配 hash 相等且 geohash 前缀一致的条目；
     * 命中则把对方端点返回给调用方，并立即从索引中删除该条目（一次性消费）。
     */
    @Synchronized
    fun seekSupply(intentHash: String, geohash: String): RouteOutcome {
        requireHash(intentHash)
        requireGeohash(geohash)
        signalingMessageCount++
        evictExpired()
        // The validator allows 4 to 12 characters, so a 4- or 5-character seek geohash is used
        // whole, giving a coarser match; "wx4g0bkz" becomes "wx4g0b".
        val prefix = geohash.take(geohashPrefixLen)
        val hit = supplyIndex.firstOrNull {
            it.supplyHash == intentHash && it.geohash.startsWith(prefix)
        } ?: return RouteOutcome.NotFound
        // Consumed here, so a second seek with the same hash gets NotFound until the supplier
        // registers again.
        supplyIndex.remove(hit)
        return RouteOutcome.Matched(hit.endpoint)
    }

    @Synchronized
    fun indexSize(): Int {
        evictExpired()
        return supplyIndex.size
    }

    /** 信令业务笔数：只计数，不记录任何内容 */
    var signalingMessageCount = 0L
        private set

    /** 网关数据面业务量，始终为 0 */
    var dataPlaneMessageCount = 0L
        private set

    private fun evictExpired() {
        val now = clock()
        // Strict comparison: with the 600000 ms default, an entry registered at 0 survives at
        // now=600000 and is removed at 600001.
        supplyIndex.removeAll { now - it.registeredAtMs > entryTtlMs }
    }

    private fun requireHash(h: String) =
        require(h.matches(Regex("^[0-9a-f]{32}$"))) { "哈希须为 32 位小写十六进制承诺值" }

    private fun requireGeohash(g: String) =
        require(g.matches(Regex("^[0-9b-hjkmnp-z]{4,12}$"))) { "geohash 格式非法" }

    companion object {
        const val DEFAULT_TTL_MS: Long = 10 * 60 * 1000L
        const val DEFAULT_GEOHASH_PREFIX = 6
    }
}
