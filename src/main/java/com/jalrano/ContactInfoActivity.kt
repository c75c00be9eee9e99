/*
 * Shows and edits one contact's profile, keyed by the peer ref taken from the launching intent.
 * Every screen callback replaces the single Compose state object with a modified copy. load fills
 * the editable fields plus a Saved baseline, and save writes the trimmed fields and the whole tag
 * set and then resets that baseline. leave checks uiState.dirty to decide whether to ask before
 * closing. A separate collector keeps the display name and avatar in sync with the database, while
 * photos are copied to storage and recorded immediately rather than waiting for save.
 */
package com.jalrano

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m2.db.ContactDao
import com.jalrano.m2.db.ContactPhotoEntity
import com.jalrano.m2.db.M2Database
import com.jalrano.profile.ContactBook
import com.jalrano.ui.ImageLoader
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 联系人资料：头像、网名、vaid号（可复制）、备注、电话、备忘、标签、照片。
 *
 * 入口：extra `peer_ref`（vaid 号），形状不对直接关闭页面。
 *
 * 编辑式：字段是输入框，有保存按钮。有改动时退出前要确认（保存 / 不保存 / 取消）。
 * 保存写备注字段 + 标签整组替换，照片走独立的即时增删。
 */
class ContactInfoActivity : AppCompatActivity() {
    /**
     * All UI reads this one value, and every change assigns a new copy so Compose recomposes; the
     * lifecycleScope coroutines resume on the main thread, so writes here are not concurrent.
     */
    private var uiState by mutableStateOf(ContactInfoUiState())
    private lateinit var peerRef: String
    private lateinit var dao: ContactDao

