package com.jalrano

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.db.MessageEntity
import com.jalrano.m2.payload.P2pMessage
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.TextMessagePayload
import com.jalrano.m2.ui.MessageAdapter
import com.jalrano.m2.ui.MessageItem
import com.jalrano.m3.pay.ui.PaymentBottomSheet
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity(), PaymentBottomSheet.Host {

    private lateinit var database: M2Database
    private lateinit var messageAdapter: MessageAdapter
    private lateinit var messagesRecyclerView: RecyclerView
    private lateinit var messageInput: EditText
    private lateinit var secureChannelHint: TextView

    // 主动发消息所需的会话上下文
    private var remotePeerRef: String? = null
    private var selfPeerRef: String? = null
    private var messageLink: P2pMessageLink? = null

    // 出站 直连未确认 队列：messageId -> 待确认发送。
    private val pendingTexts = ConcurrentHashMap<String, PendingText>()

    private class PendingText(
        val rowId: Long,
        val text: String,
        val timestampMs: Long,
    ) {
        @Volatile var attempts = 0
        @Volatile var nextAtMs = 0L
        // Id is built from rowId and timestampMs, so rowId 7 and timestampMs 1000 give "o7t1000";
        // onDelivered looks entries up by this id.
        val messageId: String = "o${rowId}t$timestampMs"
    }

    private fun showSecureHint(visible: Boolean) {
        runOnUiThread {
            secureChannelHint.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    private fun onSendClick() {
        val text = messageInput.text.toString().trim()
        if (text.isEmpty()) return
        lifecycleScope.launch { sendMessage(text) }
        messageInput.text.clear()
    }

    private suspend fun sendMessage(text: String) {
        // M3: 出站内容护栏
        val verdict = com.jalrano.m3.guard.ContentGuard.checkOutbound(text)
        if (verdict is com.jalrano.m3.guard.ContentGuard.Verdict.Blocked) {
            addSystemMessage("⚠️ 消息未发送：内容涉及「${verdict.category}」，已被拦截")
            return
        }
        // 记录“新”的待发出消息，然后尝试直连；直连不可用时由重发循环兜底
        val peerRef = remotePeerRef ?: return
        val now = System.currentTimeMillis()
        // 本地回显（立即显示），rowId 取已插入的 outgoing_pending
        val rowId = database.messageDao().insert(
            MessageEntity(
                0L, peerRef, "outgoing_pending", text, now
            )
        )
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.Outgoing(text, now, false, rowId))
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }
        val pending = PendingText(rowId, text, now)
        // The entry is queued before the first attempt so an ack arriving during send can find it.
        pendingTexts[pending.messageId] = pending
        attemptSend(pending)
    }

    private suspend fun attemptSend(p: PendingText) {
        // Without a link or self ref nothing changes, so nextAtMs stays due and the resend loop
        // retries every second until both are set.
        val link = messageLink ?: return
        val sender = selfPeerRef ?: return
        p.attempts++
        p.nextAtMs = System.currentTimeMillis() + if (p.attempts <= 6) 5000L else 30000L
        val message = P2pMessage(
            P2pMessageType.TEXT_MESSAGE,
            sender,
            p.timestampMs,
            TextMessagePayload(p.text, p.messageId),
            null,
        )
        link.send(message)
    }

    // 每秒扫描一次待重发队列
    private suspend fun resendLoop() {
        while (coroutineContext.isActive) {
            delay(1000L)
            val now = System.currentTimeMillis()
            // filter copies the due entries first, so removals by onDelivered during sending don't
            // disturb this pass.
            for (p in pendingTexts.values.filter { it.nextAtMs <= now }) {
                attemptSend(p)
            }
        }
    }

    /** 标已送达并退队。 */
    fun onDelivered(messageId: String) {
        // An unknown or repeated id finds no entry, so a duplicate delivery leaves the row and
        // adapter unchanged.
        val p = pendingTexts.remove(messageId) ?: return
        lifecycleScope.launch {
            database.messageDao().updateType(p.rowId, "outgoing")
        }
        runOnUiThread { messageAdapter.markDelivered(p.rowId) }
    }
}
