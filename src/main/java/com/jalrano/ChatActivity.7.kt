package com.jalrano

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.jalrano.account.EcnyLauncher
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.db.MessageEntity
import com.jalrano.m2.ui.MessageAdapter
import com.jalrano.m3.pay.P2PTransactionEngine
import com.jalrano.m3.pay.TransactionRecord
import com.jalrano.m3.pay.db.TransactionEntity
import com.jalrano.m3.pay.ui.PaymentBottomSheet
import java.math.BigDecimal
import kotlinx.coroutines.launch

// This file shows part of the class ChatActivity. This part covers the order,
// receipt and service-fee messages in the chat and the payment and fee dialogs.
// Members used here but declared in other parts:
//   internal fun addReceiptMessage(amountText: String, summary: String, timestampMs: Long, outgoing: Boolean, orderId: String? = null)
//   internal fun addSystemMessage(text: String)
class ChatActivity : AppCompatActivity(), PaymentBottomSheet.Host {

    companion object

    private lateinit var database: M2Database
    private lateinit var messagesRecyclerView: RecyclerView
    private lateinit var messageAdapter: MessageAdapter

    private var remotePeerRef: String? = null
    private var selfPeerRef: String? = null

    override fun onPaymentCompleted(
        record: TransactionRecord,
        sellerName: String
    ) {
        val totalText = "¥${record.totalAmount.toPlainString()}"
        val summary = "[已支付] 向“$sellerName”支付成功，资金经数字人民币系统自动结算。"
        addReceiptMessage(
            totalText,
            summary,
            record.timestamp,
            outgoing = true,
            orderId = record.orderId.toString()
        )
    }

    private fun addOrderMessage(
        orderId: String,
        amount: BigDecimal,
        note: String?,
        timestampMs: Long,
        outgoing: Boolean
    ) {
        val amountText = "¥${amount.toPlainString()}"

        runOnUiThread {
            messageAdapter.addMessage(
                com.jalrano.m2.ui.MessageItem.Order(
                    orderId = orderId,
                    amountText = amountText,
                    note = note,
                    timestampMs = timestampMs,
                    isOutgoing = outgoing,
                    isPaid = false
                )
            )
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }

        lifecycleScope.launch {
            val remote = remotePeerRef ?: return@launch
            val dao = database.messageDao()
            dao.insert(
                MessageEntity(
                    peerRef = remote,
                    sender = if (outgoing) "order_out" else "order_in",
                    text = "$amountText\n${note ?: ""}\n$orderId",
                    timestamp = timestampMs
                )
            )
        }
    }

    /** 收款方侧：到账凭证 Payload → 持久化 P2P 交易。 */
    internal fun persistPayeeTransaction(
        payload: com.jalrano.m2.payload.PaymentReceiptPayload,
        timestampMs: Long,
        isTransfer: Boolean = false
    ) {
        lifecycleScope.launch {
            val dao = P2PTransactionEngine.transactionDao ?: return@launch
            val remote = remotePeerRef ?: return@launch
            val self = selfPeerRef ?: return@launch
            dao.insertIgnore(
                TransactionEntity(
                    orderId = payload.orderId,
                    buyerPeerRef = remote,
                    sellerPeerRef = self,
                    totalAmountMinor = payload.amountMinorUnits,
                    sellerAmountMinor = payload.sellerNetMinorUnits,
                    feeMinor = payload.platformFeeMinorUnits,
                    timestampMs = timestampMs,
                    status = "SUCCESS",
                    isPayee = true,
                    kind = if (isTransfer) "TRANSFER" else "SHOP_ORDER",
                    // 转账无需发货。
                    isShipping = !isTransfer
                )
            )
            // 转账：仅收款凭证，不累计服务费账单（避免把用户间转账计为平台技术服务费）。
            if (isTransfer) return@launch
            // 本订单已成交：累计平台技术服务费。
            val bill = com.jalrano.billing.ServiceFeeBillingEngine.onOrderCompleted(
                dao = M2Database.get(this@ChatActivity).serviceFeeBillDao(),
                orderId = payload.orderId,
                grossMinor = payload.amountMinorUnits,
                100
            )
            if (bill != null) {
                addSystemMessage("💳 平台软件服务费（含税）：¥${java.math.BigDecimal(bill.amountFen).movePointLeft(2).setScale(2).toPlainString()}。[立即支付]")
            }
        }
    }

    /** 缴费入口：弹账单，一键引导至数字人民币 App 转账缴费。 */
    private fun promptPayServiceFee() {
        lifecycleScope.launch {
            val db = M2Database.get(this@ChatActivity)
            val dao = db.serviceFeeBillDao()
            val bills = dao.unpaid()
            if (bills.isEmpty()) {
                Toast.makeText(this@ChatActivity, "没有待缴的服务费账单", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val totalFen = bills.sumOf { it.amountFen }
            val amountStr = "¥" + java.math.BigDecimal(totalFen).movePointLeft(2).setScale(2).toPlainString()
            val detail = "待缴 ${bills.size} 笔，合计 $amountStr。\n\n" +
                "点击「去缴费」将自动复制平台对公钱包号并打开数字人民币 App，粘贴转账后回到本页确认。\n\n" +
                "平台对公钱包号：\n0012345678901234"
            AlertDialog.Builder(this@ChatActivity)
                .setTitle("缴纳平台技术服务费")
                .setMessage(detail)
                .setPositiveButton("去缴费（打开数币 App）") { _, _ ->
                    // 复制钱包号 + 一键拉起数字人民币 App；用户在 App 内粘贴转账后回到本页确认。
                    val cm = getSystemService(ClipboardManager::class.java)
                    cm.setPrimaryClip(
                        ClipData.newPlainText("平台对公钱包号", "0012345678901234")
                    )
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                        Toast.makeText(this@ChatActivity, "钱包号已复制", Toast.LENGTH_SHORT).show()
                    }
                    val result = EcnyLauncher.launch(this@ChatActivity)
                    if (result is EcnyLauncher.LaunchResult.AppNotFound) {
                        Toast.makeText(this@ChatActivity, "未检测到数字人民币 App，请先安装", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNeutralButton("我已完成缴费") { _, _ ->
                    lifecycleScope.launch {
                        payServiceFeeSettlement(db, bills)
                    }
                }
                .setNegativeButton("稍后", null)
                .show()
        }
    }

    private fun showPickupQr(orderId: String) {
        val content = com.jalrano.m3.shop.VaidLink.pickupLink(orderId)
        val bitmap = com.jalrano.m3.shop.QrCodes.bitmap(content)
        val img = android.widget.ImageView(this).apply {
            setImageBitmap(bitmap)
            setPadding(32, 32, 32, 16)
        }
        AlertDialog.Builder(this)
            .setTitle("到店自取 · 核销码")
            .setMessage("到店后出示给店主扫描，核销全程点对点完成，不经任何服务器。")
            .setView(img)
            .setPositiveButton("关闭", null)
            .show()
    }

}
