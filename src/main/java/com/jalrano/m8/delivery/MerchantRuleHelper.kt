/*
 * Turns the text of four delivery-fee inputs into a MerchantPricingRule, or into error messages
 * keyed by the FIELD_* constants. Fees are read as yuan with at most two decimals and kept as
 * whole fen, and distances as doubles within 100. parse checks each field alone, then compares the
 * radius with the base distance, then runs the rule's own validate. summaryText turns a rule back
 * into one readable line.
 */
package com.jalrano.m8.delivery

import com.jalrano.m8.delivery.DeliveryPricingEngine.BillingMode
import com.jalrano.m8.delivery.DeliveryPricingEngine.MerchantPricingRule
import java.math.BigDecimal
import kotlin.math.abs

object MerchantRuleHelper {
    const val FIELD_BASE_FEE = "baseFee"
    const val FIELD_BASE_KM = "baseKm"
    const val FIELD_PER_KM_FEE = "perKmFee"
    const val FIELD_MAX_RADIUS = "maxRadius"

    /** 金额输入上限（元） */
    private val MAX_FEE_YUAN = BigDecimal("9999")

    /** 公里数输入上限 */
    private const val MAX_KM = 100.0

    sealed class ParseResult {
        data class Ok(val rule: DeliveryPricingEngine.MerchantPricingRule) : ParseResult()

        /** key = FIELD_* 之一；value = 对该输入框的文案 */
        data class Invalid(val fieldErrors: Map<String, String>) : ParseResult()
    }

    fun parse(
        baseFeeYuanText: String?,
        baseKmText: String?,
        perKmFeeYuanText: String?,
        maxRadiusKmText: String?,
        stepped: Boolean
    ): ParseResult {
        // LinkedHashMap keeps the errors in field order, and each when records at most one message
        // per field.
        val err = LinkedHashMap<String, String>()

        val baseFeeFen = parseYuanToFen(baseFeeYuanText)
        when {
            baseFeeFen == null -> err[FIELD_BASE_FEE] = "请填写起步价，如 3 或 3.5"
            baseFeeFen < 0L -> err[FIELD_BASE_FEE] = "起步价不能是负数"
        }

        val baseKm = parseKm(baseKmText)
        when {
            baseKm == null -> err[FIELD_BASE_KM] = "请填写起步公里数"
            baseKm < 0.0 -> err[FIELD_BASE_KM] = "起步公里数不能是负数"
        }

        val perKmFeeFen = parseYuanToFen(perKmFeeYuanText)
        when {
            perKmFeeFen == null -> err[FIELD_PER_KM_FEE] = "请填写超出后每公里的价格"
            perKmFeeFen < 0L -> err[FIELD_PER_KM_FEE] = "每公里价格不能是负数"
        }

        val maxKm = parseKm(maxRadiusKmText)
        when {
            maxKm == null -> err[FIELD_MAX_RADIUS] = "请填写最远送多少公里"
            maxKm <= 0.0 -> err[FIELD_MAX_RADIUS] = "最远距离要大于 0"
        }

        // The radius comparison runs only when all four fields parsed without error, so the
        // non-null assertions cannot throw. For example, a radius of 2 with a base of 3 km gives
        // an error on the radius field.
        if (err.isEmpty()) {
            // 此处均已非 null
            if (maxKm!! < baseKm!!) {
                err[FIELD_MAX_RADIUS] = "最远距离不能比起步公里数还小"
            }
        }

        if (err.isNotEmpty()) {
            return ParseResult.Invalid(err)
        }

        val rule = DeliveryPricingEngine.MerchantPricingRule(
            baseFeeFen = baseFeeFen!!,
            baseKm = baseKm!!,
            perKmFeeFen = perKmFeeFen!!,
            maxRadiusKm = maxKm!!,
            billingMode = if (stepped) BillingMode.STEPPED else BillingMode.LINEAR
        )
        // Any message from the rule's own validate is attached to the radius field, whichever
        // check produced it.
        val v = rule.validate()
        if (v != null) {
            return ParseResult.Invalid(mapOf(FIELD_MAX_RADIUS to v))
        }
        return ParseResult.Ok(rule)
    }

    /** 元→分；非法返 null；"" 返 null */
    private fun parseYuanToFen(text: String?): Long? {
        val s = text?.trim().orEmpty()
        if (s.isEmpty()) return null
        val d = s.toBigDecimalOrNull() ?: return null
        // More than two decimals is rejected, so "3.555" gives null, while "3.5" becomes 350 fen.
        if (d.scale() > 2) return null
        // The cap uses abs, so "-2" passes here as -200 and parse reports it as negative rather
        // than missing.
        if (d.abs() > MAX_FEE_YUAN) return null
        return d.movePointRight(2).toLong()
    }

    private fun parseKm(text: String?): Double? {
        val s = text?.trim().orEmpty()
        if (s.isEmpty()) return null
        val d = s.toDoubleOrNull() ?: return null
        // NaN, infinity and anything beyond 100 in either direction return null, so parse shows
        // the "please fill in" message for them.
        if (!d.isFinite() || abs(d) > MAX_KM) return null
        return d
    }

    fun summaryText(rule: MerchantPricingRule): String {
        // setScale(2) pads to two decimals, so 350 fen prints as 3.50.
        val base = BigDecimal(rule.baseFeeFen).movePointLeft(2).setScale(2)
        val per = BigDecimal(rule.perKmFeeFen).movePointLeft(2).setScale(2)
        val mode = when (rule.billingMode) {
            BillingMode.LINEAR -> "按实际距离"
            BillingMode.STEPPED -> "不满一公里按一公里"
        }
        return buildString {
            append("起步 ¥")
            append(base)
            append("/")
            append(trimKm(rule.baseKm))
            append("km，超出 ¥")
            append(per)
            append("/km（")
            append(mode)
            append("），最远 ")
            append(trimKm(rule.maxRadiusKm))
            append("km")
        }
    }

    private fun trimKm(km: Double): String {
        // Whole distances print without a decimal: 3.0 gives "3", while 2.5 stays "2.5".
        val l = km.toLong()
        return if (km == l.toDouble()) l.toString() else km.toString()
    }
}
