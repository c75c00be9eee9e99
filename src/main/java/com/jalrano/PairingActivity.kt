/*
 * Builds a single-column screen in code that shows this device's PeerRef, takes a peer ref that is
 * typed in or passed through the launch intent, and asks VaidApplication to connect and punch a
 * direct path. The result of connectEstablishAndPunch decides the next step. On success it starts
 * a receive loop on the direct channel and opens ChatActivity. On failure it still opens the chat
 * if the application already reports a current route. One receiveJob is shared across pairing
 * attempts and is cancelled before each new attempt, and status lines go through appendLog.
 */
package com.jalrano

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalrano.m1.contract.PunchOutcome
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * M1 手动配对界面：显示本机 PeerRef，填入对端 PeerRef 后发起连接与打洞，并记录日志。
 *
 * 中继被拒（PunchOutcome.RelayRejected）单独记录，不视为故障。
 */
class PairingActivity : AppCompatActivity() {

    /**
     * These lateinit views are assigned in onCreate before setContentView, so any handler that
     * touches them must run after onCreate.
     */
    private lateinit var selfRefView: TextView
    private lateinit var peerInput: EditText
    private lateinit var connectButton: Button
    private lateinit var sendButton: Button
    private lateinit var logView: TextView

    private var receiveJob: Job? = null
    /**
     * If reading the identity fails, this stays "unknown", and sendTestPayload then sends
     * "from=unknown", since take(8) of a 7-character string returns the whole string.
     */
    private var selfRefText: String = "unknown"

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is, giving lines stamped like
     * "14:03:07.215".
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OnboardingGate.ensure(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }

        root.addView(TextView(this).apply {
            text = "vaid · M1 手动配对"
            textSize = 20f
        })

        // The text is selectable so the local ref can be copied and given to the peer.
        selfRefView = TextView(this).apply { textSize = 13f; text = "本机 PeerRef：读取中…"; setPadding(0, 24, 0, 24) }
        selfRefView.setTextIsSelectable(true)
        root.addView(selfRefView)

        root.addView(TextView(this).apply { text = "对端 PeerRef（32 位十六进制）："; textSize = 13f })
        peerInput = EditText(this).apply {
            hint = "例如 3f9a1c7e..."
            textSize = 13f
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        root.addView(peerInput)

        connectButton = Button(this).apply {
            text = "连接并打洞"
            setOnClickListener { startPairing() }
        }
        root.addView(connectButton)

        // 绕过打洞，直接进入聊天界面
        root.addView(Button(this).apply {
            text = "进入聊天（跳过打洞）"
            setOnClickListener { enterChatDirectly() }
        })

        sendButton = Button(this).apply {
            text = "发送测试业务数据（走直连）"
            // The button stays disabled until a successful punch finds a non-null direct channel.
            isEnabled = false
            setOnClickListener { sendTestPayload() }
        }
        root.addView(sendButton)

        root.addView(Button(this).apply {
            text = "清空日志"
            setOnClickListener { logView.text = "" }
        })

        logView = TextView(this).apply { textSize = 11f; setPadding(0, 24, 0, 0) }
        logView.setTextIsSelectable(true)
        root.addView(ScrollView(this).apply { addView(logView) })

        setContentView(root)

        // Auto-pairing runs after the identity lookup in the same coroutine, so selfRefText is
        // set, or left "unknown", before any pairing starts.
        lifecycleScope.launch {
            try {
                val vaid = application as VaidApplication
                selfRefText = vaid.selfRef().value
                selfRefView.text = "本机 PeerRef：\n$selfRefText"
                appendLog("[身份] 已就绪")
            } catch (t: Throwable) {
                selfRefView.text = "本机 PeerRef：读取失败"
                appendLog("[身份] 失败：${t.javaClass.simpleName}: ${t.message}")
            }
            // intent extra 携带对端 PeerRef 时自动发起配对
            intent?.takeIf { savedInstanceState == null }?.getStringExtra(EXTRA_PEER_REF)?.trim()?.lowercase()?.takeIf { it.isNotBlank() }?.let { peer ->
                appendLog("[配对] 来自 intent 的自动配对请求：$peer")
                // Auto-pairing runs only when savedInstanceState is null, so a recreated activity
                // does not pair again from the same intent; the extra is normalised first, so "
                // 3F9A " becomes "3f9a", and a blank extra is ignored.
                peerInput.setText(peer)
                startPairingWith(peer)
            }
        }
    }

    private fun startPairing() {
        // Surrounding whitespace from pasting is removed and the ref lowercased, the form the
        // session is keyed by. The 32-hex-digit format is not checked here.
        val peer = peerInput.text.toString().trim().lowercase()
        if (peer.isEmpty()) { appendLog("[配对] 请先填入对端 PeerRef"); return }
        startPairingWith(peer)
    }

    private fun enterChatDirectly() {
        // The ref is normalised the same way as in startPairing, but no punch is attempted, and
        // ChatActivity gets it under "peer_ref", not EXTRA_PEER_REF.
        val peer = peerInput.text.toString().trim().lowercase()
        if (peer.isEmpty()) { appendLog("[M2] 请先填入对端 PeerRef"); return }
        appendLog("[M2] 直接进入聊天界面，对端=${peer}")
        val intent = Intent(this, ChatActivity::class.java)
            .putExtra("peer_ref", peer)
        startActivity(intent)
    }

