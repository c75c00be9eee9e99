package com.jalrano.m8.delivery

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 纯 JVM 配送费定价引擎，零 Android 依赖（只用 java.math.BigDecimal），本身不带副作用：
 * 商户侧配置定价规则（起步价 + 超出里程单价 + 最大配送半径），买家侧只消费算好的费用。
 *
 * 计费语义：
 *   - 起步：距离 ≤ [MerchantPricingRule.baseKm] 时不另收超出费，只收 [MerchantPricingRule.baseFeeFen] 一口价；
 *   - 超出：距离 > [MerchantPricingRule.baseKm] 时，按 [MerchantPricingRule.billingMode] 计算超出的单位里程数：
 *       · [BillingMode.LINEAR]：精确线性（BigDecimal，HALF_UP 四舍五入到分）；
 *       · [BillingMode.STEPPED]：不足 1km 按 1km 计（即向上取整）；
 *   - 封顶：距离 > [MerchantPricingRule.maxRadiusKm] 时，返回 [Quote.OutOfRange]（不定价，等同于“超出配送范围”）；
 *   - 总额：买家侧总价 = 商品金额（分）+ 配送费（分），全程“分”级 Long，BigDecimal 只做单公里比例扩展（防浮点误差）。
 */
object DeliveryPricingEngine {

    /** 地球平均半径（米），用于 Haversine 球面距离公式。 */
    private const val EARTH_RADIUS_M = 6_371_008.8

    /** 商户侧可配置的“超出里程计费模式”。 */
    enum class BillingMode {
        /** 精确线性按实际超出公里数计费（BigDecimal 比例扩展，HALF_UP 四舍五入到分）。 */
        LINEAR,

        /** 按整公里向上取整计费：不足 1km 按 1km 计。 */
        STEPPED,
    }

    /**
     * 商户侧可配置的定价规则。全部金额单位为“分”（Long）；
     * 公里数用 [Double] 只做里程量纲，不涉及金额。
     *
     * @param baseFeeFen    起步价（分）：距离 ≤ [baseKm] 时的固定配送费。
     * @param baseKm        起步里程（公里）：该距离内不另收超出费。
     * @param perKmFeeFen   超出 [baseKm] 后每公里的单价（分，≥0）。
     * @param maxRadiusKm   商户最大配送半径（公里）：超出此半径返回 [Quote.OutOfRange]，不给报价。
     * @param billingMode   超出里程的计费方式，默认 [BillingMode.LINEAR]（精确线性）。
     */
    data class MerchantPricingRule(
        val baseFeeFen: Long,
        val baseKm: Double,
        val perKmFeeFen: Long,
        val maxRadiusKm: Double,
        val billingMode: BillingMode = BillingMode.LINEAR,
    ) {
        /** 校验：金额/公里数均非负，且最大半径不小于起步里程；不合法返回可读的错误信息。 */
        fun validate(): String? {
            if (baseFeeFen < 0L) return "起步价不能为负"
            if (baseKm < 0.0) return "起步公里数不能为负"
            if (perKmFeeFen < 0L) return "超出里程单价不能为负"
            if (maxRadiusKm <= 0.0) return "最大配送半径必须为正"
            if (maxRadiusKm < baseKm) return "最大配送半径不能小于起步公里数"
            return null
        }
    }

    /** 距离点：WGS84 经纬度（度）。 */
    data class GeoPoint(val latitude: Double, val longitude: Double)

    /**
     * 买家侧定价结果：要么可配送并给出配送费（分），要么超出商户半径。
     *
     * 用 sealed class 让调用方无法遗漏超范围分支（没有 null）。
     */
    sealed class Quote {
        /** 可配送：配送费已算好（分）。 */
        data class Priced(val distanceMeters: Double, val deliveryFeeFen: Long) : Quote()

        /** 超出商户最大配送半径，本单不给报价。 */
        data class OutOfRange(val distanceMeters: Double, val maxRadiusKm: Double) : Quote()
    }

