/*
 * Routes a digital RMB (e-CNY) payment from start to finish. First it builds the cashier Intent
 * from an order's fee split. When the result comes back, it checks that result and, once
 * settlement succeeds, passes the transaction hash on and notifies the merchant. The two public
 * methods share only the extra keys: the order id written into the Intent must come back in the
 * result extras. onPaymentResult rejects in a fixed order (result code, order id, hash,
 * settlement) and only then calls the two injected callbacks.
 */
package com.jalrano.m8.delivery

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.jalrano.m3.pay.FeeDistributionHelper
import com.jalrano.m3.pay.P2PTransactionEngine
import com.jalrano.m3.pay.PaymentState
import com.jalrano.m3.pay.PaymentType
import com.jalrano.m3.pay.SplitResult
import java.math.BigDecimal
import java.util.UUID

/**
 * 数字人民币支付路由。
 *
 * 职责：拼装并拉起 e-CNY 收银 Intent，接收其异步回执，
 * 经清算引擎处理后把交易哈希推入鉴证流，并向商户触发备货通知。
 */
object VaidPaymentRouter {

    /** 数字人民币收银 Intent 的动作。 */
    private const val ECNY_ACTION = "cn.ecny.action.PAY"

    /** 拉起 e-CNY 时透传给收银插件的订单号 Key（回执校验用）。 */
    const val EXTRA_ORDER_ID = "extra_order_id"
    /** 实付金额（分）。 */
    const val EXTRA_AMOUNT_FEN = "extra_amount_fen"
    /** 回执中交易哈希的 Key。 */
    const val EXTRA_TXN_HASH = "extra_transaction_hash"

    /** 业务结果：拒绝时携带原因。 */
    sealed class RouteResult {
        data class Accepted(val orderId: UUID, val transactionHash: String) : RouteResult()
        data class Rejected(val reason: String) : RouteResult()
    }

    /**
     * 拼装数字人民币收银 Intent，费用映射整体写入 extras。
     * @param orderId 订单号
     * @param split 分账结果
     */
    fun buildECnyIntent(orderId: UUID, split: SplitResult, platformWalletId: String): Intent {
        // A Refused assembly throws IllegalStateException carrying its reason through error(), so
        // a caller only ever receives an Intent for a Ready assembly.
        return when (val assembled = FeeDistributionHelper.assemble(orderId.toString(), split, platformWalletId)) {
            is FeeDistributionHelper.Assembly.Ready -> {
                Intent(ECNY_ACTION).apply {
                    putExtra(EXTRA_ORDER_ID, orderId.toString())
                    putExtra(EXTRA_AMOUNT_FEN, split.buyerPaid)
                    // Fee entries are written after the order id and amount, so a fee key equal to
                    // one of those keys would overwrite that value.
                    assembled.feeMap.forEach { (k, v) -> putExtra(k, v) } // 费用字段 Key/Value
                }
            }
            is FeeDistributionHelper.Assembly.Refused ->
                error(assembled.reason)
        }
    }

    /**
     * 接收 e-CNY 异步回执。拒绝情形：
     *   - resultCode 不是 RESULT_OK → 用户取消 / 外部 App 未完成
     *   - 回执 orderId 不匹配 → 防串单拦截
     *   - 缺交易哈希 → 无法进入鉴证流
     *   - 清算未成功 → 交易未入账
     * 通过后：哈希 → 鉴证流 → 商户备货通知。
     */
    suspend fun onPaymentResult(
        resultCode: Int,
        data: Intent?,
        expectedOrderId: UUID,
        expectedAmountFen: Long,
        buyerHash: String,
        sellerHash: String,
    ): RouteResult {
        if (resultCode != Activity.RESULT_OK) {
            return RouteResult.Rejected("用户取消支付或外部 App 未完成")
        }
        val returnedOrder = data?.getStringExtra(EXTRA_ORDER_ID)
        // A null data Intent or a missing extra gives null, which never equals the expected id
        // string, so both cases are rejected here.
        if (returnedOrder != expectedOrderId.toString()) {
            return RouteResult.Rejected("回执订单号不一致（防串单拦截）")
        }
        val txnHash = data?.getStringExtra(EXTRA_TXN_HASH)
        // After this check txnHash is smart-cast to a non-null String, which lets it go to the
        // callbacks and into Accepted below.
        if (txnHash.isNullOrBlank()) {
            return RouteResult.Rejected("回执缺少交易哈希，无法进入鉴证流")
        }

        // 金额由分换算为元后交给清算引擎
        val amount = BigDecimal(expectedAmountFen).movePointLeft(2)
        var settled = false
        // The amount in fen becomes yuan with two decimals, e.g. 12345 becomes 123.45. The flow is
        // collected to completion, and settled turns true once any Success state is emitted.
        P2PTransactionEngine.processPayment(amount, buyerHash, sellerHash, expectedOrderId, PaymentType.SHOP_ORDER)
            .collect { state ->
                if (state is PaymentState.Success) {
                    settled = true
                } else if (state is PaymentState.Failed) {
                    Log.e(TAG, "清算失败 order=$expectedOrderId reason=${state.reason}")
                }
            }
        if (!settled) {
            return RouteResult.Rejected("清算未完成，交易未入账（可重试，幂等）")
        }

        // 未注入时只记警告，不阻断
        attestationSink?.invoke(expectedOrderId, txnHash)
            ?: Log.w(TAG, "attestationSink 未注入，交易哈希未入鉴证流 order=$expectedOrderId")

        // invoke returns Unit, which is non-null, so the warning after ?: is logged only when the
        // callback itself is null.
        merchantNotifier?.invoke(expectedOrderId, "买家已付款，请开始备货/配送")
            ?: Log.w(TAG, "merchantNotifier 未注入，商户未收到付款通知 order=$expectedOrderId")

        return RouteResult.Accepted(expectedOrderId, txnHash)
    }

    // ── 应用层注入的业务出口，由应用初始化处赋值 ──
    /** 收银成功后接收订单号与交易哈希。 */
    @Volatile var attestationSink: ((UUID, String) -> Unit)? = null

    /** 付款成功后通知商户开始备货。 */
    @Volatile var merchantNotifier: ((UUID, String) -> Unit)? = null

    private const val TAG = "VaidPaymentRouter"
}
