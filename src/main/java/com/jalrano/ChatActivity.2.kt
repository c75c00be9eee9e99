package com.jalrano

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.ui.LegacyNotices
import com.jalrano.m2.ui.MessageAdapter
import com.jalrano.m2.ui.MessageItem
import com.jalrano.m3.pay.ui.PaymentBottomSheet
import com.jalrano.profile.ContactBook
import com.jalrano.relay.AdaptiveChannel
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 1:1 chat with a peer over the app's current [AdaptiveChannel].
 */
class ChatActivity : AppCompatActivity(),
    PaymentBottomSheet.Host {

    private lateinit var database: M2Database
    private lateinit var messagesRecyclerView: RecyclerView
    private lateinit var messageAdapter: MessageAdapter

    private var remotePeerRef: String? = null
    private var selfPeerRef: String? = null
    private var receiveJob: Job? = null   // receiver for the current route — cancelled on every route change

    var peerCard: ContactBook.Card? = null
    private var messageLink: P2pMessageLink? = null

    // Outgoing texts still waiting to be delivered, keyed by messageId.
    private class PendingText(val rowId: Long, val text: String, val timestampMs: Long) {
        val messageId: String = "$rowId$timestampMs"
        @Volatile var attempts = 0
        @Volatile var nextAtMs = 0L
    }
    private val pendingTexts = ConcurrentHashMap<String, PendingText>()

    // Mode of the current route to this peer; NONE when there is none.
    @Volatile var routeMode: AdaptiveChannel.Mode = AdaptiveChannel.Mode.NONE

    private fun peerDisplayName(): String =
        peerCard?.displayName ?: ContactBook.fallbackName(remotePeerRef ?: "")

    /**
     * Pushes the peer's and own names and avatars to the message adapter.
     */
    internal fun refreshAvatars() {
        if (!::messageAdapter.isInitialized) return
        val app = application as VaidApplication
        val self = app.selfProfile().get()
        val myName = self.nickname ?: (selfPeerRef?.let { ContactBook.fallbackName(it) } ?: "")
        messageAdapter.setAvatars(
            peerName = peerDisplayName(),
            peerAvatarPath = peerCard?.avatarPath,
            peerAvatarHash = peerCard?.avatarHash,
            myName = myName,
            myAvatarPath = self.avatarFile?.absolutePath,
            myAvatarHash = self.avatarHash,
        )
    }

    private suspend fun loadHistoryMessages() {
        val ref = remotePeerRef ?: return
        val rows = database.messageDao().getMessagesByPeer(ref)
            .filterNot { it.type == "system" && LegacyNotices.isObsolete(it.text) }
        val items = rows.map { row ->
            when (row.type) {
                "incoming" -> MessageItem.Incoming(row.text, row.timestampMs)
                "outgoing" -> MessageItem.Outgoing(row.text, row.timestampMs, rowId = row.id)
                // Undelivered texts go back into the resend queue.
                "outgoing_pending" -> {
                    val pending = PendingText(row.id, row.text, row.timestampMs)
                    pendingTexts.putIfAbsent(pending.messageId, pending)
                    MessageItem.Outgoing(row.text, row.timestampMs, false, row.id)
                }
                "transfer_in" -> MessageItem.Transfer(row.text, row.timestampMs, false)
                "transfer_out" -> MessageItem.Transfer(row.text, row.timestampMs, true)
                "receipt_in", "receipt_out" -> {
                    val p = row.text.split(*charArrayOf(), limit = 3)
                    MessageItem.Receipt(p.getOrElse(0) { "" }, p.getOrElse(1){""},
                        row.timestampMs, row.type == "receipt_out",
                        p.getOrNull(2)?.takeIf { it.isNotBlank() })
                }
                // A row whose image file is gone becomes an empty system item.
                "image_in", "image_out" -> if (File(row.text).isFile)
                    MessageItem.Image(row.text, row.timestampMs, row.type == "image_out") else
                    MessageItem.System("")
                // Order cards are restored as confirmed.
                "order_out", "order_in" -> {
                    val p = row.text.split(*charArrayOf(), limit = 3)
                    MessageItem.Order(p.getOrElse(2) { "" }, p.getOrElse(0){""},
                        p.getOrNull(1)?.takeIf { it.isNotBlank() },
                        row.timestampMs, row.type == "order_out", confirmed = true)
                }
                else -> MessageItem.System(row.text)
            }
        }
        messageAdapter.submitList(items)
        if (items.isNotEmpty()) messagesRecyclerView.scrollToPosition(items.size - 1)
    }

    /**
     * Resolves the own ref, then follows the app's current route and rebuilds the
     * message link whenever the route to this peer changes.
     */
    private suspend fun initializeMessageLink() {
        val app = application as VaidApplication
        selfPeerRef = app.selfRef().value
        refreshAvatars()
        val remote = remotePeerRef ?: return
        val self = selfPeerRef ?: return

        lifecycleScope.launch { app.configureMessageLink(remote, useM1RouteForM2 = false) }
        lifecycleScope.launch { resendLoop() }

        app.currentRoute.collectLatest { route: AdaptiveChannel? ->
            receiveJob?.cancel()
            // The link follows the route only if it is for the peer this chat talks to.
            val match = if (route != null &&
                route.peer == PeerRef(remote)) route else null
            messageLink = match?.let {
                P2pMessageLink(it, remote, self)
            }
            if (match == null) {
                routeMode = AdaptiveChannel.Mode.NONE
                showSecureHint(true); return@collectLatest
            }
            receiveJob = lifecycleScope.launch { receiveLoop() }
            // Retry pending texts right away on the new link.
            pendingTexts.values.forEach { it.nextAtMs = 0L }
            // Open the order dialog once if the intent asked for it.
            if (intent.getBooleanExtra("open_order", false)) {
                intent.removeExtra("open_order")
                runOnUiThread { showOrderDialog() }
            }
            match.mode.collect { mode ->
                routeMode = mode
                when (mode) {
                AdaptiveChannel.Mode.LAN -> {
                    showSecureHint(false)
                }
                AdaptiveChannel.Mode.DIRECT_REFLEXIVE -> showSecureHint(false)
                AdaptiveChannel.Mode.QUIC_FALLBACK -> {
                    showSecureHint(true)
                }
                AdaptiveChannel.Mode.TCP11_FALLBACK -> {}
                AdaptiveChannel.Mode.INTERNET_QUIC -> showSecureHint(false)
                AdaptiveChannel.Mode.NONE -> {}
            }
            }
        }
    }

    // --------------------------------------------------------------- UI helpers

    internal fun showSecureHint(visible: Boolean) {
        runOnUiThread {
            findViewById<View>(R.id.secure_hint)?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
