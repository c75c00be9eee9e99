/*
 * Shows the chat tab: a list of conversations, one per peer, rebuilt from the message database on
 * every resume. loadSessions groups all messages by peer_ref and looks up each contact card. It
 * turns each group into a Session and sorts them newest first. It then swaps them into the shared
 * sessions list on the UI thread, and SessionAdapter binds that list to rows. The plus menu starts
 * a QR scan, shows the user's own peer link as a QR code, or takes a typed pairing code. Scanned
 * peer links and typed codes lead to PairingActivity, and shop links lead to ShopHomeActivity.
 */
package com.jalrano

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.jalrano.m0.R
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.ui.LegacyNotices
import com.jalrano.m3.shop.QrCodes
import com.jalrano.m3.shop.VaidLink
import com.jalrano.ui.Avatars
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 首页 ——「聊天」Tab。
 *
 * 会话按联系人聚合（按 peer_ref 分组），点进去就是 [ChatActivity]。
 * 右上角 ［＋］：弹菜单（扫码 / 我的名片 / 输入配对码）；搜索栏：站内搜店铺。
 */
class HomeActivity : AppCompatActivity() {

    /**
     * One list row per peer; timeMs comes from the newest message, while preview may come from an
     * older one when the newest is an obsolete system notice.
     */
    data class Session(
        val peerRef: String,
        val name: String,
        val avatarPath: String?,
        val preview: String,
        val timeMs: Long,
    )

    /**
     * Read by SessionAdapter and only replaced inside loadSessions' UI-thread block, so the
     * adapter never sees a half-filled list.
     */
    private val sessions = mutableListOf<Session>()
    private lateinit var adapter: SessionAdapter

    /**
     * Registered as a field initializer because the result launcher must exist before the activity
     * reaches STARTED; a cancelled scan gives null contents and is ignored silently.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        val text = result.contents ?: return@registerForActivityResult
        // Peer links pass their ref under the extra "peer", shop links under "shop_ref"; any other
        // text, including a failed parse, only shows a toast.
        when (val p = VaidLink.parse(text)) {
            is VaidLink.Parsed.Peer -> startActivity(
                Intent(this, PairingActivity::class.java).putExtra("peer", p.peerRef.value))
            is VaidLink.Parsed.Shop -> startActivity(
                Intent(this, ShopHomeActivity::class.java).putExtra("shop_ref", p.peerRef.value))
            else -> Toast.makeText(this, "无法识别的二维码", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        applyEdgeToEdgeInsets(this, findViewById(R.id.homeRoot))
        OnboardingGate.ensure(this)

        adapter = SessionAdapter()
        findViewById<RecyclerView>(R.id.sessionRecycler).apply {
            layoutManager = LinearLayoutManager(this@HomeActivity)
            // Qualified because inside apply a bare adapter would name the RecyclerView's own
            // property.
            adapter = this@HomeActivity.adapter
        }

        findViewById<View>(R.id.homePlusButton).setOnClickListener { showPlusMenu() }
        // 搜索栏：进店铺搜索页。
        findViewById<View>(R.id.homeSearchBar).setOnClickListener {
            startActivity(Intent(this, ShopSearchActivity::class.java))
        }

        // 底部 Tab 骨架：聊天 = 本页；通讯录占位；发现 = 动态广场；我 = 个人中心
        findViewById<View>(R.id.tabContacts).setOnClickListener {
            Toast.makeText(this, "通讯录 · 内测版暂未开放", Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.tabDiscover).setOnClickListener {
            startActivity(Intent(this, MomentsActivity::class.java))
        }
        findViewById<View>(R.id.tabMe).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume refreshes previews and order after returning from a chat or
        // pairing screen.
        lifecycleScope.launch { loadSessions() }
    }

    private suspend fun loadSessions() {
        val dao = M2Database.get(this).messageDao()
        val all = dao.getAll()
        val contacts = (application as VaidApplication).contacts()
        // groupBy never yields an empty group, so last is never null and last!! cannot throw.
        val rows = all.groupBy { it.peerRef }.map { (peer, msgs) ->
            val last = msgs.maxByOrNull { it.timestampMs }
            // 预览跳过已过时的旧系统提醒
            val prev = msgs
                .filter { !(it.type == "system" && LegacyNotices.isObsolete(it.text)) }
                .maxByOrNull { it.timestampMs }
            // The display name and avatar come from the contact card, not from the messages.
            val card = contacts.card(peer)
            Session(
                peerRef = peer,
                name = card.displayName,
                avatarPath = card.avatarPath,
                preview = prev?.let { previewOf(it.type, it.text) } ?: "",
                timeMs = last!!.timestampMs,
            )
        }.sortedByDescending { it.timeMs }
        // Applies the list swap, the notify and the visibility changes together on the UI thread.
        runOnUiThread {
            sessions.clear()
            sessions.addAll(rows)
            adapter.notifyDataSetChanged()
            // Three sessions give the title "vaid（3）"; with none, the empty text replaces the
            // list.
            findViewById<TextView>(R.id.homeTitleText).text =
                if (rows.isEmpty()) "vaid" else "vaid（${rows.size}）"
            findViewById<View>(R.id.homeEmptyText).visibility =
                if (rows.isEmpty()) View.VISIBLE else View.GONE
            findViewById<RecyclerView>(R.id.sessionRecycler).visibility =
                if (rows.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Order and receipt previews keep only the first line, so an order text "A\nB" shows as "[订单]
     * A"; image previews drop the text entirely.
     */
    private fun previewOf(type: String, text: String): String = when (type) {
        "transfer_out", "transfer_in" -> "[转账] $text"
        "image_out", "image_in" -> "[图片]"
        "order_out", "order_in" -> "[订单] ${text.lineSequence().firstOrNull().orEmpty()}"
        "receipt_in", "receipt_out" -> "[交易凭证] ${text.lineSequence().firstOrNull().orEmpty()}"
        else -> text
    }

