/*
 * Splits a buyer payment between seller and platform in fen (Long) and checks that buyer = seller
 * + fee. It then drives settlement through the injected DcepAdapter as a Flow of PaymentState
 * values, and stores the result through whichever DAOs and ledger have been injected. After
 * success, a receipt goes out over the P2P link, with in-process retries and a startup resend of
 * RECEIPT_PENDING rows. All collaborators are @Volatile mutable fields on a shared singleton, so
 * they must be set before the first payment or receipt call; otherwise that step is skipped with a
 * warning or fails.
 */
package com.jalrano.m3.pay

import android.util.Log
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.PaymentReceiptPayload
import com.jalrano.m3.pay.db.PlatformRevenueDao
import com.jalrano.m3.pay.db.PlatformRevenueEntity
import com.jalrano.m3.pay.db.TransactionDao
import com.jalrano.m3.pay.db.fenToYuan
import com.jalrano.m3.pay.db.toEntity
import com.jalrano.m3.pay.db.toFen
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * 点对点交易引擎（VAID-M3 核心）。
 *
 * 职责：
 *  1. 按 [PaymentType] 计算资金拆分（购物按平台费率抽佣，往来 100/0）→ [SplitResult]
 *  2. 强制校验资金守恒（以分为单位的 Long）
 *  3. 协程编排支付状态流，委托 [DcepAdapter] 完成结算
 *  4. 支付凭证投递、失败标记 RECEIPT_PENDING 并重发
 *
 * ⚠️ 金额一律以"分"（Long）为底层单位运算；引擎内部统一以分精确校验 B = S + P。
 */
object P2PTransactionEngine {

    private const val TAG = "VAID-M3-PAY"

    /**
     * Status strings written through TransactionDao.updateStatus; getReceiptPending in
     * resendPendingReceipts is what reads rows back for resending.
     */
    const val STATUS_RECEIPT_PENDING = "RECEIPT_PENDING"
    const val STATUS_SUCCESS = "SUCCESS"

    /** 模拟合约调用延迟（毫秒）。 */
    const val SIMULATED_CONTRACT_DELAY_MS = 1200L

    /** 当前激活的 DC/EP 适配器（默认模拟实现）。 */
    @Volatile
    var dcepAdapter: DcepAdapter = MockDcepAdapter()

    /** 交易记录 DAO，由 App 入口注入；未注入时跳过落库。 */
    @Volatile
    var transactionDao: TransactionDao? = null

    /** 平台累计收入 DAO，由 App 入口注入；未注入时跳过记账。 */
    @Volatile
    var platformRevenueDao: PlatformRevenueDao? = null

    /**
     * 平台税务存证账本：真实交易落库后追加一条服务收入存证。
     * 由 App 入口注入；不注入则告警跳过。
     */
    @Volatile
    var platformTaxLedger: PlatformTaxLedger? = null

    /** 投递支付凭证用的后台作用域。 */
    @Volatile
    var appScope: CoroutineScope? = null

    /**
     * 平台费率，以基点存储（bp，10000 bp = 100%），仅对购物订单生效。
     * 默认 0 即不抽佣。
     */
    @Volatile
    var platformFeeRateBps: Int = 0

    /**
     * 提供投递凭证用的 [P2pMessageLink]。
     * 注入前凭证无法下发。
     */
    @Volatile
    var receiptLinkProvider: (suspend () -> P2pMessageLink?)? = null

