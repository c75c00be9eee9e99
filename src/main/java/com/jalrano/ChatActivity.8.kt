package com.jalrano

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.db.MessageEntity
import com.jalrano.m2.ui.MessageAdapter
import com.jalrano.m2.ui.MessageItem
import com.jalrano.m3.pay.ui.PaymentBottomSheet
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class ChatActivity : AppCompatActivity(), PaymentBottomSheet.Host {

    // UI Components
    private lateinit var messagesRecyclerView: RecyclerView
    private lateinit var messageAdapter: MessageAdapter

    // Data
    private lateinit var database: M2Database
    private var remotePeerRef: String? = null

    fun addReceiptMessage(amountText: String, summary: String, timestampMs: Long, outgoing: Boolean, orderId: String?) {
        // 先显示回执气泡
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.Receipt(amountText, summary, timestampMs, outgoing, orderId))
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }
        // 持久化回执数据（金额、摘要、订单号按行存入 content）
        lifecycleScope.launch {
            // The bubble is already shown, but nothing is stored while no peer is set.
            val peerRef = remotePeerRef ?: return@launch
            database.messageDao().insert(
                MessageEntity(
                    0L,
                    peerRef,
                    if (outgoing) "receipt_out" else "receipt_in",
                    amountText + "\n" + summary + "\n" + (orderId ?: ""),
                    timestampMs,
                    1,
                    null
                )
            )
        }
    }

    // 图片发送

    private fun onImagePicked(uri: Uri) {
        lifecycleScope.launch {
            addSystemMessage("📤 正在准备图片…")
            val file = withContext(Dispatchers.IO) { prepareSendableImage(uri) }
            if (file == null) {
                addSystemMessage("❌ 图片读取失败")
                return@launch
            }
            // The threshold is 20 MiB (20,971,520 bytes). The dialog shows whole MB by integer
            // division, so 25,165,824 bytes reads as 24MB.
            if (file.length() > 20 * 1024 * 1024) {
                if (!confirmLargeFile(file.length())) {
                    // The prepared copy in the cache directory is removed when sending is
                    // declined.
                    file.delete()
                    addSystemMessage("已取消发送")
                    return@launch
                }
            }
            sendImageFile(file)
        }
    }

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

    private suspend fun sendImageFile(file: java.io.File) {
        val app = application as VaidApplication
        val peer = remotePeerRef ?: return
        addSystemMessage("📤 正在发送图片（${file.length() / 1024}KB）…")
        val state = app.sendImage(peer, file)
        when (state) {
            VaidApplication.ImageSendResult.SENT -> {
                // A local bubble is added only once the result is SENT; a queued image gets only a
                // status line.
                addImageMessage(file.absolutePath, System.currentTimeMillis(), true)
            }
            VaidApplication.ImageSendResult.QUEUED -> addSystemMessage("正在为您优化网络，图片发送排队中...")
        }
    }

    fun showImageBubble(path: String, timestampMs: Long, outgoing: Boolean) {
        runOnUiThread {
            messageAdapter.addMessage(MessageItem.Image(path, timestampMs, outgoing))
            messagesRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
        }
    }

    /** 从 content Uri 读取，按需降采样后重编码为 JPEG（质量 85）；无法解码时原样拷贝，出错返回 null */
    fun prepareSendableImage(uri: Uri): java.io.File? {
        return try {
            val dir = java.io.File(cacheDir, "p2p_send")
            dir.mkdirs()
            // 先读尺寸
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds no bitmap is returned; only outWidth/outHeight are filled,
            // and they stay non-positive when the format can't be decoded, which sends it to the
            // raw copy below.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            val w = opts.outWidth; val h = opts.outHeight
            if (w > 0 && h > 0) {
                var sample = 1
                // Doubles the sample size while the next halving would still leave a side of at
                // least 2048 px. For example, 5000x3000 gives sample 2 and decodes to about
                // 2500x1500, so the longest decoded side ends up under 4096.
                while (w / (sample * 2) >= 2048 || h / (sample * 2) >= 2048) sample *= 2
                val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
                // The stream is reopened because the bounds pass has already consumed and closed
                // the first one.
                val bmp = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts2) }
                if (bmp != null) {
                    val out = File(dir, UUID.randomUUID().toString() + ".jpg")
                    FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                    bmp.recycle()
                    return out
                }
            }
            // 无法解码：原样拷一份
            val out = File(dir, UUID.randomUUID().toString() + ".img")
            val input = contentResolver.openInputStream(uri) ?: return null
            input.use { ins -> FileOutputStream(out).use { ins.copyTo(it) } }
            out
        } catch (e: Exception) {
            // Any failure, including a missing or unreadable Uri, returns null, which the caller
            // reports as a read failure.
            null
        }
    }

}