    private fun startPairingWith(peer: String) {
        // Both buttons are disabled so a second tap cannot start an overlapping attempt; only
        // connect is re-enabled in finally.
        connectButton.isEnabled = false
        sendButton.isEnabled = false
        appendLog("[配对] 开始，目标=${peer}")
        // Cancelling the earlier receive loop keeps a collector from a previous link from writing
        // into the log.
        receiveJob?.cancel()
        receiveJob = null

        lifecycleScope.launch {
            try {
                val vaid = application as VaidApplication
                // This screen always requests a non-forced-relay connection.
                when (val outcome = vaid.connectEstablishAndPunch(peer, forceRelay = false)) {
                    is PunchOutcome.Success -> {
                        val ls = outcome.link.selectedLocalCandidate
                        val rs = outcome.link.selectedRemoteCandidate
                        appendLog("✅ 打洞成功 local=$ls remote=$rs")
                        appendLog("⚠️ 此后业务数据走 P2P 直连，不经过服务器")
                        startReceiving()
                        // direct() is checked again here, separately from startReceiving, so the
                        // send button reflects the channel at this moment.
                        sendButton.isEnabled = vaid.direct() != null
                        appendLog("[M2] 配对成功，即将跳转到聊天界面...")
                        val intent = Intent(this@PairingActivity, ChatActivity::class.java)
                            .putExtra("peer_ref", peer)
                        // finish() is not called, so this activity remains beneath the chat.
                        startActivity(intent)
                    }
                    // This branch neither retries nor navigates; the user can tap connect again
                    // once finally re-enables it.
                    PunchOutcome.RelayRejected -> {
                        appendLog("⛔ 打洞被策略拒绝（检测到中继）—— 符合预期的行为，不是故障")
                    }
                    is PunchOutcome.Failure -> {
                        appendLog("[配对] 直连暂未建立 ${outcome.reason}")
                        outcome.detail?.let { appendLog("   细节：$it") }
                        // If there is no current route, the user stays on this screen and can
                        // retry.
                        if (vaid.currentRoute.value != null) {
                            // 已有当前路由时仍进入聊天界面
                            appendLog("[配对] 端侧安全通道建立中，文字消息已可加密送达，即将进入聊天...")
                            startActivity(Intent(this@PairingActivity, ChatActivity::class.java)
                                .putExtra("peer_ref", peer))
                        }
                    }
                }
            } catch (e: Exception) {
                appendLog("[配对] 异常：${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Runs on every outcome, including exceptions, so the connect button is always
                // usable again. The send button is enabled only once a direct channel is up.
                connectButton.isEnabled = true
            }
        }
    }

    /**
     * 订阅直连通道的来站数据并写入日志。
     */
    private fun startReceiving() {
        val vaid = application as VaidApplication
        // The channel is captured once, and the loop keeps collecting from that instance.
        val direct = vaid.direct()
        if (direct == null) {
            appendLog("[直连] 通道不可用，无法开始接收")
            return
        }
        receiveJob = lifecycleScope.launch {
            try {
                // Each chunk is decoded as UTF-8, so malformed bytes appear as replacement
                // characters.
                direct.incoming().collect { data ->
                    appendLog("📥 收到直连数据 ${data.size}B：${data.toString(Charsets.UTF_8)}")
                }
                // This line is reached only when the incoming flow completes normally.
                appendLog("[直连] 接收循环已结束")
            } catch (e: Exception) {
                appendLog("[直连] 接收异常：${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    private fun sendTestPayload() {
        val vaid = application as VaidApplication
        val direct = vaid.direct()
        if (direct == null) { appendLog("[直连] 通道不可用"); return }
        // The payload is built at click time, so the "at" value is the click's epoch milliseconds.
        val payload = "vaid-直连测试|from=${selfRefText.take(8)}|at=${System.currentTimeMillis()}"
        lifecycleScope.launch {
            // The logged size counts UTF-8 bytes, and each Chinese character takes three, so it
            // exceeds the character count.
            val bytes = payload.toByteArray(Charsets.UTF_8)
            // send reports failure through its Result rather than by throwing.
            val r = direct.send(bytes)
            if (r.isSuccess) appendLog("📤 已发送直连数据 ${bytes.size}B：$payload")
            else appendLog("❌ 直连发送失败：${r.exceptionOrNull()?.message}")
        }
    }

    fun appendLog(line: String) {
        // The timestamp is taken on the calling thread before the update is posted to the UI
        // thread.
        val stamped = "${timeFormat.format(Date())}  $line"
        Log.i("VAID-PAIR", stamped)
        // The whole log text is rebuilt on each call, and the first line starts with a newline.
        runOnUiThread { logView.text = "${logView.text}\n$stamped" }
    }

    companion object {
        /** intent extra：对端 PeerRef，启动后自动发起配对 */
        const val EXTRA_PEER_REF = "peer"
        const val EXTRA_FORCE_RELAY = "force_relay"
    }
}
