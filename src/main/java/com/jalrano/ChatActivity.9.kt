package com.jalrano

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.db.MessageEntity
import com.jalrano.m2.ui.MessageAdapter
import com.jalrano.m2.ui.MessageItem
import com.jalrano.m3.pay.ui.PaymentBottomSheet
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity(), PaymentBottomSheet.Host {
    private lateinit var database: M2Database
    private lateinit var messageAdapter: MessageAdapter
    private lateinit var messagesRecyclerView: RecyclerView

    private var remotePeerRef: String? = null

    private data class PendingOrder(
        val amountFen: Long,
        val note: String?,
        val requestAtMs: Long,
        val requestSigB64: String,
        val requestPayloadJson: String,
        val fromMe: Boolean
    )

    companion object

    private fun addImageMessage(path: String, timestampMs: Long, outgoing: Boolean) {
        // The adapter and list must be touched on the main thread, so callers on other threads go
        // through runOnUiThread.
        runOnUiThread {
            val msg = if (outgoing) {
                MessageItem.Image(path, timestampMs, true)
            } else {
                MessageItem.Image(path, timestampMs, false)
            }
            messageAdapter.addMessage(msg)
            // Scrolls to the row just added; the count is at least one here.
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }

        lifecycleScope.launch {
            // Stored rows need a conversation id, so with no peer set the image is shown but never
            // saved.
            val contact = remotePeerRef ?: return@launch
            database.messageDao().insert(
                MessageEntity(
                    conversationId = contact,
                    type = if (outgoing) "image_out" else "image_in",
                    content = path,
                    timestamp = timestampMs
                )
            )
        }
    }

    private fun addSystemMessage(text: String) {
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.System(text))
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }

        lifecycleScope.launch {
            // Same rule: without a peer the system line stays on screen only.
            val contact = remotePeerRef ?: return@launch
            database.messageDao().insert(
                MessageEntity(
                    conversationId = contact,
                    type = "system",
                    content = text,
                    timestamp = System.currentTimeMillis()
                )
            )
        }
    }

    private fun addIncomingMessage(text: String, timestampMs: Long) {
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.Incoming(text, timestampMs))
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }

        lifecycleScope.launch {
            val contact = remotePeerRef ?: return@launch
            database.messageDao().insert(
                MessageEntity(
                    conversationId = contact,
                    type = "incoming",
                    content = text,
                    timestamp = timestampMs
                )
            )
        }
    }

    /**
     * Example: rowId 42 sent at 5000 ms gives messageId "o42t5000".
     */
    private class PendingText(
        val rowId: Long,
        val text: String,
        val timestampMs: Long
    ) {
        // Outgoing message id derived from the row id and the send time
        val messageId: String = "o${rowId}t${timestampMs}"
        /**
         * Volatile so retry state written on one thread is seen on others.
         */
        @Volatile var attempts: Int = 0
        @Volatile var nextAtMs: Long = 0
    }
}