    /**
     * 算买家地址到商户的直线配送距离（米，Haversine 球面公式）。
     */
    fun distanceMeters(a: GeoPoint, b: GeoPoint): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val sinLat = Math.sin(dLat / 2)
        val sinLon = Math.sin(dLon / 2)
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon
        // Rounding can push h slightly above 1 for nearly opposite points, and asin of a value
        // over 1 gives NaN, so h is capped at 1.
        val c = 2 * Math.asin(Math.sqrt(h.coerceAtMost(1.0)))
        return EARTH_RADIUS_M * c
    }

    /**
     * 算一笔订单的配送费。
     *
     * @param distanceMeters 买家地址到商户的直线距离（米），调用方用 [distanceMeters] 算，或直接传业务侧已知距离。
     * @param rule           商户的定价规则。
     * @return [Quote.Priced]（含配送费）或 [Quote.OutOfRange]（商户半径外）。
     * @throws IllegalArgumentException 距离为负，或 [rule] 本身不合法。
     */
    fun calculateFee(distanceMeters: Double, rule: MerchantPricingRule): Quote {
        // NaN also fails this check, so a NaN distance throws instead of being priced.
        require(distanceMeters >= 0) { "距离不能为负：$distanceMeters" }
        // The rule is checked on every call, so a rule built without validate() still cannot give
        // a quote.
        rule.validate()?.let { error -> throw IllegalArgumentException("商户定价规则非法：$error") }

        val distanceKm = distanceMeters / 1000.0
        // The comparison is strict, so a distance exactly equal to maxRadiusKm is still priced.
        if (distanceKm > rule.maxRadiusKm) {
            return Quote.OutOfRange(distanceMeters = distanceMeters, maxRadiusKm = rule.maxRadiusKm)
        }

        // 起步距离内只收一口价，不算超出费。
        val overExtraKm = (distanceKm - rule.baseKm).coerceAtLeast(0.0)
        // Example with perKmFeeFen 150 and 2.3 km over base: LINEAR gives 345 fen, STEPPED bills 3
        // km for 450 fen.
        val billableKm = when (rule.billingMode) {
            // BigDecimal(Double) keeps the exact binary value of the Double, so the product may
            // sit a hair off the decimal figure before rounding.
            BillingMode.LINEAR -> BigDecimal(overExtraKm)
            // Any fraction counts as a whole km, so 2.0000001 km is billed as 3 km.
            BillingMode.STEPPED -> BigDecimal(Math.ceil(overExtraKm).toLong())
        }
        // HALF_UP rounds 349.5 fen to 350. longValueExact throws ArithmeticException if the
        // product does not fit in a Long.
        val over = BigDecimal(rule.perKmFeeFen).multiply(billableKm)
            .setScale(0, RoundingMode.HALF_UP)
            .longValueExact()

        return Quote.Priced(
            distanceMeters = distanceMeters,
            deliveryFeeFen = rule.baseFeeFen + over,
        )
    }

    /**
     * 便捷重载：直接用两个经纬度算距离再定价（买家地址 → 商户地址）。
     */
    fun calculateFee(merchant: GeoPoint, dropOff: GeoPoint, rule: MerchantPricingRule): Quote =
        calculateFee(distanceMeters(merchant, dropOff), rule)

    /**
     * 算买家侧订单合计（分）：商品金额（分）+ 配送费（分）。
     *
     * @param goodsFen 商品金额（分），必须为正，否则抛 [IllegalArgumentException]。
     * @param quote    定价结果；[Quote.OutOfRange] 时调用方应先拦截，不应走到这里。
     */
    fun orderTotalFen(goodsFen: Long, quote: Quote.Priced): Long {
        // Zero is rejected as well, so an order with no goods cannot get a total.
        require(goodsFen > 0) { "商品金额必须为正（分）：$goodsFen" }
        return goodsFen + quote.deliveryFeeFen
    }
}
