/*
 * Runs one order's delivery checkout on screen. The host packs the merchant location, the goods
 * amount in fen, two wallet hashes and a pricing rule into arguments through newInstance, and
 * onViewCreated unpacks them before wiring the map port. Each location fix or marker drag end goes
 * to updatePriceAndUI, which asks DeliveryPricingEngine for a quote, stores it in currentQuote and
 * enables payment only for a Priced quote. Pressing pay splits the total through
 * P2PTransactionEngine and launches the intent built by VaidPaymentRouter. The returned result is
 * checked by the router against orderId and the total, and both payment methods do nothing until a
 * Priced quote exists.
 */
package com.jalrano.m8.delivery

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jalrano.m0.databinding.FragmentVaidDeliveryMapBinding
import com.jalrano.m3.pay.P2PTransactionEngine
import com.jalrano.m3.pay.PaymentType
import com.jalrano.m3.pay.PlatformSettlementHelper
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * VAID 配送地图 Fragment（拖拽改址 + 支付路由）。
 *
 * 托管单订单的配送闭环：地图拖拽改址 → [DeliveryPricingEngine] 起步价 + 超出按公里算费 →
 * [VaidPaymentRouter] 拉数字人民币 App 支付 → 按回传结果更新订单状态。
 *
 * **地图层用 [DeliveryMapPort] 适配器隔离**——定价层（Engine/Router）只认 [DeliveryPricingEngine.GeoPoint]，
 * 不碰任何地图 SDK 类型。当前用 [PlaceholderMapPort] 占位。
 */
class VaidDeliveryMapFragment : Fragment() {

    private var _binding: FragmentVaidDeliveryMapBinding? = null
    /**
     * Non-null view access, valid only between onCreateView and onDestroyView; reading it after
     * _binding is cleared throws a NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Created with the fragment instance, so it outlives each view: attach runs on every
     * onViewCreated, while onDestroy runs once in the fragment's onDestroy.
     */
    private val mapPort: DeliveryMapPort = PlaceholderMapPort()

    // —— 订单与商户规则（由宿主在 newInstance/arguments 传入）——
    private lateinit var merchantPoint: DeliveryPricingEngine.GeoPoint
    /**
     * Goods amount in fen (1/100 yuan); it reads as 0 if the argument is absent, because
     * Bundle.getLong defaults to 0.
     */
    private var goodsFen: Long = 0L
    private lateinit var rule: DeliveryPricingEngine.MerchantPricingRule
    /**
     * These lateinit fields are filled in onViewCreated; a missing hash argument becomes an empty
     * string rather than null.
     */
    internal lateinit var buyerHash: String
    internal lateinit var sellerHash: String
    /**
     * Generated per fragment instance rather than read from arguments, and replaced after an
     * accepted payment; the router compares each returned result with this value.
     */
    internal var orderId: UUID = UUID.randomUUID()

    /**
     * Last drop-off and quote; both stay null until the first fix arrives.
     */
    private var currentDropOff: DeliveryPricingEngine.GeoPoint? = null
    private var currentQuote: DeliveryPricingEngine.Quote? = null

    private lateinit var ecnyLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 用 registerForActivityResult 接收数字人民币 App 的支付回传
        ecnyLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> handlePaymentResult(result.resultCode, result.data) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentVaidDeliveryMapBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws IllegalStateException when no arguments were set; absent numeric
        // keys read as 0 or 0.0.
        val args = requireArguments()
        merchantPoint = DeliveryPricingEngine.GeoPoint(
            args.getDouble(ARG_MERCHANT_LAT), args.getDouble(ARG_MERCHANT_LNG)
        )
        goodsFen = args.getLong(ARG_GOODS_FEN)
        buyerHash = args.getString(ARG_BUYER_HASH).orEmpty()
        sellerHash = args.getString(ARG_SELLER_HASH).orEmpty()
        // An unknown billing-mode name makes valueOf throw IllegalArgumentException, and a missing
        // one falls back to LINEAR.
        rule = DeliveryPricingEngine.MerchantPricingRule(
            baseFeeFen = args.getLong(ARG_RULE_BASE_FEE),
            baseKm = args.getDouble(ARG_RULE_BASE_KM),
            perKmFeeFen = args.getLong(ARG_RULE_PER_KM),
            maxRadiusKm = args.getDouble(ARG_RULE_MAX_KM),
            billingMode = DeliveryPricingEngine.BillingMode.valueOf(args.getString(ARG_RULE_MODE, DeliveryPricingEngine.BillingMode.LINEAR.name))
        )

