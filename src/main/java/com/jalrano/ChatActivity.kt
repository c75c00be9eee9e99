package com.jalrano

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrano.m0.R
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.ui.MessageAdapter
import com.jalrano.m3.pay.ui.PayeeReceiptBottomSheet
import com.jalrano.m3.pay.ui.PaymentBottomSheet
import com.jalrano.profile.ContactBook
import com.jalrano.relay.AdaptiveChannel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 单聊页。
 */
class ChatActivity : AppCompatActivity(), PaymentBottomSheet.Host {

    private lateinit var messagesRecyclerView: RecyclerView
    private lateinit var messageInput: EditText
    private lateinit var sendButton: Button
    private lateinit var plusButton: TextView
    private lateinit var creditBanner: TextView
    private lateinit var secureChannelHint: TextView
    private lateinit var messageAdapter: MessageAdapter
    private var messageLink: P2pMessageLink? = null
    private var receiveJob: Job? = null
    internal var peerCard: ContactBook.Card? = null

    /** 本端 / 对端引用。 */
    private var selfPeerRef: String? = null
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

    private lateinit var database: M2Database

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        applyEdgeToEdgeInsets(this, findViewById<View>(R.id.chatRoot))

        val peerRef = intent.getStringExtra(EXTRA_PEER_REF)
        // Nothing below can run without a peer, so stop here. The lateinit fields stay unset, and
        // finish() called inside onCreate goes straight to onDestroy without reaching onResume.
        if (peerRef == null) {
            finish()
            return
        }
        // The stored reference goes through PeerRef. The title and identity labels below use the
        // raw extra.
        remotePeerRef = PeerRef(peerRef).value
        database = M2Database.get(this)

        messagesRecyclerView = findViewById(R.id.messagesRecyclerView)
        messageInput = findViewById(R.id.messageInput)
        sendButton = findViewById(R.id.sendButton)
        plusButton = findViewById(R.id.plusButton)
        creditBanner = findViewById(R.id.creditBanner)
        secureChannelHint = findViewById(R.id.secureChannelHint)
        val peerNameText = findViewById<TextView>(R.id.peerNameText)
        peerNameText.text = ContactBook.fallbackName(peerRef)
        // Returning true consumes the long press, so no ordinary click handling follows it.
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

        messageAdapter = MessageAdapter()
        // A receipt with no orderId is ignored whichever side sent it.
        messageAdapter.setOnReceiptClick { receipt ->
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
        messageAdapter.setOnOrderDecision { order, agree ->
            lifecycleScope.launch { handleOrderDecision(order, agree) }
        }
        // 服务费账单 → 支付服务费
        messageAdapter.setOnServiceFeeBillClick {
            promptPayServiceFee()
        }
        // 点聊天里自己/对方头像 → 打开各自对应的页面
        messageAdapter.setOnPeerAvatarClick {
            openContactInfo()
        }
        messageAdapter.setOnSelfAvatarClick {
            startActivity(Intent(this, MyProfileActivity::class.java))
        }
        messagesRecyclerView.layoutManager = LinearLayoutManager(this)
        messagesRecyclerView.adapter = messageAdapter

        // 标题 + 头像（个性化昵称 / 头像）
        lifecycleScope.launch {
            (application as VaidApplication).contacts().observeCard(peerRef).collect { card ->
                peerCard = card
                // Falls back from a non-blank nick, to name, to the raw reference. A blank name is
                // not skipped.
                val displayName = card?.nick?.takeIf { it.isNotBlank() } ?: card?.name ?: peerRef
                // routeMode is read only when a card is emitted. A later mode change shows in the
                // title only after the next emission.
                val suffix = when (routeMode) {
                    AdaptiveChannel.Mode.RELAY -> " · 中继"
                    AdaptiveChannel.Mode.LAN -> " · 局域网"
                    AdaptiveChannel.Mode.NONE -> ""
                }
                peerNameText.text = displayName + suffix
                // 重绘可见气泡的身份标签 + 刷新头像（头像可能刚设/换）
                messageAdapter.selfIdLabel = "{$SELF_NUMBER::${shortPeerLabel(selfPeerRef)}}"
                messageAdapter.peerIdLabel = "{$displayName::${shortPeerLabel(peerRef)}}"
                messageAdapter.selfAvatarPath =
                    com.jalrano.profile.ProfilePrefs(this@ChatActivity).photoPath
                messageAdapter.peerAvatarPath = card?.photoPath
                // A full rebind is needed because labels and avatars appear in every visible
                // bubble, not just changed rows.
                messageAdapter.notifyDataSetChanged()
            }
        }

        // 发送 / +
        sendButton.setOnClickListener { onSendClick() }
        plusButton.setOnClickListener { showAttachPanel() }
        // 输入框有无文字 → 切换发送按钮与 +
        messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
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
    }

    override fun onResume() {
        super.onResume()
        // 从「编辑我的资料」返回时，立即反映新头像（无需等资料流）
        refreshAvatars()
    }

    private fun openContactInfo() {
        // This does nothing if no peer reference was set.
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
         * The id combines row and send time, e.g. rowId 42 and timestampMs 1000 give "o42t1000".
         */
        val messageId: String = "o${rowId}t$timestampMs"

        @Volatile
        var attempts: Int = 0

        @Volatile
        var nextAtMs: Long = 0L
    }

    companion object {
        /** Intent extra：对端引用。 */
        const val EXTRA_PEER_REF = "peer_ref"

        /** Intent extra：进会话后打开的订单 id。 */
        const val EXTRA_OPEN_ORDER = "open_order"
        private const val TYPE_OUT = "outgoing"
        private const val TYPE_OUT_PENDING = "outgoing_pending"
        private const val PRODUCT_CHAT_DIRECT = "CHAT-DIRECT"

        private const val CREDIT_RISK_THRESHOLD = 80

        private const val FAST_RETRIES = 6
        private const val FAST_RETRY_MS = 5_000L
        private const val SLOW_RETRY_MS = 30_000L
    }
}
