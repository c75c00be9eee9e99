package com.jalrano

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalrano.m0.R
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.db.MessageEntity
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.ui.MessageAdapter
import com.jalrano.m2.ui.MessageItem
import com.jalrano.m3.pay.P2PTransactionEngine
import com.jalrano.m3.pay.PaymentState
import com.jalrano.m3.pay.PaymentType
import com.jalrano.m3.pay.ui.PaymentBottomSheet
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity(), PaymentBottomSheet.Host {

    // 消息数据库
    private lateinit var database: M2Database

    // 消息列表适配器
    private lateinit var messageAdapter: MessageAdapter
    private lateinit var messagesRecyclerView: RecyclerView

    // 消息通道
    private var messageLink: P2pMessageLink? = null

    // 自己的peerRef
    private var selfPeerRef: String? = null

    // 对方peerRef
    private var remotePeerRef: String? = null

    /**
     * Registered as a property so it exists before the activity starts; a cancelled pick gives a
     * null uri, which is ignored.
     */
    private val imagePicker: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { sendImage(it) }
        }

    // 监听消息
    suspend fun startReceiving() {
        // Without a link or a remote peer, nothing is collected and the call returns at once.
        val link = messageLink ?: return
        val app = application as VaidApplication
        val remotePeer = remotePeerRef ?: return

        try {
            link.incoming().collect { message ->
                handleReceivedMessage(link, app, remotePeer, message)
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation arrives as this exception, so it is rethrown to let the
            // collecting scope stop; the generic catch below would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            // Any other error ends the receive loop after logging; nothing restarts collection
            // here.
            Log.w("VAID-CHAT", "接收循环异常：${e.message}")
        }
    }

    private fun showAttachPanel() {
        val dialog = BottomSheetDialog(this)
        val panelView = layoutInflater.inflate(R.layout.sheet_chat_attach, null)
        dialog.setContentView(panelView)

        panelView.findViewById<View>(R.id.panelAlbum).setOnClickListener {
            dialog.dismiss()
            imagePicker.launch("image/*")
        }
        panelView.findViewById<View>(R.id.panelCamera).setOnClickListener {
            dialog.dismiss()
            Toast.makeText(this, "拍摄 · 内测版暂未开放", Toast.LENGTH_SHORT).show()
        }
        panelView.findViewById<View>(R.id.panelLocation).setOnClickListener {
            dialog.dismiss()
            Toast.makeText(this, "位置 · 内测版暂未开放", Toast.LENGTH_SHORT).show()
        }
        panelView.findViewById<View>(R.id.panelRedPacket).setOnClickListener {
            dialog.dismiss()
            Toast.makeText(this, "红包 · 内测版暂未开放", Toast.LENGTH_SHORT).show()
        }
        // 转账与下单：需先解锁交易
        panelView.findViewById<View>(R.id.panelTransfer).setOnClickListener {
            // Each entry closes the sheet before running its action.
            dialog.dismiss()
            withTradeUnlocked { showTransferDialog() }
        }
        panelView.findViewById<View>(R.id.panelShopOrder).setOnClickListener {
            dialog.dismiss()
            withTradeUnlocked { showOrderDialog() }
        }
        dialog.show()
    }

    /** 交易类入口统一闸：已解锁直接执行 action，否则走 OnboardingGate 流程，完成后再执行 action */
    private fun withTradeUnlocked(action: () -> Unit) {
        lifecycleScope.launch {
            val app = application as VaidApplication
            // The action runs either right away or from the gate's completion callback, never
            // both.
            if (app.isTradeUnlocked()) action()
            else OnboardingGate.promptInvite(this@ChatActivity, false) { action() }
        }
    }

    private fun showTransferDialog() {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val amountEdit = EditText(this).apply {
            hint = "转账金额（元）"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                    android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val bannerText = TextView(this).apply {
            text = "非商业往来无凭证"
            setTextColor(getColor(R.color.pay_error_red))
            textSize = 12f
            setPadding(0, 16, 0, 8)
        }
        content.addView(amountEdit)
        content.addView(bannerText)
        val dialog = AlertDialog.Builder(this)
            .setTitle("转账")
            .setView(content)
            .setPositiveButton("下一步") { _, _ ->
                val amount = amountEdit.text.toString().trim().toBigDecimalOrNull()
                    ?.takeIf { it.signum() > 0 && it.scale() <= 2 }
                if (amount == null) {
                    Toast.makeText(this, "金额无效（必须为正，最多两位小数）", Toast.LENGTH_SHORT).show()
                } else {
                    confirmTransferWarning(amount)  // proceed 也要 launch，收进该方法
                }
            }
            .setNegativeButton("取消", null)
            .create()
        // Opens the keyboard with the dialog and resizes the window so the amount field stays
        // visible.
        dialog.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialog.show()
        amountEdit.requestFocus()
    }

    private fun confirmTransferWarning(amount: BigDecimal) {
        AlertDialog.Builder(this)
            .setTitle("确认非商业往来 ¥${amount.toPlainString()}？")
            .setMessage("【非商业往来】无平台担保，无税务凭证，发生纠纷平台无法提供维权依据。建议点击店铺卡片进行合规交易。")
            .setPositiveButton("仍要转账") { _, _ ->
                lifecycleScope.launch { runTransfer(amount) }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    suspend fun runTransfer(amount: BigDecimal) {
        val toPeerRef = remotePeerRef ?: return
        // A missing self ref falls back to a fixed payer ref, while a missing remote ref aborts
        // the transfer before any payment starts.
        val fromPeerRef = selfPeerRef ?: "local-demo-buyer"

        P2PTransactionEngine.processPayment(
            amount = amount,
            payerPeerRef = fromPeerRef,
            payeePeerRef = toPeerRef,
            type = PaymentType.TRANSFER
        ).collect { state ->
            when (state) {
                is PaymentState.Success -> {
                    // The engine is told of success before the chat records the transfer message.
                    P2PTransactionEngine.onPaymentSuccess(state.record)
                    addTransferMessage(
                        "¥${state.record.totalAmount.toPlainString()}",
                        state.record.timestamp, true
                    )
                }
                is PaymentState.Failed -> addSystemMessage("❌ 转账失败：${state.reason}")
                else -> {}
            }
        }
    }

    fun addTransferMessage(amountText: String, timestampMs: Long, outgoing: Boolean) {
        // Adapter and list changes run on the UI thread, because callers may reach this from a
        // collecting coroutine.
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.Transfer(amountText, timestampMs, outgoing))
            // Scrolls to the item just appended, which is the last one.
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }
        lifecycleScope.launch {
            // Without a remote ref the bubble still shows but is not stored.
            val toPeerRef = remotePeerRef ?: return@launch
            database.messageDao().insert(
                MessageEntity(
                    peerRef = toPeerRef,
                    type = if (outgoing) "transfer_out" else "transfer_in",
                    content = amountText,
                    timestamp = timestampMs
                )
            )
        }
    }

}