    /**
     * 以分为单位校验并执行资金拆分。
     *
     * @param buyerPaidAmountInCents 买方待支付总额（分），必须 > 0
     * @param paymentType 交易类型（决定是否抽佣）
     * @return 校验无误的 [SplitResult]
     * @throws IllegalArgumentException 金额不为正
     * @throws IllegalStateException 守恒校验失败（理论上不应发生，发生即为重大缺陷）
     */
    fun processPayment(buyerPaidAmountInCents: Long, paymentType: PaymentType): SplitResult {
        // Zero and negative totals are rejected here with IllegalArgumentException before any
        // split is computed.
        require(buyerPaidAmountInCents > 0) { "支付金额必须为正（分）：$buyerPaidAmountInCents" }

        // The when is exhaustive over PaymentType, so adding a new type will not compile until it
        // gets its own split rule.
        val result = when (paymentType) {
            // A transfer passes the full amount to the seller with a zero fee and marks the split
            // as not a real transaction, which later skips revenue and tax records.
            PaymentType.TRANSFER -> SplitResult(
                PaymentType.TRANSFER, buyerPaidAmountInCents, buyerPaidAmountInCents, 0L, false
            )
            // Example at 250 bps on 12345 fen: 250 moved four places left is 0.0250, and 12345 ×
            // 0.0250 = 308.625. HALF_UP gives 309, so the seller gets 12036 and 12036 + 309 =
            // 12345. longValueExact throws ArithmeticException if the fee does not fit in a Long.
            PaymentType.SHOP_ORDER -> {
                // 平台费 = 总额 × 基点费率，四舍五入到分
                val fee = BigDecimal(buyerPaidAmountInCents)
                    .multiply(BigDecimal(platformFeeRateBps).movePointLeft(4))
                    .setScale(0, RoundingMode.HALF_UP)
                    .longValueExact()
                SplitResult(
                    PaymentType.SHOP_ORDER, buyerPaidAmountInCents, buyerPaidAmountInCents - fee, fee, true
                )
            }
        }

        // 资金守恒强制校验（Fail-Fast，严禁放行坏账）
        check(result.buyerPaid == result.sellerReceived + result.platformFee) {
            // 触发即表示拆分算法被破坏——以 ERROR 级别打印，绝不内部消化
            Log.e(TAG, "资金守恒被破坏（已拒绝放行）：paid=${result.buyerPaid} " +
                "seller=${result.sellerReceived} fee=${result.platformFee} type=$paymentType")
            "资金守恒校验失败：${result.buyerPaid} ≠ ${result.sellerReceived} + ${result.platformFee}"
        }
        // Only reached once the check above passes; a failed check logs at ERROR and throws
        // IllegalStateException.
        return result
    }

