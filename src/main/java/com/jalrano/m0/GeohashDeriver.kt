package com.jalrano.m0

/**
 * 纯本地、确定性、无网络的 geohash 派生器。
 *
 * 派生：标准 geohash —— 经度 / 纬度交错二分，每 5 位 base-32 一符，
 * 固定深度（默认 7）。确定性无状态：同一点永远得到同一格 id。
 * [deriveNeighborhood] 取该格真实相邻格 + 自身（至多 9 格），
 * [toChannelId] 由协议常量导出。
 */
class GeohashDeriver(
    private val config: M0Config = M0Config.DEFAULT,
) {
    /** 按坐标派生 geohash 网格 id（确定性，无网络）。 */
    fun deriveGridId(point: GeoPoint): GridId {
        // 浮点容差：量化到 1e-7 度（~1 cm）后再编码，抵消 IEEE-754 舍入，
        // 使位于格子近边精确界（如 lat=0,lon=0）的点仍得到规范的预期格子。
        val lat = quantize(point.lat)
        val lon = quantize(point.lon)
        val (lonBits, latBits) = bitsOf(config.precision)
        val x = lonToIndex(lon, lonBits) // 经度轴索引
        val y = latToIndex(lat, latBits) // 纬度轴索引
        return GridId(encode(y, x, config.precision))
    }

    /**
     * 由格子派生 3×3 邻域。
     *
     * 真实 geohash 相邻格：解码 (y, x) 索引，对 dx,dy ∈ {-1,0,+1}
     * 做确定性重编码；纬度越界的格子跳过，经度在 ±180° 处环绕。
     * 结果有序（y 外层、x 内层）。
     */
    fun deriveNeighborhood(grid: GridId): List<GridId> {
        val (x, y) = decodeIndices(grid.value) ?: return listOf(grid) // 畸形输入回退自身
        // Bit counts come from the input's length, not config.precision, so neighbours keep the
        // input's precision.
        val (lonBits, latBits) = bitsOf(grid.value.length)
        val xDim = 1 shl lonBits
        val yMax = (1 shl latBits) - 1
        val cells = LinkedHashSet<GridId>(M0Params.NEIGHBORHOOD_SIZE)
        for (dy in -1..1) {
            for (dx in -1..1) {
                val y2 = y + dy
                // Rows past a pole are dropped, so a polar-row cell yields six ids, not nine.
                if (y2 !in 0..yMax) continue // 纬度不环绕（跨极点被抑制）
                // The double modulo keeps the index non-negative: with 18 longitude bits, x=0 and
                // dx=-1 give ((-1 % 262144) + 262144) % 262144 = 262143.
                val x2 = ((x + dx) % xDim + xDim) % xDim // 经度环绕
                // encode takes the latitude index first, the reverse of decodeIndices' (x, y)
                // pair.
                cells.add(GridId(encode(y2, x2, grid.value.length)))
            }
        }
        return cells.toList()
    }

    /**
     * 由格子导出频道 —— 频道为全局协议命名空间频道，
     * 无论 [grid] 取值如何。
     */
    fun toChannelId(grid: GridId): ChannelId = M0Config.channelOf(config)

    // ---- 内部工具 ----

    /** 把 (latIdx, lonIdx) 在 [precision] base-32 符（5·precision 位）下编码为标准 geohash 串。 */
    internal fun encode(latIdx: Int, lonIdx: Int, precision: Int): String {
        val totalBits = precision * 5
        // An odd bit total gives longitude the extra bit: precision 7 means 35 bits, 18 for
        // longitude and 17 for latitude.
        val xBits = (totalBits + 1) / 2
        val yBits = totalBits / 2
        val sb = StringBuilder(precision)
        var value = 0
        var bits = 0
        for (b in 0 until totalBits) {
            // 第 b 位：偶数位取经度，奇数位取纬度（均 MSB 优先）
            val bit = if (b % 2 == 0) (lonIdx ushr (xBits - 1 - b / 2)) else (latIdx ushr (yBits - 1 - b / 2))
            value = (value shl 1) or (bit and 1)
            bits++
            if (bits == 5) {
                sb.append(BASE32[value])
                value = 0
                bits = 0
            }
        }
        return sb.toString()
    }

    /** 把 base-32 geohash 串解码回 (xIdx, yIdx) 轴索引；空串或遇无效字符返回 null。 */
    internal fun decodeIndices(grid: String): Pair<Int, Int>? {
        if (grid.isEmpty()) return null
        var x = 0
        var y = 0
        val totalBits = grid.length * 5
        for (b in 0 until totalBits) {
            // Uppercase input is accepted, but re-encoded neighbours come back lowercase.
            val idx = BASE32.indexOf(grid[b / 5].lowercaseChar())
            if (idx < 0) return null // 拒绝无效字符
            val bit = (idx ushr (4 - (b % 5))) and 1
            if (b % 2 == 0) x = (x shl 1) or bit else y = (y shl 1) or bit
        }
        return x to y
    }

    /**
     * 取 [precision] 符 base-32 对应的 (xBits, yBits)：经度位数（偶数位） ≥ 纬度位数（奇数位）。
     */
    private fun bitsOf(precision: Int): Pair<Int, Int> {
        val totalBits = precision * 5
        val xBits = (totalBits + 1) / 2
        val yBits = totalBits / 2
        return xBits to yBits
    }

    /** 把经度 lon ∈ [-180, 180] 映射为 [0, 2^xBits-1] 内的整数格子索引。 */
    private fun lonToIndex(lon: Double, xBits: Int): Int {
        val dim = 1 shl xBits
        val idx = Math.floor((lon + 180.0) / 360.0 * dim).toInt()
        // Clamping puts lon=180 in the easternmost cell instead of index dim, and pins
        // out-of-range input to the edge.
        return idx.coerceIn(0, dim - 1)
    }

    /** 把纬度 lat ∈ [-90, 90] 映射为 [0, 2^yBits-1] 内的整数格子索引。 */
    private fun latToIndex(lat: Double, yBits: Int): Int {
        val dim = 1 shl yBits
        val idx = Math.floor((lat + 90.0) / 180.0 * dim).toInt()
        return idx.coerceIn(0, dim - 1)
    }

    /** 量化到 1 / 1e7 度（~1 cm），抵消 IEEE-754 舍入，使边界确定性。 */
    private fun quantize(v: Double): Double {
        var scale = 1.0
        repeat(QUANTIZE_DECIMALS) { scale *= 10.0 }
        // Example: 0.12345678 becomes 1234567.8, rounds to 1234568, then 0.1234568.
        return Math.round(v * scale) / scale
    }

    companion object {
        /** 完整 geohash base32 字符集（小写，排除 a/i/l/o）。 */
        const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

        /** 量化小数位数（1 / 10^7 度 ≈ 1 cm）。 */
        private const val QUANTIZE_DECIMALS = 7
    }
}