    /**
     * Today's messages show HH:mm. Anything less than 604,800,000 ms (seven days) old shows a
     * weekday, and older ones show month and day. A timestamp later than now also falls into the
     * weekday branch.
     */
    private fun formatTime(ms: Long): String {
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = ms }
        return when {
            // 今天：只显示时分
            (now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) ->
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))
            // 一周内：显示星期
            now.timeInMillis - ms < 7 * 24 * 3600 * 1000L -> {
                val week = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
                // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes the array, which starts at
                // 星期日.
                week[then.get(Calendar.DAY_OF_WEEK) - 1]
            }
            // 更早：月日
            else -> SimpleDateFormat("M月d日", Locale.getDefault()).format(Date(ms))
        }
    }

    // ---------- ［＋］菜单 ----------

    private fun showPlusMenu() {
        AlertDialog.Builder(this)
            .setItems(arrayOf("📷 扫一扫（加好友 / 进店）", "🪪 我的名片码（给对方扫）", "⌨️ 输入对方配对码")) { _, which ->
                when (which) {
                    // Item 0 starts the camera scan with the beep off and orientation locked; the
                    // result returns through scanner above.
                    0 -> scanner.launch(ScanOptions()
                        .setPrompt("对准好友名片码或店铺二维码")
                        .setBeepEnabled(false).setOrientationLocked(true))
                    1 -> showMyPeerQr()
                    2 -> showConnectDialog()
                }
            }.show()
    }

    /** 把自己的 peer_ref 编码成二维码给对方扫。 */
    private fun showMyPeerQr() {
        // Builds the user's own peer link from selfRef, renders it as a QR bitmap, then shows it
        // in a dialog that only closes.
        lifecycleScope.launch {
            val app = application as VaidApplication
            val bmp = QrCodes.bitmap(VaidLink.peerLink(app.selfRef()))
            runOnUiThread {
                val img = ImageView(this@HomeActivity).apply {
                    setImageBitmap(bmp)
                    setPadding(32, 32, 32, 16)
                }
                AlertDialog.Builder(this@HomeActivity)
                    .setTitle("我的名片码")
                    .setMessage("让好友打开 vaid →「＋」→「扫一扫」，对准这个码即可互加。")
                    .setView(img)
                    .setPositiveButton("关闭", null)
                    .show()
            }
        }
    }

    private fun showConnectDialog() {
        val input = EditText(this).apply {
            hint = "对方配对码（32 位）"
            setPadding(48, 24, 48, 24)
        }
        // The code is trimmed and lowercased before the shape check, so pasted uppercase or padded
        // input is still accepted.
        val dlg = AlertDialog.Builder(this)
            .setTitle("连接伙伴")
            .setView(input)
            .setPositiveButton("连接") { _, _ ->
                val ref = input.text.toString().trim().lowercase()
                if (PeerRef.isValidShape(ref)) {
                    startActivity(Intent(this, PairingActivity::class.java).putExtra("peer", ref))
                } else {
                    Toast.makeText(this, "配对码应为 32 位十六进制", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .create()
        // The window only exists after create(), so the soft-input mode is set between create and
        // show, letting the dialog resize for the keyboard.
        dlg.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dlg.show()
    }

    // ---------- 适配器 ----------

    private inner class SessionAdapter : RecyclerView.Adapter<SessionAdapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_session, parent, false))

        /**
         * Reads the shared sessions list directly, so counts change only when loadSessions
         * notifies.
         */
        override fun getItemCount() = sessions.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val s = sessions[position]
            Avatars.bind(holder.itemView.findViewById(R.id.sessionAvatar), s.avatarPath, s.name, 18f)
            holder.itemView.findViewById<TextView>(R.id.sessionNameText).text = s.name
            holder.itemView.findViewById<TextView>(R.id.sessionTimeText).text = formatTime(s.timeMs)
            holder.itemView.findViewById<TextView>(R.id.sessionPreviewText).text = s.preview
            // Opens the chat under the extra "peer_ref", a different key from the "peer" extra
            // that PairingActivity receives.
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@HomeActivity, ChatActivity::class.java)
                    .putExtra("peer_ref", s.peerRef))
            }
        }
    }
}