        // 地图接入 + 拖拽监听
        mapPort.attach(binding.mapContainer, savedInstanceState)
        // The listener is set before locateOnce, and all argument fields are assigned above,
        // because a port may deliver the fix synchronously (PlaceholderMapPort does) and
        // updatePriceAndUI reads merchantPoint and rule.
        mapPort.setOnMarkerDragEnd { newPoint -> updatePriceAndUI(newPoint) }

        // 定位一次 → 放可拖拽图钉 → 立刻算一次费用
        mapPort.locateOnce { userPoint ->
            mapPort.placeDraggableMarker(userPoint)
            // Gives a price for the first fix at once, before any drag.
            updatePriceAndUI(userPoint)
        }

        binding.payButton.setOnClickListener { launchECnyPayment() }
    }

    /** 拖拽/定位就绪时：按新落点算费 → 刷新 UI；超出上限则禁用支付 */
    private fun updatePriceAndUI(dropOffPoint: DeliveryPricingEngine.GeoPoint) {
        currentDropOff = dropOffPoint
        // The quote is stored even when OutOfRange, so a later tap on pay sees a non-Priced quote
        // and returns.
        val quote = DeliveryPricingEngine.calculateFee(merchantPoint, dropOffPoint, rule)
        currentQuote = quote

        binding.goodsFeeText.text = "¥${fenText(goodsFen)}"
        when (quote) {
            is DeliveryPricingEngine.Quote.Priced -> {
                val total = DeliveryPricingEngine.orderTotalFen(goodsFen, quote)
                binding.deliveryFeeText.text = "¥${fenText(quote.deliveryFeeFen)}"
                // The template is built first and then formatted, so "%.1f" receives the distance:
                // 3456 m shows as "3.5", and a base of 500 fen over 3.0 km shows as "起步
                // ¥5.00/3km".
                binding.distanceText.text = "直线距离 %.1f km · 起步 ¥${fenText(rule.baseFeeFen)}/${kmText(rule.baseKm)}km，超出 ¥${fenText(rule.perKmFeeFen)}/km"
                    .format(quote.distanceMeters / 1000.0)
                binding.totalPriceText.text = "¥${fenText(total)}"
                binding.outOfRangeText.visibility = View.GONE
                binding.payButton.isEnabled = true
            }
            is DeliveryPricingEngine.Quote.OutOfRange -> {
                binding.deliveryFeeText.text = "—"
                binding.distanceText.text = "直线距离 %.1f km".format(quote.distanceMeters / 1000.0)
                binding.totalPriceText.text = "—"
                binding.outOfRangeText.text =
                    "超出商户配送范围（最大 ${kmText(quote.maxRadiusKm)} km），请把图钉拖近一些"
                binding.outOfRangeText.visibility = View.VISIBLE
                binding.payButton.isEnabled = false
            }
        }
    }

    private fun launchECnyPayment() {
        // Taps without a Priced quote are ignored silently; the total is recomputed from the
        // stored quote, not read from the UI text.
        val priced = currentQuote as? DeliveryPricingEngine.Quote.Priced ?: return
        val totalFen = DeliveryPricingEngine.orderTotalFen(goodsFen, priced)

        // 经平台 P2P 引擎拆分，收款方为平台账户
        val p2p = P2PTransactionEngine.processPayment(totalFen, PaymentType.SHOP_ORDER)
        // buildECnyIntent signals an unusable request with IllegalStateException; its message is
        // toasted and the method returns before the button is disabled.
        val intent = try {
            VaidPaymentRouter.buildECnyIntent(
                orderId = orderId,
                split = p2p,
                platformWalletId = PlatformSettlementHelper.platformWalletId()
            )
        } catch (e: IllegalStateException) {
            // 无法构建支付请求时提示并中止
            Toast.makeText(requireContext(), e.message, Toast.LENGTH_LONG).show()
            return
        }

        // Disabled before launching so a second tap cannot start another payment; it is re-enabled
        // when no handler is found or on a Rejected result, but stays disabled after Accepted.
        binding.payButton.isEnabled = false
        // 先探测是否有 App 可响应该 Intent；没有则提示并恢复支付按钮
        if (intent.resolveActivity(requireContext().packageManager) != null) {
            ecnyLauncher.launch(intent)
        } else {
            Toast.makeText(
                requireContext(),
                "未检测到数字人民币 App，请先安装（当前为接入占位态）",
                Toast.LENGTH_LONG
            ).show()
            binding.payButton.isEnabled = true
        }
    }

    private fun handlePaymentResult(resultCode: Int, data: Intent?) {
        // Uses whichever quote is current when the result arrives to recompute the expected amount
        // given to the router.
        val priced = currentQuote as? DeliveryPricingEngine.Quote.Priced ?: return
        val totalFen = DeliveryPricingEngine.orderTotalFen(goodsFen, priced)

        // lifecycleScope 随 View 销毁而取消
        viewLifecycleOwner.lifecycleScope.launch {
            val result = VaidPaymentRouter.onPaymentResult(
                resultCode = resultCode,
                data = data,
                expectedOrderId = orderId,
                expectedAmountFen = totalFen,
                buyerHash = buyerHash,
                sellerHash = sellerHash
            )
            when (result) {
                is VaidPaymentRouter.RouteResult.Accepted -> {
                    // Only the label changes; the button keeps the disabled state set in
                    // launchECnyPayment.
                    binding.payButton.text = "已支付 · 商户备货中"
                    Toast.makeText(requireContext(), "支付成功，已通知商户", Toast.LENGTH_SHORT).show()
                    // 同一页面不复用订单号
                    orderId = UUID.randomUUID()
                }
                is VaidPaymentRouter.RouteResult.Rejected -> {
                    binding.payButton.isEnabled = true
                    Toast.makeText(requireContext(), result.reason, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Converts fen to yuan with exactly two decimals: 1250 → "12.50", 5 → "0.05". movePointLeft(2)
     * on a scale-0 value already gives scale 2, so setScale(2) needs no rounding.
     */
    private fun fenText(cents: Long): String =
        BigDecimal(cents).movePointLeft(2).setScale(2).toPlainString()

    /**
     * Whole kilometres print without decimals (3.0 → "3"); other values get one decimal (2.5 →
     * "2.5", 2.56 → "2.6").
     */
    private fun kmText(km: Double): String =
        if (km == km.toLong().toDouble()) km.toLong().toString() else "%.1f".format(km)

    override fun onDestroyView() {
        // Cleared because the fragment can outlive its view, and keeping the binding would hold
        // the old view tree.
        _binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Called in onDestroy rather than onDestroyView because mapPort belongs to the fragment
        // instance, not to one view.
        mapPort.onDestroy()
        super.onDestroy()
    }

    companion object {
        private const val ARG_MERCHANT_LAT = "merchant_lat"
        private const val ARG_MERCHANT_LNG = "merchant_lng"
        private const val ARG_GOODS_FEN = "goods_fen"
        private const val ARG_BUYER_HASH = "buyer_hash"
        private const val ARG_SELLER_HASH = "seller_hash"
        private const val ARG_RULE_BASE_FEE = "rule_base_fee_fen"
        private const val ARG_RULE_BASE_KM = "rule_base_km"
        private const val ARG_RULE_PER_KM = "rule_per_km_fen"
        private const val ARG_RULE_MAX_KM = "rule_max_radius_km"
        private const val ARG_RULE_MODE = "rule_billing_mode"

        /**
         * The keys are private, so this is the shown way to fill the arguments that onViewCreated
         * reads; each rule field maps to one key, and the billing mode is stored by its enum name.
         */
        fun newInstance(
            merchant: DeliveryPricingEngine.GeoPoint,
            goodsFen: Long,
            buyerWalletHash: String,
            sellerWalletHash: String,
            rule: DeliveryPricingEngine.MerchantPricingRule
        ): VaidDeliveryMapFragment = VaidDeliveryMapFragment().apply {
            arguments = Bundle().apply {
                putDouble(ARG_MERCHANT_LAT, merchant.latitude)
                putDouble(ARG_MERCHANT_LNG, merchant.longitude)
                putLong(ARG_GOODS_FEN, goodsFen)
                putString(ARG_BUYER_HASH, buyerWalletHash)
                putString(ARG_SELLER_HASH, sellerWalletHash)
                putLong(ARG_RULE_BASE_FEE, rule.baseFeeFen)
                putDouble(ARG_RULE_BASE_KM, rule.baseKm)
                putLong(ARG_RULE_PER_KM, rule.perKmFeeFen)
                putDouble(ARG_RULE_MAX_KM, rule.maxRadiusKm)
                putString(ARG_RULE_MODE, rule.billingMode.name)
            }
        }
    }

    /** 地图能力的最小自洽契约（定位 + 可拖拽图钉 → GeoPoint，不漏出任何地图 SDK 类型） */
    interface DeliveryMapPort {
        /** 把地图容器挂进 Fragment（savedInstanceState 交给实现） */
        fun attach(container: FrameLayout, savedInstanceState: Bundle?)

        /** 拉一次定位，结果回传落点 */
        fun locateOnce(onFix: (DeliveryPricingEngine.GeoPoint) -> Unit)

        /** 拖拽松手回调 */
        fun setOnMarkerDragEnd(listener: (DeliveryPricingEngine.GeoPoint) -> Unit)

        /** 在该位置放一个可拖拽图钉 */
        fun placeDraggableMarker(at: DeliveryPricingEngine.GeoPoint)

        /** Fragment 销毁/生命周期联动 */
        fun onDestroy()
    }

    /**
     * 占位实现：不依赖任何地图 SDK，只回传默认 GeoPoint + 保存拖拽监听。
     */
    private class PlaceholderMapPort : DeliveryMapPort {

        /**
         * Keeps the latest listener passed to setOnMarkerDragEnd; a second call replaces the
         * first.
         */
        private var dragEnd: ((DeliveryPricingEngine.GeoPoint) -> Unit)? = null

        override fun attach(container: FrameLayout, savedInstanceState: Bundle?) {
            // 占位：暂不挂真地图视图
        }

        /**
         * Calls onFix synchronously on the caller's thread, so the first quote is computed inside
         * onViewCreated.
         */
        override fun locateOnce(onFix: (DeliveryPricingEngine.GeoPoint) -> Unit) {
            // 默认 fix（北京）
            onFix(DeliveryPricingEngine.GeoPoint(39.9087, 116.3975))
        }

        override fun setOnMarkerDragEnd(listener: (DeliveryPricingEngine.GeoPoint) -> Unit) {
            dragEnd = listener
        }

        override fun placeDraggableMarker(at: DeliveryPricingEngine.GeoPoint) {
            // 占位：无真实图钉
        }

        override fun onDestroy() {
            // 占位：无需释放
        }
    }
}
