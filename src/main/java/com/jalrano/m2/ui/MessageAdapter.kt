/*
 * Renders a chat conversation as a RecyclerView list of seven message kinds. Each MessageItem
 * subtype maps to a view-type constant, a row layout and a ViewHolder whose bind fills in text,
 * alignment and avatars. The adapter owns the messages list, and callers change it only through
 * the add, submit and mark methods, each of which sends the matching notify call. Avatar data sits
 * in one shared avatarInfo value that every AvatarSlots reads at bind time, so setAvatars rebinds
 * all rows when it changes. Taps leave the adapter through the nullable callback properties, which
 * the listeners read only when the tap happens.
 */
package com.jalrano.m2.ui

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrano.m0.R
import com.jalrano.ui.Avatars
import com.jalrano.ui.ImageLoader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MessageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; each must
     * be distinct, and both methods must cover the same set.
     */
    companion object {
        private const val VIEW_TYPE_INCOMING = 1
        private const val VIEW_TYPE_OUTGOING = 2
        private const val VIEW_TYPE_SYSTEM = 3
        private const val VIEW_TYPE_RECEIPT = 4
        private const val VIEW_TYPE_IMAGE = 5
        private const val VIEW_TYPE_ORDER = 6
        private const val VIEW_TYPE_TRANSFER = 7
    }

    /**
     * Backing list in display order, where index i is adapter position i, so every change to it is
     * followed by a notify call with the same indices.
     */
    private val messages = mutableListOf<MessageItem>()
    /**
     * Shared formatter for the time prefix on every row; a timestamp at 14:05:09 local time
     * renders as "14:05:09", seconds included.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    // 服务费账单入口回调：由含「平台软件服务费」的系统消息行点击触发
    var onServiceFeeBillClick: (() -> Unit)? = null
    // 点击对方 / 自己头像的回调
    var onPeerAvatarClick: (() -> Unit)? = null
    var onSelfAvatarClick: (() -> Unit)? = null

    // 头像资料：对方与自己的名字、头像路径、版本
    private data class AvatarInfo(
        val peerName: String = "",
        val peerPath: String? = null,
        val peerVersion: String? = null,
        val selfName: String = "",
        val selfPath: String? = null,
        val selfVersion: String? = null
    )
    /**
     * Replaced whole by setAvatars and never mutated in place, which is what makes the data-class
     * equality check there meaningful.
     */
    private var avatarInfo = AvatarInfo()

    fun setAvatars(
        peerName: String, peerPath: String?, peerVersion: String?,
        selfName: String, selfPath: String?, selfVersion: String?
    ) {
        val fresh = AvatarInfo(peerName, peerPath, peerVersion, selfName, selfPath, selfVersion)
        /**
         * Data-class equality compares field by field, so a repeat call with identical values
         * triggers no rebind, while changing only a version string still counts as a change.
         */
        if (fresh != avatarInfo) {
            avatarInfo = fresh
            notifyItemRangeChanged(0, messages.size)  // 资料变了 → 全部行重绑头像
        }
    }

    /**
     * 头像区填充：对方头像只在收到的行显示，自己头像只在发出的行显示；
     * 行布局里没有的头像槽位直接跳过。
     */
    private inner class AvatarSlots(itemView: View) {
        private val peer: View? = itemView.findViewById(R.id.peerAvatar)
        private val self: View? = itemView.findViewById(R.id.selfAvatar)
        /**
         * Visibility is set on every bind because a recycled row of a receipt, image, order or
         * transfer type can switch between incoming and outgoing.
         */
        fun bind(isOutgoing: Boolean) {
            // Read once into a local so that both slots use the same snapshot of avatarInfo.
            val info = avatarInfo
            peer?.apply {
                visibility = if (isOutgoing) View.GONE else View.VISIBLE
                if (!isOutgoing) {
                    Avatars.bind(this, info.peerPath, info.peerName)
                    setOnClickListener { onPeerAvatarClick?.invoke() }
                }
            }
            self?.apply {
                visibility = if (isOutgoing) View.VISIBLE else View.GONE
                if (isOutgoing) {
                    Avatars.bind(this, info.selfPath, info.selfName)
                    setOnClickListener { onSelfAvatarClick?.invoke() }
                }
            }
        }
    }

    /**
     * Chooses the row type from the item's runtime subtype; a new subtype needs a constant here, a
     * branch in onCreateViewHolder and a branch in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (messages[position]) {
            is MessageItem.Incoming -> VIEW_TYPE_INCOMING
            is MessageItem.Outgoing -> VIEW_TYPE_OUTGOING
            is MessageItem.System -> VIEW_TYPE_SYSTEM
            is MessageItem.Receipt -> VIEW_TYPE_RECEIPT
            is MessageItem.Image -> VIEW_TYPE_IMAGE
            is MessageItem.Order -> VIEW_TYPE_ORDER
            is MessageItem.Transfer -> VIEW_TYPE_TRANSFER
        }
    }

    /**
     * Inflates with attachToRoot false so that RecyclerView, not the inflater, adds the row to
     * parent; an unknown code throws instead of returning a blank holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_INCOMING -> IncomingViewHolder(inflater.inflate(R.layout.item_message_incoming, parent, false))
            VIEW_TYPE_OUTGOING -> OutgoingViewHolder(inflater.inflate(R.layout.item_message_outgoing, parent, false))
            VIEW_TYPE_SYSTEM -> SystemViewHolder(inflater.inflate(R.layout.item_message_system, parent, false))
            VIEW_TYPE_RECEIPT -> ReceiptViewHolder(inflater.inflate(R.layout.item_message_receipt, parent, false))
            VIEW_TYPE_IMAGE -> ImageViewHolder(inflater.inflate(R.layout.item_message_image, parent, false))
            VIEW_TYPE_ORDER -> OrderViewHolder(inflater.inflate(R.layout.item_message_order, parent, false))
            VIEW_TYPE_TRANSFER -> TransferViewHolder(inflater.inflate(R.layout.item_message_transfer, parent, false))
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    /**
     * The casts rely on getItemViewType and onCreateViewHolder pairing each subtype with its
     * holder; if that pairing drifts, the cast throws ClassCastException at bind time.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = messages[position]) {
            is MessageItem.Incoming -> (holder as IncomingViewHolder).bind(item)
            is MessageItem.Outgoing -> (holder as OutgoingViewHolder).bind(item)
            is MessageItem.System -> (holder as SystemViewHolder).bind(item)
            is MessageItem.Receipt -> (holder as ReceiptViewHolder).bind(item)
            is MessageItem.Image -> (holder as ImageViewHolder).bind(item)
            is MessageItem.Order -> (holder as OrderViewHolder).bind(item)
            is MessageItem.Transfer -> (holder as TransferViewHolder).bind(item)
        }
    }

    override fun getItemCount(): Int = messages.size

    /**
     * The new item lands at the last index, so a list of size 5 after the add notifies position 4.
     */
    fun addMessage(message: MessageItem) {
        messages.add(message)
        notifyItemInserted(messages.size - 1)
    }

    // 批量追加：一次插入、一次刷新
    fun addMessages(newMessages: List<MessageItem>) {
        // start is captured before addAll, so with 3 existing items and 2 new ones the notified
        // range is positions 3 and 4; an empty list notifies a zero-length range.
        val start = messages.size
        messages.addAll(newMessages)
        notifyItemRangeInserted(start, newMessages.size)
    }

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * do not show; notifyDataSetChanged then rebinds every row without item animations.
     */
    fun submitList(newMessages: List<MessageItem>) {
        messages.clear()
        messages.addAll(newMessages)
        notifyDataSetChanged()
    }

    // ==================== ViewHolders ====================

    inner class IncomingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatars = AvatarSlots(itemView)
        private val messageText: TextView = itemView.findViewById(R.id.messageText)
        fun bind(item: MessageItem.Incoming) {
            // Row text is the time, a line break, then the message body.
            val time = timeFormat.format(Date(item.timestampMs))
            messageText.text = "$time\n${item.text}"
            avatars.bind(false)
        }
    }

    inner class OutgoingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatars = AvatarSlots(itemView)
        private val messageText: TextView = itemView.findViewById(R.id.messageText)
        private val statusText: TextView = itemView.findViewById(R.id.deliveryStatus)
        fun bind(item: MessageItem.Outgoing) {
            val time = timeFormat.format(Date(item.timestampMs))
            messageText.text = "$time\n${item.text}"
            // 投递状态：已送达显示勾，否则显示发送中
            if (item.delivered) {
                statusText.text = "✓"
                // Text and color are both reset in each branch because a recycled row may still
                // show the other delivery state.
                statusText.setTextColor(itemView.context.getColor(R.color.msg_delivered_green))
            } else {
                statusText.text = "正在安全送达..."
                statusText.setTextColor(itemView.context.getColor(R.color.pay_text_secondary))
            }
            avatars.bind(true)
        }
    }

    // 收款回执：带订单号的回执可点击，并显示盾牌图标
    inner class ReceiptViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatars = AvatarSlots(itemView)
        private val bubble: View = itemView.findViewById(R.id.receiptBubble)
        private val amountText: TextView = itemView.findViewById(R.id.receiptAmountText)
        private val summaryText: TextView = itemView.findViewById(R.id.receiptSummaryText)
        private val timeText: TextView = itemView.findViewById(R.id.receiptTimeText)
        private val shieldIcon: TextView = itemView.findViewById(R.id.receiptShieldIcon)

        fun bind(item: MessageItem.Receipt) {
            amountText.text = item.amountText
            summaryText.text = item.summary
            val time = timeFormat.format(Date(item.timestampMs))
            timeText.text = "$time · 数字人民币"

            // as? yields null when the bubble's parent is not a FrameLayout, and in that case the
            // alignment is left as it was.
            val params = bubble.layoutParams as? FrameLayout.LayoutParams
            params?.gravity = if (item.outgoing) Gravity.END else Gravity.START

            avatars.bind(item.outgoing)

            // A receipt is tappable only when it carries an orderId; one with orderId "A1" shows
            // the shield and sends taps to onReceiptClick, while null hides the shield.
            val pressable = item.orderId != null
            bubble.isClickable = pressable
            shieldIcon.visibility = if (pressable) View.VISIBLE else View.GONE
            // setOnClickListener(null) clears a listener left by an earlier receipt in this
            // recycled holder but does not change clickability, so the isClickable line above is
            // what makes receipts without an order inert.
            val onPress = if (pressable) View.OnClickListener { onReceiptClick?.invoke(item) } else null
            bubble.setOnClickListener(onPress)
            shieldIcon.setOnClickListener(onPress)
        }
    }
    /**
     * Receives the tapped receipt item; it is read at tap time, so it can be assigned before or
     * after rows are bound.
     */
    var onReceiptClick: ((MessageItem.Receipt) -> Unit)? = null

    /**
     * 图片消息气泡：时间行标注"P2P直连"，显示本地图片，加载失败时显示占位图。
     */
    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatars = AvatarSlots(itemView)
        private val bubble: View = itemView.findViewById(R.id.imageBubble)
        private val imageView: ImageView = itemView.findViewById(R.id.chatImageView)
        private val timeText: TextView = itemView.findViewById(R.id.imageTimeText)

        fun bind(item: MessageItem.Image) {
            timeText.text = "${timeFormat.format(Date(item.timestampMs))} · P2P直连"
            val params = bubble.layoutParams as? FrameLayout.LayoutParams
            params?.gravity = if (item.outgoing) Gravity.END else Gravity.START
            avatars.bind(item.outgoing)
            // ImageLoader is asked for a bitmap of item.path, with 512 as its size argument, on
            // every bind; both branches overwrite the image of a recycled holder, and a null
            // result shows the platform's report-image icon.
            val bmp = ImageLoader.load(item.path, 512)
            if (bmp != null) {
                imageView.setImageBitmap(bmp)
            } else {
                imageView.setImageResource(android.R.drawable.ic_menu_report_image)
            }
        }
    }

    inner class SystemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val messageText: TextView = itemView.findViewById(R.id.messageText)
        /**
         * System rows have no avatar slots and no time prefix; only the raw text is shown.
         */
        fun bind(item: MessageItem.System) {
            messageText.text = item.text
            // 只有平台服务费账单消息响应点击
            itemView.setOnClickListener {
                if (item.text.contains("平台软件服务费")) onServiceFeeBillClick?.invoke()
            }
        }
    }

    inner class TransferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatars = AvatarSlots(itemView)
        private val bubble: View = itemView.findViewById(R.id.transferBubble)
        private val titleText: TextView = itemView.findViewById(R.id.transferTitleText)
        private val amountText: TextView = itemView.findViewById(R.id.transferAmountText)
        private val timeText: TextView = itemView.findViewById(R.id.transferTimeText)

        fun bind(item: MessageItem.Transfer) {
            // The title, the bubble alignment and the avatar side all follow item.outgoing.
            titleText.text = if (item.outgoing) "💸 转账给对方" else "💸 收到转账"
            amountText.text = item.amountText
            timeText.text = "${timeFormat.format(Date(item.timestampMs))} · 非商业往来 · 无维权凭证"
            val params = bubble.layoutParams as? FrameLayout.LayoutParams
            params?.gravity = if (item.outgoing) Gravity.END else Gravity.START
            avatars.bind(item.outgoing)
        }
    }

    inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatars = AvatarSlots(itemView)
        private val bubble: View = itemView.findViewById(R.id.orderBubble)
        private val titleText: TextView = itemView.findViewById(R.id.orderTitleText)
        private val amountText: TextView = itemView.findViewById(R.id.orderAmountText)
        private val noteText: TextView = itemView.findViewById(R.id.orderNoteText)
        private val timeText: TextView = itemView.findViewById(R.id.orderTimeText)
        private val actionRow: View = itemView.findViewById(R.id.orderActionRow)
        private val acceptButton: View = itemView.findViewById(R.id.orderAcceptButton)
        private val rejectButton: View = itemView.findViewById(R.id.orderRejectButton)

        fun bind(item: MessageItem.Order) {
            titleText.text = if (item.outgoing) "📋 我发起的订单" else "📋 订单请求"
            amountText.text = item.amountText
            noteText.text = item.note ?: "（无备注）"
            val time = timeFormat.format(Date(item.timestampMs))
            // decided is checked before direction, so a handled order reads the same whichever
            // side created it; an incoming undecided order gets the "待你确认" suffix.
            timeText.text = "$time · " + when {
                item.decided -> "已处理"
                item.outgoing -> "待对方确认"
                else -> "待你确认"
            }

            val params = bubble.layoutParams as? FrameLayout.LayoutParams
            params?.gravity = if (item.outgoing) Gravity.END else Gravity.START

            avatars.bind(item.outgoing)

            // 只有待处理的接收订单露出接受/拒绝按钮；其余状态作废按钮区。
            // bind 复位点击监听：不然复用 ViewHolder 时新行会沿用上一行的回调，接受按到别的订单
            val showActions = !item.outgoing && !item.decided
            actionRow.visibility = if (showActions) View.VISIBLE else View.GONE
            acceptButton.setOnClickListener(
                if (showActions) View.OnClickListener { onOrderDecision?.invoke(item, true) } else null
            )
            rejectButton.setOnClickListener(
                if (showActions) View.OnClickListener { onOrderDecision?.invoke(item, false) } else null
            )
        }
    }

    /**
     * Receives the order, with true for accept and false for reject; the row keeps its buttons
     * until markOrderDecided is called with that orderId.
     */
    var onOrderDecision: ((MessageItem.Order, Boolean) -> Unit)? = null

    // 送达确认后调用：把匹配 rowId 的发出消息标记为已送达
    fun markDelivered(rowId: Long) {
        // Scans every row instead of stopping at the first match, so all rows sharing the rowId
        // are updated; replacing by index does not change the list's size, so the iteration stays
        // valid.
        messages.forEachIndexed { i, item ->
            if (item is MessageItem.Outgoing && item.rowId == rowId && !item.delivered) {
                // copy keeps every other field and flips only delivered; the item is replaced, not
                // mutated, and the !delivered guard keeps repeat calls from sending extra
                // notifications.
                messages[i] = item.copy(delivered = true)
                notifyItemChanged(i)
            }
        }
    }

    // 接受/拒绝后调用：同 id 的所有卡片标记已处理
    fun markOrderDecided(orderId: String) {
        // Same scan as markDelivered: each undecided order with this orderId becomes decided, and
        // its rebind hides the action row and clears the button listeners; an unknown id changes
        // nothing.
        messages.forEachIndexed { i, item ->
            if (item is MessageItem.Order && item.orderId == orderId && !item.decided) {
                messages[i] = item.copy(decided = true)
                notifyItemChanged(i)
            }
        }
    }
}