    /**
     * Registered as a field initializer because result launchers must exist before the activity
     * starts; a cancelled picker yields an empty list, which is ignored.
     */
    private val photoPicker =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            if (uris.isNotEmpty()) addPhotos(uris)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)

        // A missing or malformed extra closes the page before the lateinit fields are set, so
        // nothing below ever runs with them uninitialized.
        val ref = intent.getStringExtra(EXTRA_PEER_REF)?.takeIf { PeerRef.isValidShape(it) }
        if (ref == null) {
            finish()
            return
        }
        peerRef = ref
        dao = M2Database.get(this).contactDao()

        // The callback stays enabled, so system back always goes through the unsaved-changes check
        // in leave.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = leave()
            },
        )

        setContent {
            MaterialTheme {
                ContactInfoScreen(
                    state = uiState,
                    onBack = ::leave,
                    onSave = { save(thenFinish = false) },
                    onCopyId = ::copyId,
                    onRemark = { uiState = uiState.copy(remark = limit(it, MAX_REMARK_CHARS, singleLine = true)) },
                    onPhone = { raw -> uiState = uiState.copy(phone = raw.filter(::isPhoneChar).take(MAX_PHONE_CHARS)) },
                    onDial = ::dial,
                    onMemo = { uiState = uiState.copy(memo = limit(it, MAX_MEMO_CHARS, singleLine = false)) },
                    onTagInput = { uiState = uiState.copy(tagInput = limit(it, MAX_TAG_CHARS, singleLine = true)) },
                    onAddTag = ::addTag,
                    onRemoveTag = { tag -> uiState = uiState.copy(tags = uiState.tags - tag) },
                    onAddPhoto = { photoPicker.launch("image/*") },
                    onDeletePhoto = ::confirmDeletePhoto,
                )
            }
        }

        // Runs once; the observer below touches only name and avatar fields, so it never
        // overwrites text the user is editing.
        load()
        lifecycleScope.launch {
            // 库里的联系人变化时刷新网名和头像
            dao.observe(peerRef)
                .collect { entity ->
                    val card = ContactBook.toCard(peerRef, entity)
                    uiState = uiState.copy(
                        displayName = card.displayName,
                        nickname = entity?.peerNickname,
                        avatarPath = card.avatarPath,
                        peerAvatarHash = entity?.peerAvatarHash,
                    )
                }
        }
    }

    private fun load() {
        lifecycleScope.launch {
            // A contact with no stored row loads as empty strings, the same form save uses, so an
            // untouched page is not dirty.
            val e = dao.get(peerRef)
            val saved = ContactInfoUiState.Saved(
                remark = e?.remark ?: "",
                phone = e?.phone ?: "",
                memo = e?.memo ?: "",
                tags = dao.tags(peerRef),
            )
            uiState =
                uiState.copy(
                    peerRef = peerRef,
                    remark = saved.remark,
                    phone = saved.phone,
                    memo = saved.memo,
                    tags = saved.tags,
                    allTags = dao.allTags(),
                    photos = dao.photos(peerRef),
                    saved = saved,
                )
        }
    }

    // ---- 标签 ----
    private fun addTag(raw: String) {
        // Duplicates only clear the input box; when the limit is reached, the text stays so it is
        // not lost, e.g. an 11th tag shows the toast.
        val tag = raw.trim()
        if (tag.isEmpty()) return
        if (uiState.tags.contains(tag)) {
            uiState = uiState.copy(tagInput = "")
            return
        }
        if (uiState.tags.size >= MAX_TAGS) {
            toast("最多 $MAX_TAGS 个标签")
            return
        }
        uiState = uiState.copy(tags = uiState.tags + tag, tagInput = "")
    }

    // ---- 保存 / 返回 ----
    private fun save(thenFinish: Boolean) {
        // The values are captured before launching, so the database gets what was on screen at tap
        // time; blank trimmed values are stored as null, e.g. remark "  Bob " becomes "Bob".
        val s = uiState
        val remark = s.remark.trim()
        val phone = s.phone.trim()
        val memo = s.memo.trim()
        lifecycleScope.launch {
            dao.upsertRemarkFields(
                peerRef = peerRef,
                remark = remark.ifEmpty { null },
                phone = phone.ifEmpty { null },
                memo = memo.ifEmpty { null },
                nowMs = System.currentTimeMillis(),
            )
            // 标签是整组替换。
            dao.replaceTags(peerRef, s.tags)
            // The baseline keeps trimmed strings, with empty strings rather than null, matching
            // load, so the page reads as clean right after saving.
            val saved = ContactInfoUiState.Saved(remark, phone, memo, s.tags)
            uiState =
                uiState.copy(
                    remark = remark,
                    phone = phone,
                    memo = memo,
                    allTags = dao.allTags(),
                    saved = saved,
                )
            toast("已保存")
            // Finishing only after both writes complete means the dialog's save choice closes the
            // page once the data is persisted.
            if (thenFinish) finish()
        }
    }

    /** 返回键 / 返回箭头的统一出口：有改动先问要不要保存。 */
    private fun leave() {
        if (!uiState.dirty) {
            finish()
            return
        }
        // The neutral button has no listener, so it just dismisses the dialog and keeps the page
        // open with its edits.
        AlertDialog.Builder(this)
            .setMessage("资料还没保存，要保存吗？")
            .setPositiveButton("保存") { _, _ -> save(thenFinish = true) }
            .setNegativeButton("不保存") { _, _ -> finish() }
            .setNeutralButton("取消", null)
            .show()
    }

    // ---- 电话 ----
    private fun dial() {
        // A blank number does nothing; Uri.encode escapes characters such as '+', spaces and
        // parentheses, and ACTION_DIAL only opens the dialer without placing a call.
        val phone = uiState.phone.trim().takeIf { it.isNotEmpty() } ?: return
        try {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))))
        } catch (_: ActivityNotFoundException) {
            toast("这台设备没有拨号应用")
        }
    }

    // ---- 照片 ----
    private fun addPhotos(uris: List<Uri>) {
        // 照片即时增删，不等保存；导入期间标记忙碌
        uiState = uiState.copy(busy = true)
        lifecycleScope.launch {
            // Counted per URI; for example, picking 3 images where one cannot be decoded adds 2
            // rows and reports 1 skipped.
            var failed = 0
            val dir = photoDir()
            withContext(Dispatchers.IO) {
                for (uri in uris) {
                    // A random UUID name keeps repeated imports of the same image from colliding.
                    val file = File(dir, "${UUID.randomUUID()}.jpg")
                    if (ImageLoader.saveScaledJpeg(this@ContactInfoActivity, uri, file, PHOTO_MAX_PX)) {
                        dao.addPhoto(
                            ContactPhotoEntity(
                                peerRef = peerRef,
                                path = file.absolutePath,
                                addedMs = System.currentTimeMillis(),
                            ),
                        )
                    } else {
                        failed++ // 读不出来的只计数
                    }
                }
            }
            // The list is reloaded from the database rather than appended, and busy is cleared
            // only after the whole batch.
            uiState = uiState.copy(photos = dao.photos(peerRef), busy = false)
            if (failed > 0) toast("有 $failed 张读不出来，已跳过")
        }
    }

    private fun confirmDeletePhoto(photo: ContactPhotoEntity) {
        AlertDialog.Builder(this).setMessage("删除这张照片？")
            .setPositiveButton("删除") { _, _ ->
                lifecycleScope.launch {
                    // The database row is removed first and the file afterwards, then the list is
                    // reread from the database.
                    dao.deletePhoto(photo.id)
                    withContext(Dispatchers.IO)
                    {
                        File(photo.path).delete() // 拷贝进来的缩略件该回收，不留垃圾
                    }
                    uiState = uiState.copy(photos = dao.photos(peerRef))
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Each peer gets its own subfolder under app-private storage; mkdirs has no effect when the
     * folder already exists.
     */
    private fun photoDir(): File = File(filesDir, "contact_photos").let { File(it, peerRef).apply { mkdirs() } }

    // ---- 其它 ----
    private fun copyId() {
        val cm = getSystemService(ClipboardManager::class.java)
        // The clip text is the raw peer ref, not the display name.
        cm.setPrimaryClip(ClipData.newPlainText("vaid号", peerRef))
        // Android 13+ 系统自带复制提示，不再叠一层 toast
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) toast("已复制")
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /** 电话可见字符：数字 + 常见分隔（+ - 空格 括号）。 */
    private fun isPhoneChar(c: Char) = c.isDigit() || c in "+-() "

    /**
     * Limits by Unicode code points rather than UTF-16 units, so an emoji counts as one and is
     * never split; single-line fields turn newlines into spaces before counting, e.g. 21 code
     * points with max 20 are cut at the 20th code point's offset.
     */
    private fun limit(
        value: String,
        maxChars: Int,
        singleLine: Boolean,
    ): String {
        val text = if (singleLine) value.replace('\n', ' ') else value
        return if (text.codePointCount(0, text.length) <= maxChars) text else text.substring(0, text.offsetByCodePoints(0, maxChars))
    }

    companion object {
        /**
         * Public so callers can put the peer ref under this key when starting the activity.
         */
        const val EXTRA_PEER_REF = "peer_ref"
        private const val MAX_REMARK_CHARS = 20
        private const val MAX_PHONE_CHARS = 20
        private const val MAX_MEMO_CHARS = 500
        private const val MAX_TAGS = 10
        private const val MAX_TAG_CHARS = 12
        /**
         * Passed to ImageLoader.saveScaledJpeg as the size bound for each imported photo.
         */
        private const val PHOTO_MAX_PX = 2048
    }
}