    /**
     * 端到端支付流程编排（协程 Flow 输出状态流）。
     *
     * 流程：发出 AwaitingPay → 校验入参 → 发出 Processing → 资金拆分校验 →
     * DC/EP 适配器结算 → 发出 PaymentSuccess → 落库记账 → 发出 Success，异常发出 Failed。
     *
     * @param totalAmount 买方待支付总额（元，精确 BigDecimal）
     * @param buyerHash 买方钱包承诺值（身份凭证）
     * @param sellerHash 卖方钱包承诺值
     * @param orderId 订单 UUID
     * @param paymentType 往来 / 购物（购物按平台费率抽佣）
     */
    fun processPayment(
        totalAmount: BigDecimal,
        buyerHash: String,
        sellerHash: String,
        orderId: UUID = UUID.randomUUID(),
        paymentType: PaymentType,
    ): Flow<PaymentState> = flow {
        // AwaitingPay is emitted before validation, so a collector given bad input sees
        // AwaitingPay and then Failed from the catch below.
        emit(PaymentState.AwaitingPay)

        // 入参前置校验
        require(totalAmount.signum() > 0) { "支付金额必须为正数：$totalAmount" }
        // This guard is why setScale(2, UNNECESSARY) below cannot throw: any scale of 2 or less,
        // negative scales included, widens to 2 without rounding.
        require(totalAmount.scale() <= 2) { "支付金额精度不能超过分：$totalAmount" }
        // Blank hashes and a buyer paying their own wallet both fail here, after Processing has
        // not yet been emitted.
        require(buyerHash.isNotBlank() && sellerHash.isNotBlank()) { "钱包承诺值不能为空" }
        // 买卖双方不可为同一钱包
        require(buyerHash != sellerHash) { "买卖双方不能是同一钱包" }

        emit(PaymentState.Processing)

        // 1) 以分为单位校验资金拆分
        val total = totalAmount.setScale(2, RoundingMode.UNNECESSARY)
        // Delegates to the Long overload, so fee rounding and the conservation check happen in
        // fen, not in BigDecimal yuan.
        val split = processPayment(total.toFen(), paymentType)

        // 2) 委托 DC/EP 适配器结算
        val receipt = dcepAdapter.settle(orderId, buyerHash, sellerHash, split).getOrThrow()
        Log.i(TAG, "结算完成 channel=${receipt.channel} txn=${receipt.txnId}")

        val sellerReceived = split.sellerReceived.fenToYuan()
        // PaymentSuccess is emitted before storage; Success at the end comes only after the DAO
        // and ledger steps have run.
        emit(PaymentState.PaymentSuccess(sellerReceived))

        // 3) 构造成功记录
        val completedAt = System.currentTimeMillis()
        // The record is built with a placeholder status and then copied. The Success inside the
        // final status therefore wraps the pre-copy record, whose own status is still Processing.
        val record = TransactionRecord(
            orderId = orderId,
            buyerWalletHash = buyerHash,
            sellerWalletHash = sellerHash,
            totalAmount = total,
            sellerNetAmount = sellerReceived,
            platformFee = split.platformFee.fenToYuan(),
            timestamp = completedAt,
            status = PaymentState.Processing, // 占位，随即以 copy 替换为 Success
            paymentType = paymentType,
        ).let { it.copy(status = PaymentState.Success(it)) }

        // 3.1) 落库；DAO 未注入时告警跳过，不影响流程
        transactionDao?.let { dao ->
            dao.insert(record.toEntity())
        } ?: Log.w(TAG, "transactionDao 未注入，本笔交易未落库（演示模式）order=$orderId")

        // 仅真实交易记账与存证
        if (split.isRealTransaction) {
            // 3.2) 平台收入累计（insertIgnore）
            platformRevenueDao?.insertIgnore(PlatformRevenueEntity(0L, orderId.toString(), split.platformFee, completedAt))
                ?: Log.w(TAG, "platformRevenueDao 未注入，平台收入未记账 order=$orderId")

            // 3.3) 追加服务收入税务存证
            val ledger = platformTaxLedger
            if (ledger == null) {
                Log.w(TAG, "platformTaxLedger 未注入，税务存证未入链 order=$orderId")
            } else {
                // A null return from recordServiceIncome is silently ignored; only a non-null
                // record logs the first 12 characters of its hash.
                ledger.recordServiceIncome(orderId.toString(), split.platformFee, completedAt)
                    ?.let { Log.i(TAG, "税务存证已入链 order=$orderId hash=${it.recordHash.take(12)}…") }
            }
        }

        emit(PaymentState.Success(record))
    }.catch { e ->
        Log.e(TAG, "支付流程失败", e)
        // Catches exceptions from every upstream step, including require and check, and falls back
        // to a fixed message when the exception has none.
        emit(PaymentState.Failed(reason = e.message ?: "数字人民币合约调用失败，请重试", cause = e))
    }

    /**
     * 支付成功后在 [appScope] 中异步投递支付凭证；未注入作用域时仅告警。
     */
    fun onPaymentSuccess(record: TransactionRecord) {
        // Returns without launching anything when no scope is injected, so the receipt is neither
        // sent nor marked pending.
        val scope = appScope ?: run {
            Log.w(TAG, "appScope 未注入，凭证未投递（演示模式）order=${record.orderId}")
            return
        }
        // Fire-and-forget: the caller gets no result, and retries keep running for as long as
        // appScope lives.
        scope.launch { deliverReceipt(record) }
    }

