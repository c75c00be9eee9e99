/*
 * Shows a bottom sheet that takes a payment to a seller and reports the result to the hosting
 * activity. newInstance packs the arguments into a Bundle, and onViewCreated reads them back into
 * the lateinit fields before any payment starts. Tapping confirm starts
 * P2PTransactionEngine.processPayment and collects its state flow. A success swaps to the success
 * panel and auto-dismisses after the checkmark animation. The success record is held until
 * onDismiss, which hands it to the Host exactly once.
 */
package com.jalrano.m3.pay.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jalrano.m0.databinding.SheetPaymentBinding
import com.jalrano.m3.pay.P2PTransactionEngine
import com.jalrano.m3.pay.PaymentState
import com.jalrano.m3.pay.PaymentType
import com.jalrano.m3.pay.TransactionRecord
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import kotlinx.coroutines.launch

class PaymentBottomSheet : BottomSheetDialogFragment() {

    /**
     * The activity must implement this itself, because onDismiss casts the activity and skips the
     * callback silently otherwise.
     */
    interface Host {
        /** 支付成功且面板关闭后回调 */
        fun onPaymentCompleted(record: TransactionRecord, sellerName: String)
    }

    private var _binding: SheetPaymentBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, so delayed callbacks go through
     * _binding instead.
     */
    private val binding get() = _binding!!

    /**
     * These four are set in onViewCreated, and startPayment can only run after that through the
     * confirm listener.
     */
    private lateinit var sellerName: String
    private lateinit var totalAmount: BigDecimal
    private lateinit var buyerHash: String
    private lateinit var sellerHash: String
    /** 暂存支付成功记录，关闭后才回调给 host */
    private var completedRecord: TransactionRecord? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SheetPaymentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = requireArguments()
        sellerName = args.getString(ARG_SELLER_NAME) ?: "未知卖家"
        // Rounds to two decimals half-up, so "12.345" becomes 12.35, and a missing amount becomes
        // 0.00.
        totalAmount = BigDecimal(args.getString(ARG_AMOUNT) ?: "0")
            .setScale(2, RoundingMode.HALF_UP)
        // Missing wallet hashes become empty strings and are still passed to the engine unchanged.
        buyerHash = args.getString(ARG_BUYER_HASH) ?: ""
        sellerHash = args.getString(ARG_SELLER_HASH) ?: ""

        binding.sellerNameText.text = sellerName
        binding.amountText.text = "¥${totalAmount.toPlainString()}"
        // 说明文案：明确"全额直达商户、商户向平台付技术服务费"
        val percentValue = BigDecimal(100).movePointLeft(2).stripTrailingZeros()
        binding.feeHintText.text =
            "全额直达商户；商户按 ${percentValue.toPlainString()}% 向平台另缴技术服务费"

        binding.closeButton.setOnClickListener { dismiss() }

        binding.confirmButton.setOnPayClickListener {
            startPayment()
        }
    }

    override fun onStart() {
        super.onStart()
        // 让 BottomSheet 容器背景透明
        (binding.root.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)
    }

    // ── 发起支付 ────────────────────────────────────────────────────────────────

    private fun startPayment() {
        binding.confirmButton.startLoading()
        binding.errorText.visibility = View.GONE
        // Blocks back-press and outside-tap dismissal while the payment is in flight; both result
        // handlers turn it back on.
        isCancelable = false

        // Tied to the view lifecycle, so collection is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // 优先使用外部订单号，缺失或无效时生成随机 UUID
            val orderUuid = requireArguments().getString(ARG_ORDER_ID)
                ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                ?: UUID.randomUUID()
            val stateFlow = P2PTransactionEngine.processPayment(
                totalAmount,
                buyerHash,
                sellerHash,
                orderUuid,
                PaymentType.SHOP_ORDER
            )
            // Only Success and Failed change the UI; every other state is ignored.
            stateFlow.collect { state ->
                when (state) {

                    is PaymentState.Success -> onPaymentSuccess(state.record)
                    is PaymentState.Failed       -> onPaymentFailed(state)
                    else                         -> Unit
                }
            }
        }
    }

    // ── 成功回调 ──────────────────────────────────────────────────────────────

    private fun onPaymentSuccess(record: TransactionRecord) {
        // Stored before the panel swap so that any later dismissal, automatic or manual, delivers
        // the record to the host.
        completedRecord = record   // 暂存，关闭时再回调
        isCancelable = true

        P2PTransactionEngine.onPaymentSuccess(record)

        vibrate(100)

        // 切换到成功面板
        binding.payPanel.visibility = View.GONE
        binding.successPanel.visibility = View.VISIBLE

        binding.checkmarkView.start {
            // 动画结束后，保留 AUTO_DISMISS_DELAY_MS 再关闭
            _binding?.root?.postDelayed({
                if (isAdded) dismissAllowingStateLoss()
            }, AUTO_DISMISS_DELAY_MS)
        }
    }

    // ── 失败回调 ──────────────────────────────────────────────────────────────

    private fun onPaymentFailed(state: PaymentState.Failed) {
        isCancelable = true
        // Restores the confirm button so the user can retry; the error text stays visible until
        // the next attempt hides it.
        binding.confirmButton.stopLoading()
        binding.errorText.text = "支付失败：${state.reason}"
        binding.errorText.visibility = View.VISIBLE
    }

    // ── 震动 ──────────────────────────────────────────────────────────────────

    private fun vibrate(durationMs: Long) {
        // On API 31 and above the vibrator comes from VibratorManager; older versions use the
        // deprecated VIBRATOR_SERVICE.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (requireContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // 255 is the highest amplitude createOneShot accepts.
        vibrator.vibrate(VibrationEffect.createOneShot(durationMs, 255))
    }

    // ── 清理 ──────────────────────────────────────────────────────────────────

    /** 关闭时统一通知 host */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Returns early unless a payment succeeded, so closing the sheet without paying sends no
        // callback.
        val record = completedRecord ?: return
        (activity as? Host)?.onPaymentCompleted(record, sellerName)
        // Cleared after the callback so a second onDismiss cannot report the same record twice.
        completedRecord = null

    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_SELLER_NAME = "seller_name"
        private const val ARG_AMOUNT      = "amount"
        private const val ARG_BUYER_HASH  = "buyer_hash"
        private const val ARG_SELLER_HASH = "seller_hash"
        private const val ARG_ORDER_ID    = "order_id"
        private const val AUTO_DISMISS_DELAY_MS = 1000L

        fun newInstance(
            sellerName: String,
            amount: BigDecimal,
            buyerWalletHash: String,
            sellerWalletHash: String,
            orderId: String? = null   // 外部订单号，为 null 时自动生成
        ): PaymentBottomSheet {
            return PaymentBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_SELLER_NAME, sellerName)
                    // toPlainString keeps exponent notation out of the string, so BigDecimal
                    // parses it back to the same value.
                    putString(ARG_AMOUNT, amount.toPlainString())
                    putString(ARG_BUYER_HASH, buyerWalletHash)
                    putString(ARG_SELLER_HASH, sellerWalletHash)
                    // The key is left out when orderId is null, which makes getString return null
                    // and triggers the random UUID.
                    if (orderId != null) putString(ARG_ORDER_ID, orderId)
                }
            }
        }
    }
}
