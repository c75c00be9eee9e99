package com.jalrano

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalrano.m0.R
import com.jalrano.m2.payload.OrderRequestPayload
import com.jalrano.m2.payload.P2pMessage
import com.jalrano.m2.payload.P2pMessageCodec
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m3.pay.db.UserEntity
import com.jalrano.m3.pay.db.fenToYuan
import com.jalrano.m3.pay.db.toFen
import com.jalrano.m3.pay.ui.PaymentBottomSheet
import com.jalrano.relay.AdaptiveChannel
import com.jalrano.relay.RelayBlockedException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity(), PaymentBottomSheet.Host {

    // ── 视图 ────────────────────────────────────────────────

    private lateinit var creditBanner:    TextView

    // ── 运行时状态 ───────────────────────────────────────────

    private var selfPeerRef:   String? = null
    private var remotePeerRef: String? = null
    private var messageLink:   P2pMessageLink? = null

    /** 当前路由模式。 */
    @Volatile var routeMode: AdaptiveChannel.Mode = AdaptiveChannel.Mode.NONE

    /**
     * Written from the send coroutine and from the receive callback, hence the concurrent map.
     */
    private val pendingOrders = ConcurrentHashMap<String, PendingOrder>()

    // ── 演示：本地信用标记（本机本地视图）────────────

    suspend fun refreshCreditBanner() {
        val peerRef = remotePeerRef ?: return
        val app     = application as VaidApplication
        val dao     = app.users()
        // Ensures both peers have rows before reading. Existing rows are left untouched.
        dao.insertIgnore(UserEntity(peerRef))
        selfPeerRef?.let { dao.insertIgnore(UserEntity(it)) }
        // With no row, the score counts as 100, which hides the banner.
        val score = dao.get(peerRef)?.creditScore ?: 100
        // The DAO calls may run off the main thread, so view updates are posted back to it.
        runOnUiThread {
            // The threshold is strict: 79 shows the warning and 80 hides it.
            if (score < 80) {
                creditBanner.text = "⚠️ 对方有未履约记录（信用分 $score/100），请谨慎交易"
                creditBanner.visibility = View.VISIBLE
            } else {
                creditBanner.visibility = View.GONE
            }
        }
    }

    /** 调试工具：切换对方的本地信用标记。 */
    private fun showCreditDemoTools() {
        val peerRef = remotePeerRef ?: return
        AlertDialog.Builder(this)
            .setTitle("信用标记（本机本地视图）")
            .setItems(arrayOf("标记逃单（-30 分）", "履约修复（+30 分）")) { _, which ->
                lifecycleScope.launch { applyCreditDemoAction(this@ChatActivity, peerRef, which) }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ── 订单请求对话框 ────────────────────────────────────────

    private fun showOrderDialog() {
        val ctx = this
        val layout = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val notice = TextView(ctx).apply {
            text = "🛡 平台已记账，可出具交易凭证"
            setTextColor(getColor(R.color.pay_green))
            textSize = 12f
            setPadding(0, 0, 0, 16)
        }
        val etAmount = EditText(ctx).apply {
            hint = "金额（元），如 65.00"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                        android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val etNote = EditText(ctx).apply {
            hint = "备注（可选），如：修手机屏幕"
        }
        layout.addView(notice)
        layout.addView(etAmount)
        layout.addView(etNote)

        val dialog = AlertDialog.Builder(ctx)
            .setTitle("发起订单")
            .setView(layout)
            .setPositiveButton("发送订单请求") { _, _ ->
                val amountYuanBd = etAmount.text.toString().trim()
                    .toBigDecimalOrNull()?.takeIf { it.signum() > 0 && it.scale() <= 2 }
                if (amountYuanBd == null) {
                    Toast.makeText(this, "金额无效（必须为正，最多两位小数）", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                // A blank note is sent as null, not as an empty string.
                val note        = etNote.text.toString().trim().ifEmpty { null }
                lifecycleScope.launch { sendOrderRequest(amountYuanBd, note) }
            }
            .setNegativeButton("取消", null)
            .create()
        // 手动请求焦点 + 显式显示软键盘；配合 adjustResize 让弹窗被键盘顶起以露出输入区。
        dialog.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        dialog.show()
        // Requested after show() so the field exists in the attached window when it takes focus.
        etAmount.requestFocus()
    }

    /**
     * 取直连链路供发单用；仅在已建立直连时放行，否则返回 null 并提示。
     */
    private fun directLinkOrHint(): P2pMessageLink? {
        val link = messageLink
        // Orders go out only over a direct link. In any relay or NONE mode the user sees a hint
        // and nothing is sent.
        if (link != null && routeMode == AdaptiveChannel.Mode.DIRECT) return link
        addSystemMessage("正在为您优化网络，请稍后再发起订单")
        return null
    }

    /**
     * 把发送失败映射为对用户可见的提示文案：被中继拦截
     * （[RelayBlockedException]）→ 「正在为您优化网络」；其余 → 「⚠️ <what>未发出，请稍后重试」。
     */
    private fun sendFailureText(result: Result<Unit>, what: String): String =
        if (result.exceptionOrNull() is RelayBlockedException)
            "正在为您优化网络，请稍后再发起订单"
        else
            "⚠️ ${what}未发出，请稍后重试"

    suspend fun sendOrderRequest(amountYuan: java.math.BigDecimal, note: String?) {
        val link          = directLinkOrHint() ?: return
        // A fresh random id per order, used as the pendingOrders key.
        val orderId       = java.util.UUID.randomUUID().toString()
        // Converted to fen before signing, so the signed payload carries an integer amount.
        val amountMinor   = amountYuan.toFen()

        val payload = OrderRequestPayload(
            orderId          = orderId,
            listingId        = "CHAT-DIRECT",
            amountMinorUnits = amountMinor,
            currency         = "CNY",
            note             = note,
        )

        // 签名后发送
        val (msg, canonicalJson) = signAndWrap(payload) ?: run {
            addSystemMessage("❌ 签名失败，订单未发出"); return
        }
        val sendResult = link.send(msg)
        if (sendResult.isFailure) {
            addSystemMessage(sendFailureText(sendResult, "订单"))
            return
        }

        // The order is recorded only after the send succeeded, so a failed or unsigned send leaves
        // no pending entry. The signature is kept as Base64 alongside the exact canonical JSON it
        // covers.
        pendingOrders[orderId] = PendingOrder(
            amountMinorUnits = amountMinor,
            note             = note,
            ts               = msg.timestampMs,
            sig              = java.util.Base64.getEncoder().encodeToString(msg.signature!!),
            canonicalJson    = canonicalJson,
            mine             = true,
        )
        addOrderMessage(orderId, amountYuan, note, msg.timestampMs, outgoing = true)
    }

    fun onOrderRequestReceived(payload: OrderRequestPayload, message: P2pMessage) {
        // Unsigned order requests are dropped silently, with no entry and no chat message.
        val sig = message.signature ?: return
        // Keyed by the peer's orderId, so a repeated orderId overwrites the earlier entry.
        pendingOrders[payload.orderId] = PendingOrder(
            amountMinorUnits = payload.amountMinorUnits,
            note             = payload.note,
            ts               = message.timestampMs,
            sig              = java.util.Base64.getEncoder().encodeToString(sig),
            canonicalJson    = P2pMessageCodec.payloadCanonicalJson(payload),
            mine             = false,
        )
        addOrderMessage(payload.orderId, payload.amountMinorUnits.fenToYuan(),
            payload.note, message.timestampMs, outgoing = false)
    }

}
