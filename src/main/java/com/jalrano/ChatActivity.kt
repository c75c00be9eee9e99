/*
 * Runs a one-to-one chat screen with a single peer. It shows the stored history, follows the app's
 * current route to build a P2pMessageLink, and sends texts through an in-memory retry queue until
 * onDelivered acknowledges them, while ReceivingCollector feeds incoming traffic back into the
 * public callbacks. Beyond text it handles transfers, signed order requests and decisions (an
 * accepted order stores a two-signature attestation), payment receipts, service-fee bills and
 * image sending. remotePeerRef is set in onCreate and selfPeerRef in initializeMessageLink, and
 * most send and persist paths return quietly while either is null. Every bubble change goes
 * through runOnUiThread, and every database write is launched in lifecycleScope.
 */
package com.jalrano

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalrano.account.EcnyLauncher
import com.jalrano.billing.BillOverdueInterceptor
import com.jalrano.billing.ServiceFeeBill
import com.jalrano.m0.R
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.db.MessageEntity
import com.jalrano.m2.payload.OrderDecisionPayload
import com.jalrano.m2.payload.OrderRequestPayload
import com.jalrano.m2.payload.P2pMessage
import com.jalrano.m2.payload.P2pMessageCodec
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.P2pPayload
import com.jalrano.m2.payload.P2pSigningPayload
import com.jalrano.m2.payload.TextMessagePayload
import com.jalrano.m2.ui.LegacyNotices
import com.jalrano.m2.ui.MessageAdapter
import com.jalrano.m2.ui.MessageItem
import com.jalrano.m3.file.FileTransferEngine
import com.jalrano.m3.pay.P2PTransactionEngine
import com.jalrano.m3.pay.PaymentState
import com.jalrano.m3.pay.PaymentType
import com.jalrano.m3.pay.TransactionRecord
import com.jalrano.m3.pay.db.TradeAttestationEntity
import com.jalrano.m3.pay.db.TransactionEntity
import com.jalrano.m3.pay.db.UserEntity
import com.jalrano.m3.pay.db.fenToYuan
import com.jalrano.m3.pay.db.toFen
import com.jalrano.m3.pay.ui.PayeeReceiptBottomSheet
import com.jalrano.m3.pay.ui.PaymentBottomSheet
import com.jalrano.m8.delivery.DeliveryPricingEngine
import com.jalrano.m8.delivery.MerchantPricingRuleFragment
import com.jalrano.m8.delivery.VaidDeliveryMapFragment
import com.jalrano.profile.ContactBook
import com.jalrano.relay.AdaptiveChannel
import com.jalrano.relay.RelayBlockedException
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 单聊页。
 *
 * 1:1 chat with a peer over the app's current [AdaptiveChannel].
 */
class ChatActivity : AppCompatActivity(), PaymentBottomSheet.Host {

    private lateinit var messagesRecyclerView: RecyclerView
    private lateinit var messageInput: EditText
    private lateinit var sendButton: Button
    private lateinit var plusButton: TextView
    private lateinit var creditBanner: TextView
    private lateinit var secureChannelHint: TextView
    private lateinit var messageAdapter: MessageAdapter
    /**
     * Null until a route for this peer arrives, and replaced or cleared on every route change.
     * Senders read it once at their start, so a send that began on an old link finishes on that
     * link.
     */
    private var messageLink: P2pMessageLink? = null
    private var receiveJob: Job? = null   // receiver for the current route — cancelled on every route change
    /**
     * Latest card emitted by observeCard. Until the first emission it is null, and peerDisplayName
     * falls back to the name derived from the ref.
     */
    internal var peerCard: ContactBook.Card? = null

    /** 本端 / 对端引用。 */
    private var selfPeerRef: String? = null
    /**
     * Set once in onCreate from the normalised extra. History loading, persistence, signing and
     * routing all key on this value, so a null here turns those paths into no-ops.
     */
    private var remotePeerRef: String? = null

    /** 待发送的文字消息，按消息 id 索引。 */
    private val pendingTexts = ConcurrentHashMap<String, PendingText>()

    /** 本会话的收发链路模式。 */
    @Volatile
    internal var routeMode: AdaptiveChannel.Mode = AdaptiveChannel.Mode.NONE

    /** 待处理的订单，按 id 索引。 */
    private val pendingOrders = ConcurrentHashMap<String, PendingOrder>()

