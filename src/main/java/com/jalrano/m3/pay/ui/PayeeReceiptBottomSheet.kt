/*
 * Shows the payee side of a transaction, looked up by an order id that newInstance stores in the
 * arguments. Once the view exists, a coroutine tied to the view lifecycle reads the record through
 * P2PTransactionEngine.transactionDao. It then fills in the net, total, seller and fee amounts,
 * converted from fen, plus the time. If there is no record, or this device is not the payee, it
 * shows a message and closes itself after 1.2 s.
 */
package com.jalrano.m3.pay.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jalrano.m0.databinding.SheetPayeeReceiptBinding
import com.jalrano.m3.pay.P2PTransactionEngine
import com.jalrano.m3.pay.db.fenToYuan
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class PayeeReceiptBottomSheet : BottomSheetDialogFragment() {

    private var _binding: SheetPayeeReceiptBinding? = null
    /**
     * Throws if read outside the span from onCreateView to onDestroyView.
     */
    private val binding get() = _binding!!
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = SheetPayeeReceiptBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.payeeCloseButton.setOnClickListener { dismiss() }
        binding.payeeDoneButton.setOnClickListener { dismiss() }
        // requireArguments throws when the sheet was built without newInstance, and a missing id
        // becomes an empty string.
        val orderId = requireArguments().getString(ARG_ORDER_ID).orEmpty()
        // The view lifecycle scope cancels the load when the view is destroyed, so the binding is
        // not used after it is nulled.
        viewLifecycleOwner.lifecycleScope.launch { loadAndRender(orderId) }
    }

    /**
     * Clears the background of the sheet's container, leaving only this layout's own background
     * visible.
     */
    override fun onStart() {
        super.onStart()
        (binding.root.parent as? View)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }

    private suspend fun loadAndRender(orderId: String) {
        // A null DAO is handled the same way as a missing record.
        val tx = P2PTransactionEngine.transactionDao?.getByOrderId(orderId)
        if (tx == null || !tx.isPayee) {
            // 本机无记录或本机不是收款方：显示提示，1.2 秒后自动关闭
            binding.payeeNetAmountText.text = "—"
            binding.payeeTimeText.text =
                if (tx == null) "本机没有这笔收款的记录" else "本机不是这笔交易的收款方"
            // isAdded guards against the fragment having gone before the delay ends, and
            // dismissAllowingStateLoss avoids an exception if state was already saved.
            binding.payeeDoneButton.postDelayed({
                if (isAdded) dismissAllowingStateLoss()
            }, 1200)
            return
        }
        binding.payeeNetAmountText.text = "+¥" + tx.sellerNetFen.fenToYuan().toPlainString()
        binding.payeeTotalValue.text = "¥" + tx.totalAmountFen.fenToYuan().toPlainString()
        binding.payeeSellerValue.text = "¥" + tx.sellerNetFen.fenToYuan().toPlainString()
        binding.payeeFeeValue.text = "¥" + tx.platformFeeFen.fenToYuan().toPlainString()
        // Formatted in the device's default locale and time zone.
        binding.payeeTimeText.text = "收款时间：${timeFormat.format(Date(tx.timestampMs))} · 数字人民币"
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_ORDER_ID = "order_id"

        fun newInstance(orderId: String): PayeeReceiptBottomSheet =
            PayeeReceiptBottomSheet().apply {
                arguments = Bundle().apply { putString(ARG_ORDER_ID, orderId) }
            }
    }
}
