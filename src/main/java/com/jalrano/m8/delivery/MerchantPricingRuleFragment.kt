/*
 * Shows a form for editing a merchant's delivery pricing rule. When the view is created it
 * prefills the form from the shared store. On save it passes the four input texts and the stepped
 * flag to MerchantRuleHelper.parse. An Ok result is written to the store and shown as the current
 * rule; an Invalid result marks field errors and shows one message. The store is a companion
 * property, so every instance of this fragment reads and writes the same rule.
 */
package com.jalrano.m8.delivery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.jalrano.m0.databinding.FragmentMerchantPricingRuleBinding
import com.jalrano.m8.delivery.DeliveryPricingEngine.BillingMode
import com.jalrano.m8.delivery.DeliveryPricingEngine.MerchantPricingRule
import java.math.BigDecimal

/**
 * 商户侧（卖家维度）可配置的定价规则表单——配送费测算引擎的前端入口。
 *
 * 表单四项输入：起步价 / 起步公里数 / 每超1公里费率 / 最大配送半径，加“线性 / 按整公里向上计费”单选；提交后走
 * [MerchantRuleHelper.parse] 校验，合法则写入 [Store] 并刷新“当前规则”提示，不合法则标出字段错误。
 *
 * 持久化走一个轻量 [Store] 接口，默认为内存实现 [InMemoryStore]，可通过 [store] 替换。
 */
class MerchantPricingRuleFragment : Fragment() {

    private var _binding: FragmentMerchantPricingRuleBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws,
     * because the backing field is null there.
     */
    private val binding get() = _binding!!

    /** 持久化“商户定价规则”的轻量接口。 */
    interface Store {
        fun load(): MerchantPricingRule?
        fun save(rule: MerchantPricingRule)
    }

    /** 内存实现：进程内保存一份规则。 */
    class InMemoryStore : Store {
        @Volatile private var rule: MerchantPricingRule? = null
        override fun load(): MerchantPricingRule? = rule
        override fun save(rule: MerchantPricingRule) { this.rule = rule }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentMerchantPricingRuleBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 预填已保存规则。
        store.load()?.let { fillForm(it) }

        binding.saveButton.setOnClickListener { trySave() }
    }

    private fun fillForm(rule: MerchantPricingRule) {
        // Converts fen to a yuan string. For example, 1250 becomes 12.50 and then "12.5", while
        // 1200 becomes "12", because toPlainString avoids the 1.2E+1 form that stripTrailingZeros
        // produces.
        binding.baseFeeInput.setText(BigDecimal(rule.baseFeeFen).movePointLeft(2).stripTrailingZeros().toPlainString())
        binding.baseKmInput.setText(trimKm(rule.baseKm))
        binding.perKmFeeInput.setText(BigDecimal(rule.perKmFeeFen).movePointLeft(2).stripTrailingZeros().toPlainString())
        binding.maxRadiusInput.setText(trimKm(rule.maxRadiusKm))
        when (rule.billingMode) {
            BillingMode.LINEAR -> binding.modeLinear.isChecked = true
            BillingMode.STEPPED -> binding.modeStepped.isChecked = true
        }
        showCurrentRule(rule)
    }

    private fun trySave() {
        val result = MerchantRuleHelper.parse(
            baseFeeYuanText = binding.baseFeeInput.text?.toString(),
            baseKmText = binding.baseKmInput.text?.toString(),
            perKmFeeYuanText = binding.perKmFeeInput.text?.toString(),
            maxRadiusKmText = binding.maxRadiusInput.text?.toString(),
            stepped = binding.modeStepped.isChecked,
        )
        when (result) {
            is MerchantRuleHelper.ParseResult.Ok -> {
                store.save(result.rule)
                // Hides any message left over from an earlier failed save.
                binding.errorText.visibility = View.GONE
                showCurrentRule(result.rule)
                Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show()
            }
            is MerchantRuleHelper.ParseResult.Invalid -> {
                markFieldErrors(result.fieldErrors)
                // Shows the message of the first entry in the map's iteration order.
                binding.errorText.text = result.fieldErrors.values.first()
                binding.errorText.visibility = View.VISIBLE
            }
        }
    }

    private fun markFieldErrors(errors: Map<String, String>) {
        // All four fields are assigned on every call, so a field whose key is absent gets null,
        // which clears its error from a previous attempt.
        binding.baseFeeInput.error = errors["baseFee"]
        binding.baseKmInput.error = errors["baseKm"]
        binding.perKmFeeInput.error = errors["perKmFee"]
        binding.maxRadiusInput.error = errors["maxRadius"]
    }

    private fun showCurrentRule(rule: MerchantPricingRule) {
        binding.currentRuleText.text = "当前规则：${MerchantRuleHelper.summaryText(rule)}"
        binding.currentRuleText.visibility = View.VISIBLE
    }

    /**
     * Whole kilometres are shown without a decimal part: 3.0 becomes "3", while 2.5 stays "2.5".
     */
    private fun trimKm(km: Double): String =
        if (km == km.toLong().toDouble()) km.toLong().toString() else km.toString()

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * 全局共享的规则存储，默认内存实现，可替换。
         */
        @Volatile
        var store: Store = InMemoryStore()
    }
}