    /** 相册选图；选中后交给 [onImagePicked]。 */
    private val imagePicker: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) onImagePicked(uri)
        }

    /**
     * Assigned in onCreate only after the peer extra has been checked. It stays unassigned when
     * the activity finishes early.
     */
    private lateinit var database: M2Database

    /**
     * Order matters: the peer ref and database are set first, then the views and adapter callbacks
     * are wired, and only after that are the history, link and image coroutines launched, because
     * each of them touches the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        applyEdgeToEdgeInsets(this, findViewById<View>(R.id.chatRoot))

        // Without a peer extra the screen has nothing to show, so it finishes before any view or
        // field is initialised.
        val peerRef = intent.getStringExtra(EXTRA_PEER_REF)
        if (peerRef == null) {
            finish()
            return
        }
        // The stored reference goes through PeerRef. The title below uses the raw extra.
        remotePeerRef = PeerRef(peerRef).value
        database = M2Database.get(this)

        messagesRecyclerView = findViewById(R.id.messagesRecyclerView)
        messageInput = findViewById(R.id.messageInput)
        sendButton = findViewById(R.id.sendButton)
        plusButton = findViewById(R.id.plusButton)
        creditBanner = findViewById(R.id.creditBanner)
        secureChannelHint = findViewById(R.id.secureChannelHint)
        val peerNameText = findViewById<TextView>(R.id.peerNameText)
        // Provisional title taken straight from the raw extra. The card collector below overwrites
        // it once the contact card emits.
        peerNameText.text = ContactBook.fallbackName(peerRef)
        // A long press on the title opens the local credit-mark tools, which change the score that
        // refreshCreditBanner reads.
        peerNameText.setOnLongClickListener {
            showCreditDemoTools()
            true
        }

        findViewById<View>(R.id.backButton).setOnClickListener { finish() }
        // 点右上角任意处（头像 / 简介 / 配置）→ 该联系人的「查看详情」页
        findViewById<View>(R.id.contactInfoEntry).setOnClickListener { openContactInfo() }
        // 刷新诚信金角标
        lifecycleScope.launch { refreshCreditBanner() }

        // 保证会话存在
        (application as VaidApplication).ensureSessionWith(peerRef)

        // Every adapter callback is assigned before the adapter is attached, so the first bound
        // row already has its handlers.
        messageAdapter = MessageAdapter()
        messageAdapter.onReceiptClick = { receipt ->
            receipt.orderId?.let { oid ->
                if (receipt.outgoing) {
                    // 自己发出的凭证 → 亮取货码
                    showPickupQr(oid)
                } else {
                    // 收到的凭证 → 收款回执
                    PayeeReceiptBottomSheet.newInstance(oid)
                        .show(supportFragmentManager, "payee_receipt")
                }
            }
        }
        // agree is true for accept and false for reject. The signed reply needs a suspend call, so
        // it runs in lifecycleScope rather than inside the click handler.
        messageAdapter.onOrderDecision = { order, agree ->
            lifecycleScope.launch { respondToOrder(order, agree) }
        }
        // 服务费账单 → 支付服务费
        messageAdapter.onServiceFeeBillClick = {
            promptPayServiceFee()
        }
        // 点聊天里自己/对方头像 → 打开各自对应的页面
        messageAdapter.onPeerAvatarClick = {
            openContactInfo()
        }
        // A tap on one's own avatar opens the own profile, while a tap on the peer's avatar goes
        // to openContactInfo.
        messageAdapter.onSelfAvatarClick = {
            startActivity(Intent(this, MyProfileActivity::class.java))
        }
        // The vertical linear layout appends new items at the bottom, which is why each add below
        // scrolls to itemCount - 1.
        messagesRecyclerView.layoutManager = LinearLayoutManager(this)
        messagesRecyclerView.adapter = messageAdapter

        // 标题 + 头像（个性化昵称 / 头像）
        lifecycleScope.launch {
            (application as VaidApplication).contacts().observeCard(peerRef).collect { card ->
                peerCard = card
                // The card already resolves remark, nickname and the fallback name.
                val displayName = card.displayName
                // The suffix reflects routeMode at the moment the card emits. A later route change
                // alone does not redraw the title; only the next card emission does.
                val suffix = when (routeMode) {
                    AdaptiveChannel.Mode.RELAY -> " · 中继"
                    AdaptiveChannel.Mode.DIRECT -> " · 局域网"
                    AdaptiveChannel.Mode.NONE -> ""
                }
                // The title is the card's resolved display name plus the route suffix, for example
                // a name followed by " · 中继" while the route mode is RELAY.
                peerNameText.text = displayName + suffix
                // 刷新头像（头像可能刚设/换）；setAvatars 在资料变化时重绑全部行
                refreshAvatars()
            }
        }

        // 发送 / +
        sendButton.setOnClickListener { onSendClick() }
        // The plus button opens the attachment sheet, which is the entry to images, transfers and
        // orders.
        plusButton.setOnClickListener { showAttachPanel() }
        // 输入框有无文字 → 切换发送按钮与 +
        messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Blank means null, empty or whitespace-only, so typing only spaces keeps the plus
            // button visible. This matches onSendClick, which trims the text and ignores an empty
            // result.
            override fun afterTextChanged(s: Editable?) {
                // 输入了文字 → 变发送按钮；输入框空 → 恢复 +
                val empty = s.isNullOrBlank()
                plusButton.visibility = if (empty) View.VISIBLE else View.GONE
                sendButton.visibility = if (empty) View.GONE else View.VISIBLE
            }
        })
        // 语音 / 表情：占位
        findViewById<View>(R.id.voiceButton).setOnClickListener {
            Toast.makeText(this, "语音消息 · 内测版暂未开放", Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.emojiButton).setOnClickListener {
            Toast.makeText(this, "表情 · 内测版暂未开放", Toast.LENGTH_SHORT).show()
        }

        // 1) 加载本地历史消息
        lifecycleScope.launch { loadHistoryMessages() }

        // 2) 建立聊天链路
        lifecycleScope.launch { initializeMessageLink() }

        // 3) 排队的图片补发成功后，在打开的会话里显示
        lifecycleScope.launch {
            (application as VaidApplication).imageDelivered.collect { d ->
                if (d.peer.value == remotePeerRef) showImageBubble(d.path, d.timestampMs, true)
            }
        }
    }

    /**
     * Avatar changes made on the profile screen do not arrive through the card flow, so the
     * avatars are pushed again on every resume.
     */
    override fun onResume() {
        super.onResume()
        // 从「编辑我的资料」返回时，立即反映新头像（无需等资料流）
        refreshAvatars()
    }

    /**
     * Opens the contact details for the stored, normalised ref. It does nothing if the ref was
     * never set.
     */
    private fun openContactInfo() {
        val remotePeerRef = remotePeerRef ?: return
        startActivity(Intent(this, ContactInfoActivity::class.java).putExtra(EXTRA_PEER_REF, remotePeerRef))
    }

    /** 待发送的文字消息及其重试状态。 */
    private class PendingText(
        val rowId: Long,
        val text: String,
        val timestampMs: Long
    ) {
        /**
         * The id is built from the stored row id and timestamp, so a row reloaded after a restart
         * gets the same id again. For example, rowId 42 with timestamp 1000 gives "o42t1000", and
         * a delivery ack carrying that id still matches.
         */
        val messageId: String = "o${rowId}t$timestampMs"

        /**
         * Counts the sends actually handed to a link. The first FAST_RETRIES sends use the short
         * interval, and every later one uses the long interval.
         */
        @Volatile
        var attempts: Int = 0

        /**
         * When this message is next due. 0 makes it due on the next resendLoop tick, which is how
         * a new route forces an immediate retry.
         */
        @Volatile
        var nextAtMs: Long = 0L
    }

    /**
     * Uses the card's name when a card has arrived, otherwise the fallback for the ref. When the
     * ref is null as well, it falls back to the name for an empty string.
     */
    private fun peerDisplayName(): String =
        peerCard?.displayName ?: ContactBook.fallbackName(remotePeerRef ?: "")

    /**
     * Pushes the peer's and own names and avatars to the message adapter.
     */
    internal fun refreshAvatars() {
        // Returns early if the adapter was never assigned, since this is also reached from
        // onResume and initializeMessageLink.
        if (!::messageAdapter.isInitialized) return
        val app = application as VaidApplication
        val self = app.selfProfile().get()
        // Name fallback order: own nickname first, then the fallback name of the own ref, then an
        // empty string while selfPeerRef is still null.
        val myName = self.nickname ?: (selfPeerRef?.let { ContactBook.fallbackName(it) } ?: "")
        // Peer and own values are sent together, with the avatar hashes as versions, so the
        // adapter can tell when an avatar file changed under the same path.
        messageAdapter.setAvatars(
            peerName = peerDisplayName(),
            peerPath = peerCard?.avatarPath,
            peerVersion = peerCard?.avatarHash,
            selfName = myName,
            selfPath = self.avatarFile?.absolutePath,
            selfVersion = self.avatarHash,
        )
    }

    /**
     * Reads every stored row for this peer, drops system rows that LegacyNotices calls obsolete,
     * maps each stored type string to a MessageItem, and replaces the adapter's list in one call.
     */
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
                    // putIfAbsent keeps an entry that is already queued under the same id, so its
                    // attempt count and schedule are not reset by the reload.
                    pendingTexts.putIfAbsent(pending.messageId, pending)
                    // The third argument is false, so the bubble shows as undelivered until
                    // onDelivered marks the row delivered.
                    MessageItem.Outgoing(row.text, row.timestampMs, false, row.id)
                }
                "transfer_in" -> MessageItem.Transfer(row.text, row.timestampMs, false)
                "transfer_out" -> MessageItem.Transfer(row.text, row.timestampMs, true)
                "receipt_in", "receipt_out" -> {
                    // Parses the "amount\nsummary\norderId" layout written by addReceiptMessage.
                    // limit = 3 keeps at most three parts. For example, "¥5.00\nPaid\n" yields an
                    // empty third part, which becomes a null orderId.
                    val p = row.text.split('\n', limit = 3)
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
                    // Parses the "amount\nnote\norderId" layout from addOrderMessage. The last
                    // part is the id, and the middle parts are joined again so a multi-line note
                    // survives. For example, "¥65.00\n\nabc" gives id "abc" and a null note.
                    val p = row.text.split('\n')
                    MessageItem.Order(if (p.size > 2) p.last() else "", p.getOrElse(0){""},
                        p.drop(1).dropLast(1).joinToString("\n").takeIf { it.isNotBlank() },
                        row.timestampMs, row.type == "order_out", decided = true)
                }
                else -> MessageItem.System(row.text)
            }
        }
        // Replaces the whole list, so any bubble added before history finished loading is not kept
        // by this call.
        messageAdapter.submitList(items)
        if (items.isNotEmpty()) messagesRecyclerView.scrollToPosition(items.size - 1)
    }

    /**
     * Resolves the own ref, then follows the app's current route and rebuilds the
     * message link whenever the route to this peer changes.
     */
    private suspend fun initializeMessageLink() {
        // Sets selfPeerRef, starts link configuration and the resend loop, then keeps the link,
        // receiver and hint in step with the app's current route for as long as the collection
        // runs.
        val app = application as VaidApplication
        // Until this assignment, signAndWrap, attemptSend and the attestation paths all return
        // without doing anything.
        selfPeerRef = app.selfRef().value
        // Runs again here because the own-name fallback depends on selfPeerRef, which was null at
        // first bind.
        refreshAvatars()
        val remote = remotePeerRef ?: return
        val self = selfPeerRef ?: return

        // Runs in its own coroutine so the route collection below starts without waiting for the
        // configuration to finish.
        lifecycleScope.launch { app.configureMessageLink(remote, useM1RouteForM2 = false) }
        // One loop per screen, bound to lifecycleScope, so it stops when the activity is
        // destroyed.
        lifecycleScope.launch { resendLoop() }

        // collectLatest cancels the previous block when a new route arrives, including its inner
        // mode collection, so only the newest route's mode updates routeMode.
        app.currentRoute.collectLatest { route: AdaptiveChannel? ->
            receiveJob?.cancel()
            // The link follows the route only if it is for the peer this chat talks to.
            val match = if (route != null &&
                route.peer == PeerRef(remote)) route else null
            // A route for another peer yields a null link, which makes every sender return early.
            messageLink = match?.let {
                P2pMessageLink(it, PeerRef(remote), PeerRef(self))
            }
            // With no matching route, routeMode is NONE and the hint is shown. directLinkOrHint
            // will refuse orders, and texts wait in the queue.
            if (match == null) {
                routeMode = AdaptiveChannel.Mode.NONE
                showSecureHint(true); return@collectLatest
            }
            // The receiver is relaunched for each matching route. The previous one was cancelled
            // at the top of this block.
            receiveJob = lifecycleScope.launch { startReceiving() }
            // Retry pending texts right away on the new link.
            pendingTexts.values.forEach { it.nextAtMs = 0L }
            // Open the order dialog once if the intent asked for it, behind the trade gate.
            if (intent.getBooleanExtra("open_order", false)) {
                // The extra is removed so a later route change does not open the order dialog a
                // second time.
                intent.removeExtra("open_order")
                // The dialog must be built on the main thread, and it opens only once trading is
                // unlocked.
                runOnUiThread { withTradeUnlocked { showOrderDialog() } }
            }
            // Suspends until the route is replaced. routeMode written here is what
            // directLinkOrHint checks: only DIRECT allows orders, and RELAY keeps the hint
            // visible.
            match.mode.collect { mode ->
                routeMode = mode
                when (mode) {
                AdaptiveChannel.Mode.DIRECT -> {
                    showSecureHint(false)
                }
                AdaptiveChannel.Mode.RELAY -> {
                    showSecureHint(true)
                }
                AdaptiveChannel.Mode.NONE -> {}
            }
            }
        }
    }

    // --------------------------------------------------------------- UI helpers

    private fun showSecureHint(visible: Boolean) {
        // Callers include route collectors, so the view change is posted to the main thread.
        runOnUiThread {
            secureChannelHint.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * The input is cleared at once, while the guard check, the database insert and the send
     * continue in the launched coroutine.
     */
    private fun onSendClick() {
        val text = messageInput.text.toString().trim()
        if (text.isEmpty()) return
        lifecycleScope.launch { sendMessage(text) }
        messageInput.text.clear()
    }

    /**
     * Order of steps: content check, insert an outgoing_pending row to obtain rowId, echo the
     * bubble, queue the message, then make a first attempt. If no link exists yet, resendLoop
     * retries once a route appears.
     */
    private suspend fun sendMessage(text: String) {
        // M3: 出站内容护栏
        val verdict = com.jalrano.m3.guard.ContentGuard.checkOutbound(text)
        // A blocked text is never stored or queued. Only a system notice naming the category is
        // added.
        if (verdict is com.jalrano.m3.guard.ContentGuard.Verdict.Blocked) {
            addSystemMessage("⚠️ 消息未发送：内容涉及「${verdict.category}」，已被拦截")
            return
        }
        // 记录“新”的待发出消息，然后尝试直连；直连不可用时由重发循环兜底
        val peerRef = remotePeerRef ?: return
        // One timestamp serves as the bubble time, the row time and part of the message id.
        val now = System.currentTimeMillis()
        // 本地回显（立即显示），rowId 取已插入的 outgoing_pending
        val rowId = database.messageDao().insert(
            MessageEntity(
                0L, peerRef, "outgoing_pending", text, now
            )
        )
        // The echo uses the inserted rowId, so markDelivered can later find this bubble by that
        // id.
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.Outgoing(text, now, false, rowId))
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }
        val pending = PendingText(rowId, text, now)
        // The message is queued before the first send, so a delivery ack that arrives quickly can
        // still be matched in onDelivered.
        pendingTexts[pending.messageId] = pending
        attemptSend(pending)
    }

    /**
     * With no link or own ref, it returns before counting an attempt and leaves nextAtMs
     * unchanged, so the next tick tries again. Otherwise the schedule is: attempts 1 to 6 wait
     * 5000 ms and attempt 7 onward waits 30000 ms. The send result is ignored; only onDelivered
     * takes a message off the queue.
     */
    private suspend fun attemptSend(p: PendingText) {
        val link = messageLink ?: return
        val sender = selfPeerRef ?: return
        p.attempts++
        p.nextAtMs = System.currentTimeMillis() + if (p.attempts <= FAST_RETRIES) FAST_RETRY_MS else SLOW_RETRY_MS
        val message = P2pMessage(
            P2pMessageType.TEXT_MESSAGE,
            PeerRef(sender),
            p.timestampMs,
            TextMessagePayload(p.text, p.messageId),
            null,
        )
        link.send(message)
    }

    // 每秒扫描一次待重发队列
    private suspend fun resendLoop() {
        // Ticks once per second and stops when the coroutine is cancelled.
        while (coroutineContext.isActive) {
            delay(1000L)
            val now = System.currentTimeMillis()
            // The filter copies the due entries into a list first, so onDelivered removing entries
            // during sending does not disturb this loop.
            for (p in pendingTexts.values.filter { it.nextAtMs <= now }) {
                attemptSend(p)
            }
        }
    }

    /** 标已送达并退队。 */
    fun onDelivered(messageId: String) {
        // Removing first means a duplicate or unknown ack returns here, and the row update and
        // bubble change happen at most once per id.
        val p = pendingTexts.remove(messageId) ?: return
        lifecycleScope.launch {
            // Switching the type to outgoing stops loadHistoryMessages from queueing this text
            // again after a restart.
            database.messageDao().updateType(p.rowId, "outgoing")
        }
        runOnUiThread { messageAdapter.markDelivered(p.rowId) }
    }

    // 监听消息
    suspend fun startReceiving() {
        // Collects from the link current at launch. receiveJob is cancelled and relaunched when
        // the route changes.
        val link = messageLink ?: return
        val app = application as VaidApplication
        val remotePeer = remotePeerRef ?: return

        try {
            // ReceivingCollector receives this activity and calls back into its public and
            // internal methods for each incoming message.
            link.incoming().collect(ReceivingCollector(this, link, app, remotePeer))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("VAID-CHAT", "接收循环异常：${e.message}")
        }
    }

    /**
     * Builds the attachment sheet. Every choice dismisses the sheet first, and only album,
     * transfer and order lead to real actions.
     */
    private fun showAttachPanel() {
        val dialog = BottomSheetDialog(this)
        val panelView = layoutInflater.inflate(R.layout.sheet_chat_attach, null)
        dialog.setContentView(panelView)

        panelView.findViewById<View>(R.id.panelAlbum).setOnClickListener {
            dialog.dismiss()
            // The result arrives in imagePicker's callback, which ignores a null Uri when the user
            // backs out.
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
            dialog.dismiss()
            // Transfers and orders both go through withTradeUnlocked before their dialogs open.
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
        // isTradeUnlocked is awaited in a coroutine. When trading is locked, the action runs only
        // from OnboardingGate's completion callback.
        lifecycleScope.launch {
            val app = application as VaidApplication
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
                // The accepted amount must be positive and have a scale of at most two. "0.5" and
                // "1.50" pass, while "0", "-1", "1.234" and "1.500" are rejected.
                if (amount == null) {
                    Toast.makeText(this, "金额无效（必须为正，最多两位小数）", Toast.LENGTH_SHORT).show()
                } else {
                    confirmTransferWarning(amount)  // proceed 也要 launch，收进该方法
                }
            }
            .setNegativeButton("取消", null)
            .create()
        // Shows the keyboard as soon as the window appears and resizes the layout so the amount
        // field stays visible above it.
        dialog.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialog.show()
        amountEdit.requestFocus()
    }

    /**
     * A second confirmation stating the no-guarantee terms. Only "仍要转账" starts runTransfer.
     */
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

    /**
     * Collects the state flow of P2PTransactionEngine.processPayment. Success records the payment
     * and adds an outgoing transfer bubble; Failed posts the reason; any other state is ignored.
     */
    suspend fun runTransfer(amount: BigDecimal) {
        val toPeerRef = remotePeerRef ?: return
        val fromPeerRef = selfPeerRef ?: "local-demo-buyer"

        P2PTransactionEngine.processPayment(
            totalAmount = amount,
            buyerHash = fromPeerRef,
            sellerHash = toPeerRef,
            paymentType = PaymentType.TRANSFER
        ).collect { state ->
            when (state) {
                is PaymentState.Success -> {
                    // Called before the bubble is added, with the record carried in the Success
                    // state.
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

    /**
     * Shows the bubble right away, then stores it as transfer_out or transfer_in with amountText
     * as the row text, so history shows the same text.
     */
    fun addTransferMessage(amountText: String, timestampMs: Long, outgoing: Boolean) {
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.Transfer(amountText, timestampMs, outgoing))
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }
        lifecycleScope.launch {
            val toPeerRef = remotePeerRef ?: return@launch
            database.messageDao().insert(
                MessageEntity(
                    peerRef = toPeerRef,
                    type = if (outgoing) "transfer_out" else "transfer_in",
                    text = amountText,
                    timestampMs = timestampMs
                )
            )
        }
    }

    // ── 演示：本地信用标记（本机本地视图）────────────

    suspend fun refreshCreditBanner() {
        // Makes sure user rows exist for both sides, then reads the peer's score. A missing row
        // counts as 100. Scores below CREDIT_RISK_THRESHOLD show the banner: 70 shows "70/100",
        // while 80 hides it.
        val peerRef = remotePeerRef ?: return
        val app     = application as VaidApplication
        val dao     = app.users()
        dao.insertIgnore(UserEntity(peerRef))
        selfPeerRef?.let { dao.insertIgnore(UserEntity(it)) }
        val score = dao.get(peerRef)?.creditScore ?: 100
        runOnUiThread {
            if (score < CREDIT_RISK_THRESHOLD) {
                creditBanner.text = "⚠️ 对方有未履约记录（信用分 $score/100），请谨慎交易"
                creditBanner.visibility = View.VISIBLE
            } else {
                creditBanner.visibility = View.GONE
            }
        }
    }

    /** 调试工具：切换对方的本地信用标记。 */
    private fun showCreditDemoTools() {
        // The chosen item index, 0 or 1, is passed to applyCreditDemoMark together with the peer
        // ref.
        val peerRef = remotePeerRef ?: return
        AlertDialog.Builder(this)
            .setTitle("信用标记（本机本地视图）")
            .setItems(arrayOf("标记逃单（-30 分）", "履约修复（+30 分）")) { _, which ->
                lifecycleScope.launch { applyCreditDemoMark(peerRef, which) }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ── 订单请求对话框 ────────────────────────────────────────

    private fun showOrderDialog() {
        // Builds the order form. On confirm, the amount is validated the same way as transfers and
        // sendOrderRequest is launched.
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
                // The same rule as transfers applies: positive, with at most two decimal places.
                // An invalid amount only shows a toast and sends nothing.
                if (amountYuanBd == null) {
                    Toast.makeText(this, "金额无效（必须为正，最多两位小数）", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                // A blank note becomes null, and the stored order row then has an empty middle
                // line.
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
        etAmount.requestFocus()
    }

    /**
     * 取直连链路供发单用；仅在已建立直连时放行，否则返回 null 并提示。
     */
    private fun directLinkOrHint(): P2pMessageLink? {
        // Orders need a link whose mode is DIRECT. For RELAY or NONE it posts the "optimising
        // network" notice and returns null, so the caller stops.
        val link = messageLink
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

    /**
     * Builds an order request with a fresh UUID, signs and sends it over the direct link, and only
     * after a successful send records the pending order and adds the outgoing card.
     */
    suspend fun sendOrderRequest(amountYuan: java.math.BigDecimal, note: String?) {
        val link          = directLinkOrHint() ?: return
        val orderId       = java.util.UUID.randomUUID().toString()
        // The yuan amount is converted with toFen into the minor units the payload and attestation
        // carry.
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
            // signAndWrap returns null when either ref is missing or signing throws. The order is
            // then neither sent nor recorded.
            addSystemMessage("❌ 签名失败，订单未发出"); return
        }
        val sendResult = link.send(msg)
        // On failure nothing is recorded. sendFailureText picks the relay-blocked notice or a
        // generic retry notice.
        if (sendResult.isFailure) {
            addSystemMessage(sendFailureText(sendResult, "订单"))
            return
        }

        // Keeps the own request's signature and canonical JSON in memory. fromMe = true marks it
        // as an order the peer may decide on.
        pendingOrders[orderId] = PendingOrder(
            amountFen          = amountMinor,
            note               = note,
            requestAtMs        = msg.timestampMs,
            requestSigB64      = java.util.Base64.getEncoder().encodeToString(msg.signature!!),
            requestPayloadJson = canonicalJson,
            fromMe             = true,
        )
        addOrderMessage(orderId, amountYuan, note, msg.timestampMs, outgoing = true)
    }

    /**
     * Unsigned requests are dropped. For signed ones, the canonical JSON is rebuilt from the
     * payload so the attestation can store exactly what was signed.
     */
    fun onOrderRequestReceived(payload: OrderRequestPayload, message: P2pMessage) {
        val sig = message.signature ?: return
        pendingOrders[payload.orderId] = PendingOrder(
            amountFen          = payload.amountMinorUnits,
            note               = payload.note,
            requestAtMs        = message.timestampMs,
            requestSigB64      = java.util.Base64.getEncoder().encodeToString(sig),
            requestPayloadJson = P2pMessageCodec.payloadCanonicalJson(payload),
            fromMe             = false,
        )
        // The card shows the amount converted back from minor units, while the stored PendingOrder
        // keeps the minor units.
        addOrderMessage(payload.orderId, payload.amountMinorUnits.fenToYuan(),
            payload.note, message.timestampMs, outgoing = false)
    }

    // =========================================================
    //  M3：签收协议 —— DB 持久化
    // =========================================================

    /** 把请求与应答的双签材料写入 attestations 表；任一方 peerRef 缺失则跳过。 */
    private fun persistAttestation(
        orderId: String,
        order: PendingOrder,
        agreedAtMs: Long,
        acceptSigB64: String,
        acceptPayloadJson: String,
        selfIsSeller: Boolean
    ) {
        // The role mapping depends on selfIsSeller. When true, self is the seller and the peer the
        // buyer; when false, the roles swap. Nothing is written while either ref is null.
        lifecycleScope.launch {
            val self = selfPeerRef ?: return@launch
            val remote = remotePeerRef ?: return@launch
            val attestations = (application as VaidApplication).attestations()
            attestations.insertIgnore(TradeAttestationEntity(
                orderId = orderId,
                sellerRef = if (selfIsSeller) self else remote,
                buyerRef = if (selfIsSeller) remote else self,
                amountFen = order.amountFen,
                note = order.note,
                agreedAtMs = agreedAtMs,
                requestAtMs = order.requestAtMs,
                requestSigB64 = order.requestSigB64,
                requestPayloadJson = order.requestPayloadJson,
                acceptSigB64 = acceptSigB64,
                acceptPayloadJson = acceptPayloadJson
            ))
        }
    }

    /** 本机对订单卡做出接受/拒绝：签名应答并经 P2P 发回对端；接受时落双签存证。 */
    suspend fun respondToOrder(item: MessageItem.Order, accepted: Boolean) {
        // Needs a direct link and the in-memory order context. The decision is signed and sent,
        // and the card is marked decided only after a successful send.
        val link = directLinkOrHint() ?: return
        // 查不到来单上下文（如 App 重启后内存丢失）时无法应答，仅提示。
        val pending = pendingOrders[item.orderId] ?: run {
            // pendingOrders lives only in memory, so cards restored from history have no context
            // and cannot be answered.
            addSystemMessage("⚠️ 订单上下文已失效（App 可能重启过），无法应答")
            return
        }
        val response = OrderDecisionPayload(
            orderId = item.orderId,
            accepted = accepted,
        )
        val (message, acceptPayloadJson) = signAndWrap(response) ?: run {
            addSystemMessage("❌ 签名失败，应答未发出")
            return
        }
        val send = link.send(message)
        if (send.isFailure) {
            addSystemMessage(sendFailureText(send, "应答"))
            return
        }
        // Marking happens after the send succeeds, so a failed send leaves the card open for
        // another try.
        runOnUiThread { messageAdapter.markOrderDecided(item.orderId) }
        if (accepted) {
            val amountFen = pending.amountFen
            // Stores the request signature kept in pending together with this side's accept
            // signature, as the seller.
            persistAttestation(item.orderId, pending, message.timestampMs,
                Base64.getEncoder().encodeToString(message.signature!!),
                acceptPayloadJson, selfIsSeller = true)  // 我是卖方，自己签的 accept
            addSystemMessage("✅ 已接受订单（¥${amountFen.fenToYuan().toPlainString()}），等待买家付款。双签确权已存档")
        } else {
            addSystemMessage("已拒绝该订单")
        }
    }

    /** 对端（卖方）回了 [com.jalrano.m2.payload.OrderDecisionPayload]，我这边收到决策，把订单卡置为已决策。 */
    suspend fun onOrderDecisionReceived(payload: OrderDecisionPayload, message: P2pMessage) {
        // Handles the peer's decision on an order. A pending entry that did not come from this
        // side is ignored, while a missing entry still lets the card be marked and the user told.
        val pending = pendingOrders[payload.orderId]
        // Only orders this side requested can be decided by the peer.
        if (pending != null && !pending.fromMe) return
        runOnUiThread { messageAdapter.markOrderDecided(payload.orderId) }
        if (!payload.accepted) {
            addSystemMessage("❌ 对方拒绝了订单${payload.reason?.let { "：$it" } ?: ""}")
            return
        }
        // With no in-memory context, the amount to pay is unknown, so the payment is not started.
        if (pending == null) {
            addSystemMessage("⚠️ 订单已被接受，但本机上下文已失效（App 可能重启过），请重新发起")
            return
        }

        // 对端签名存在时落双签存证
        val acceptSig = message.signature
        // Without an accept signature no attestation is written, but the payment flow below still
        // starts.
        if (acceptSig != null) {
            persistAttestation(payload.orderId, pending, message.timestampMs,
                Base64.getEncoder().encodeToString(acceptSig),
                P2pMessageCodec.payloadCanonicalJson(payload), selfIsSeller = false)
        }
        // 对方接受 → 拉起付款小窗，收款方为 remotePeerRef
        val amountYuan = pending.amountFen.fenToYuan()
        addSystemMessage("✅ 卖家已接受订单（¥${amountYuan.toPlainString()}），双签确权已存档，正在拉起支付…")
        runOnUiThread {
            // Runs on the main thread because it commits fragments. The buyer id and payee come
            // from the current refs.
            val remote = remotePeerRef ?: return@runOnUiThread
            val displayName = peerDisplayName()
            val selfId = selfPeerRef ?: "local-demo-buyer"
            // 商户设了配送定价规则：走配送地图结账（商品 + 配送费）。
            MerchantPricingRuleFragment.store.load()?.let { rule ->
                supportFragmentManager.beginTransaction().add(android.R.id.content, VaidDeliveryMapFragment.newInstance(
                    DeliveryPricingEngine.GeoPoint(39.9087, 116.3975), pending.amountFen, selfId, remote, rule)).addToBackStack(null).commit()
                // When a merchant pricing rule is stored, the delivery map fragment is used and
                // the payment sheet is skipped.
                return@runOnUiThread
            }
            // Without a rule, the payment sheet opens with the order amount. Its completion
            // arrives in onPaymentCompleted.
            PaymentBottomSheet.newInstance(
                sellerName = displayName,
                amount = amountYuan,
                buyerWalletHash = selfId,
                sellerWalletHash = remote,
                orderId = payload.orderId,
            ).show(supportFragmentManager, "payment_sheet")
        }
    }

    /** 用本机身份签名 payload 的规范签名串，封成 P2pMessage；同时返回所签的 payload 规范 JSON。
     *  任一方 peerRef 缺失或签名失败时返回 null。 */
    private suspend fun signAndWrap(payload: P2pPayload): Pair<P2pMessage, String>? {
        // The same ts goes into both the signed canonical string and the message, and the payload
        // JSON that was signed is returned so callers can store it.
        val self = selfPeerRef ?: return null
        val remote = remotePeerRef ?: return null
        val ts = System.currentTimeMillis()
        val payloadJson = P2pMessageCodec.payloadCanonicalJson(payload)
        val canonical = P2pSigningPayload.build(
            type = payload.type,
            from = self,
            to = remote,
            payloadJson = payloadJson,
            issuedAtMs = ts,
        )
        // Any exception thrown by sign is turned into null, which callers report as a signing
        // failure.
        val sig = runCatching { (application as VaidApplication).identity().sign(canonical) }
            .getOrNull() ?: return null
        return P2pMessage(type = payload.type, senderPeerRef = PeerRef(self), timestampMs = ts, payload = payload, signature = sig) to payloadJson
    }
    /**
     * Called by PaymentBottomSheet through its Host interface. It adds an outgoing receipt whose
     * orderId is taken from the record.
     */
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

    /**
     * Adds an undecided order card and stores it as order_out or order_in. For example, 65.00 with
     * a null note and id "x" is stored as "¥65.00\n\nx", which loadHistoryMessages parses back.
     */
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
                    outgoing = outgoing,
                    decided = false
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
                    type = if (outgoing) "order_out" else "order_in",
                    text = "$amountText\n${note ?: ""}\n$orderId",
                    timestampMs = timestampMs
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
        // Payee side: the peer is recorded as buyer and self as seller. It returns quietly when
        // the transaction DAO or either ref is missing.
        lifecycleScope.launch {
            val dao = P2PTransactionEngine.transactionDao ?: return@launch
            val remote = remotePeerRef ?: return@launch
            val self = selfPeerRef ?: return@launch
            dao.insertIgnore(
                TransactionEntity(
                    orderId = payload.orderId,
                    buyerWalletHash = remote,
                    sellerWalletHash = self,
                    totalAmountFen = payload.amountMinorUnits,
                    sellerNetFen = payload.sellerNetMinorUnits,
                    platformFeeFen = payload.platformFeeMinorUnits,
                    timestampMs = timestampMs,
                    status = "SUCCESS",
                    isPayee = true,
                    paymentType = if (isTransfer) "TRANSFER" else "SHOP_ORDER",
                    // 转账无需发货。
                    isRealTransaction = !isTransfer
                )
            )
            // 转账：仅收款凭证，不累计服务费账单（避免把用户间转账计为平台技术服务费）。
            if (isTransfer) return@launch
            // 本订单已成交：累计平台技术服务费。
            val bill = com.jalrano.billing.ServiceFeeBillingEngine.onOrderCompleted(
                dao = M2Database.get(this@ChatActivity).serviceFeeBillDao(),
                orderId = payload.orderId,
                orderAmountFen = payload.amountMinorUnits,
                100
            )
            if (bill != null) {
                // Minor units are formatted with two decimals, for example 650 gives "6.50". A
                // null bill from the engine posts nothing.
                addSystemMessage("💳 平台软件服务费（含税）：¥${java.math.BigDecimal(bill.amountFen).movePointLeft(2).setScale(2).toPlainString()}。[立即支付]")
            }
        }
    }

    /** 缴费入口：弹账单，一键引导至数字人民币 App 转账缴费。 */
    private fun promptPayServiceFee() {
        // Loads the unpaid bills and offers three actions: copy the wallet number and open the
        // payment app, declare payment done, or postpone.
        lifecycleScope.launch {
            val db = M2Database.get(this@ChatActivity)
            val dao = db.serviceFeeBillDao()
            val bills = dao.unpaid()
            if (bills.isEmpty()) {
                Toast.makeText(this@ChatActivity, "没有待缴的服务费账单", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The total is the sum of all unpaid bills, for example 300 and 250 give 550, shown as
            // "¥5.50".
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
                    // From Android 13 the system shows its own clipboard confirmation, so the
                    // toast appears only on older versions.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                        Toast.makeText(this@ChatActivity, "钱包号已复制", Toast.LENGTH_SHORT).show()
                    }
                    // Only AppNotFound is reported. Any other launch result gives no extra
                    // feedback.
                    val result = EcnyLauncher.launch(this@ChatActivity)
                    if (result is EcnyLauncher.LaunchResult.AppNotFound) {
                        Toast.makeText(this@ChatActivity, "未检测到数字人民币 App，请先安装", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNeutralButton("我已完成缴费") { _, _ ->
                    lifecycleScope.launch {
                        // Settles the bills listed in this dialog, not a fresh query, so bills
                        // created after the dialog opened stay unpaid.
                        payServiceFeeSettlement(db, bills)
                    }
                }
                .setNegativeButton("稍后", null)
                .show()
        }
    }

    /** 登记已缴：逐笔 markPaid，全部缴清时解除停牌（同「我」页的 settleUnpaidBills）。 */
    private suspend fun payServiceFeeSettlement(db: M2Database, bills: List<ServiceFeeBill>) {
        // One timestamp is shared by every markPaid call and by restoreIfCleared, which runs after
        // all bills are marked.
        val now = System.currentTimeMillis()
        bills.forEach { db.serviceFeeBillDao().markPaid(it.billId, now) }
        BillOverdueInterceptor.restoreIfCleared(db.serviceFeeBillDao(), db.userAccountDao(), now)
        Toast.makeText(this, "已登记缴费，感谢支持", Toast.LENGTH_SHORT).show()
    }

    /**
     * Encodes the pickup link for the order as a QR bitmap and shows it in a dialog.
     */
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

    /**
     * Shows the receipt bubble first, then stores it as three newline-separated lines (amount,
     * summary, orderId or empty). That is the layout loadHistoryMessages splits with limit 3.
     */
    internal fun addReceiptMessage(amountText: String, summary: String, timestampMs: Long, outgoing: Boolean, orderId: String?) {
        // 先显示回执气泡
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.Receipt(amountText, summary, timestampMs, outgoing, orderId))
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }
        // 持久化回执数据（金额、摘要、订单号按行存入 content）
        lifecycleScope.launch {
            val peerRef = remotePeerRef ?: return@launch
            database.messageDao().insert(
                MessageEntity(
                    0L,
                    peerRef,
                    if (outgoing) "receipt_out" else "receipt_in",
                    amountText + "\n" + summary + "\n" + (orderId ?: ""),
                    timestampMs
                )
            )
        }
    }

    // 图片发送

    private fun onImagePicked(uri: Uri) {
        // Prepares the image on the IO dispatcher, asks for confirmation above WARN_FILE_BYTES,
        // then sends it.
        lifecycleScope.launch {
            addSystemMessage("📤 正在准备图片…")
            val file = withContext(Dispatchers.IO) { prepareSendableImage(uri) }
            if (file == null) {
                addSystemMessage("❌ 图片读取失败")
                return@launch
            }
            if (file.length() > FileTransferEngine.WARN_FILE_BYTES) {
                if (!confirmLargeFile(file.length())) {
                    // The prepared file is a cache copy, so cancelling deletes it.
                    file.delete()
                    addSystemMessage("已取消发送")
                    return@launch
                }
            }
            sendImageFile(file)
        }
    }

    /**
     * Suspends until a button is pressed or the dialog is cancelled. answer ignores a call once
     * the continuation is no longer active. The MB figure uses integer division, so 15,000,000
     * bytes show as 14MB.
     */
    private suspend fun confirmLargeFile(sizeBytes: Long): Boolean =
        suspendCancellableCoroutine { cont ->
            // 只在协程仍处于活动状态时回传结果
            fun answer(value: Boolean) {
                if (cont.isActive) cont.resume(value, null)
            }
            AlertDialog.Builder(this)
                .setTitle("文件较大（${sizeBytes / 1024 / 1024}MB）")
                .setMessage("建议传输10MB以内文件，较大文件发送耗时较长")
                .setPositiveButton("仍要发送") { _, _ -> answer(true) }
                .setNegativeButton("取消") { _, _ -> answer(false) }
                .setOnCancelListener { answer(false) }
                .show()
        }

    /**
     * SENT adds a bubble and stores an image_out row. QUEUED only posts a notice, and the bubble
     * appears later through the imageDelivered collector in onCreate.
     */
    private suspend fun sendImageFile(file: java.io.File) {
        val app = application as VaidApplication
        val peer = remotePeerRef ?: return
        addSystemMessage("📤 正在发送图片（${file.length() / 1024}KB）…")
        val state = app.sendImage(PeerRef(peer), file)
        when (state) {
            VaidApplication.ImageSendResult.SENT -> {
                addImageMessage(file.absolutePath, System.currentTimeMillis(), true)
            }
            VaidApplication.ImageSendResult.QUEUED -> addSystemMessage("正在为您优化网络，图片发送排队中...")
        }
    }

    /**
     * Adds the bubble only and writes no database row, unlike addImageMessage.
     */
    fun showImageBubble(path: String, timestampMs: Long, outgoing: Boolean) {
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.Image(path, timestampMs, outgoing))
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }
    }

    /** 从 content Uri 读取，按需降采样后重编码为 JPEG（质量 85）；无法解码时原样拷贝，出错返回 null */
    fun prepareSendableImage(uri: Uri): java.io.File? {
        // Uses two decode passes: the first reads only the size, the second decodes with a
        // power-of-two sample size and re-encodes as JPEG. When the size is non-positive or
        // decoding yields no bitmap, it falls back to a raw copy.
        return try {
            val dir = java.io.File(cacheDir, "p2p_send")
            dir.mkdirs()
            // 先读尺寸
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, no bitmap is built; only outWidth and outHeight are
            // filled.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            val w = opts.outWidth; val h = opts.outHeight
            if (w > 0 && h > 0) {
                var sample = 1
                // Doubles the sample while the halved side is still at least 2048. For 8000×6000:
                // sample 1 gives 4000, so it becomes 2; sample 2 gives 2000 and 1500, so it stops
                // at 2, which decodes to about 4000×3000. A 4000×3000 image stays at sample 1.
                while (w / (sample * 2) >= 2048 || h / (sample * 2) >= 2048) sample *= 2
                val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
                val bmp = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOpts) }
                if (bmp != null) {
                    val out = File(dir, UUID.randomUUID().toString() + ".jpg")
                    // JPEG quality 85. The bitmap is recycled once it is written.
                    FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                    bmp.recycle()
                    return out
                }
            }
            // 无法解码：原样拷一份
            val out = File(dir, UUID.randomUUID().toString() + ".img")
            // A stream that cannot be opened for the raw copy returns null.
            val input = contentResolver.openInputStream(uri) ?: return null
            input.use { ins -> FileOutputStream(out).use { ins.copyTo(it) } }
            out
        } catch (e: Exception) {
            // Any failure while reading or writing gives null, which onImagePicked reports as a
            // read failure.
            null
        }
    }

    /**
     * In-memory context for one order: the request's signing material, which an attestation needs,
     * and fromMe, which tells whether this side sent the request.
     */
    private data class PendingOrder(
        val amountFen: Long,
        val note: String?,
        val requestAtMs: Long,
        val requestSigB64: String,
        val requestPayloadJson: String,
        val fromMe: Boolean
    )

    /**
     * Shows the image bubble and stores the file path as the row text. loadHistoryMessages later
     * checks that this path is still a file.
     */
    internal fun addImageMessage(path: String, timestampMs: Long, outgoing: Boolean) {
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.Image(path, timestampMs, outgoing))
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }

        lifecycleScope.launch {
            val contact = remotePeerRef ?: return@launch
            database.messageDao().insert(
                MessageEntity(
                    peerRef = contact,
                    type = if (outgoing) "image_out" else "image_in",
                    text = path,
                    timestampMs = timestampMs
                )
            )
        }
    }

    /**
     * Every notice is also stored as a "system" row with the current time. It comes back on reload
     * unless LegacyNotices treats it as obsolete.
     */
    internal fun addSystemMessage(text: String) {
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.System(text))
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }

        lifecycleScope.launch {
            val contact = remotePeerRef ?: return@launch
            database.messageDao().insert(
                MessageEntity(
                    peerRef = contact,
                    type = "system",
                    text = text,
                    timestampMs = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Shows and stores an incoming text with the sender's timestamp, not the local time.
     */
    internal fun addIncomingMessage(text: String, timestampMs: Long) {
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.Incoming(text, timestampMs))
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }

        lifecycleScope.launch {
            val contact = remotePeerRef ?: return@launch
            database.messageDao().insert(
                MessageEntity(
                    peerRef = contact,
                    type = "incoming",
                    text = text,
                    timestampMs = timestampMs
                )
            )
        }
    }

    /**
     * Intent keys, the credit banner threshold and the text retry schedule.
     */
    companion object {
        /** Intent extra：对端引用。 */
        const val EXTRA_PEER_REF = "peer_ref"

        /** Intent extra：进会话后打开的订单 id。 */
        const val EXTRA_OPEN_ORDER = "open_order"
        private const val TYPE_OUT = "outgoing"
        private const val TYPE_OUT_PENDING = "outgoing_pending"
        private const val PRODUCT_CHAT_DIRECT = "CHAT-DIRECT"

        /**
         * Scores strictly below this value show the risk banner, so a score of 80 does not.
         */
        private const val CREDIT_RISK_THRESHOLD = 80

        /**
         * Attempts 1 to 6 are spaced 5000 ms apart; from attempt 7 on the gap is 30000 ms.
         */
        private const val FAST_RETRIES = 6
        private const val FAST_RETRY_MS = 5_000L
        private const val SLOW_RETRY_MS = 30_000L
    }
}