    /**
     * 首发投递失败 → 状态置 RECEIPT_PENDING → 线性退避重发 5 次 → 全败维持待发。
     * @return true=已送达 / false=重发均失败（维持 RECEIPT_PENDING）
     */
    internal suspend fun deliverReceipt(record: TransactionRecord): Boolean {
        val isTransfer = record.paymentType == PaymentType.TRANSFER
        val receipt = PaymentReceiptPayload(
            orderId = record.orderId.toString(),
            amountMinorUnits = record.totalAmount.toFen(),
            sellerNetMinorUnits = record.sellerNetAmount.toFen(),
            platformFeeMinorUnits = record.platformFee.toFen(),
            note = if (isTransfer) "非商业往来" else "数字人民币系统自动结算",
            kind = if (isTransfer) "TRANSFER" else "SHOP_ORDER",
        )
        // A first-try success leaves the stored status untouched and never writes RECEIPT_PENDING.
        if (trySendReceipt(receipt)) {
            Log.i(TAG, "支付凭证已送达直连通道 order=${record.orderId}")
            return true
        }
        // 首发失败：置 RECEIPT_PENDING（防杀进程丢凭证），后台线性退避重发
        transactionDao?.updateStatus(record.orderId.toString(), STATUS_RECEIPT_PENDING)
        Log.w(TAG, "凭证首发失败，已标记 RECEIPT_PENDING，进入后台重发 order=${record.orderId}")

        repeat(RECEIPT_MAX_RETRY) { attempt ->
            delay(RECEIPT_RETRY_BASE_MS * (attempt + 1))
            if (trySendReceipt(receipt)) {
                transactionDao?.updateStatus(record.orderId.toString(), STATUS_SUCCESS)
                Log.i(TAG, "凭证重发成功（第 ${attempt + 1} 次）order=${record.orderId}")
                return true
            }
        }
        Log.e(TAG, "凭证重发 $RECEIPT_MAX_RETRY 次均失败，维持 RECEIPT_PENDING order=${record.orderId}")
        return false
    }

    /** 单次投递尝试：经 [receiptLinkProvider] 取链路并发送。 */
    private suspend fun trySendReceipt(receipt: PaymentReceiptPayload): Boolean {
        // A null provider, a provider that throws or returns null, or any failure getting the link
        // counts as one failed attempt. Exceptions from newMessage or send are not wrapped here.
        val link = runCatching { receiptLinkProvider?.invoke() }.getOrNull() ?: return false
        val msg = link.newMessage(P2pMessageType.PAYMENT_RECEIPT, receipt)
        return link.send(msg).isSuccess
    }

    /**
     * 启动补发：取 RECEIPT_PENDING → 逐笔重发 → 成功改 SUCCESS。复用 [trySendReceipt]。
     * @return 本次补发成功笔数
     */
    suspend fun resendPendingReceipts(): Int {
        // Without a DAO there are no stored pending rows, so the count is zero.
        val dao = transactionDao ?: return 0
        var resent = 0
        // 只补发付款方的 RECEIPT_PENDING，收款方记录不对外发送
        dao.getReceiptPending().filterNot { it.isPayee }.forEach { entity ->
            val isTransfer = entity.paymentType == "TRANSFER"
            // Rebuilds the same payload shape as deliverReceipt, but from stored fen columns
            // instead of converting BigDecimal yuan amounts.
            val receipt = PaymentReceiptPayload(
                orderId = entity.orderId,
                amountMinorUnits = entity.totalAmountFen,
                sellerNetMinorUnits = entity.sellerNetFen,
                platformFeeMinorUnits = entity.platformFeeFen,
                note = if (isTransfer) "非商业往来" else "数字人民币系统自动结算",
                kind = if (isTransfer) "TRANSFER" else "SHOP_ORDER",
            )
            // Each row gets exactly one attempt with no delay; rows that fail stay RECEIPT_PENDING
            // for a later call.
            if (trySendReceipt(receipt)) {
                dao.updateStatus(entity.orderId, STATUS_SUCCESS)
                resent++
                Log.i(TAG, "启动补发成功 order=${entity.orderId}")
            } else {
                Log.w(TAG, "启动补发失败（链路仍不可用）order=${entity.orderId}")
            }
        }
        // Counts only rows sent in this call; failed rows are not included.
        return resent
    }

    /**
     * Retry count and base delay used by deliverReceipt; attempt n waits RECEIPT_RETRY_BASE_MS ×
     * n.
     */
    private const val RECEIPT_MAX_RETRY = 5
    private const val RECEIPT_RETRY_BASE_MS = 5_000L
}
