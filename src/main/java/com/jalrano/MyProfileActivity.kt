package com.jalrano

import android.content.ClipData
import android.content.ClipboardManager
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
import com.jalrano.profile.ContactBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Editing your own nickname and avatar. The screen itself is Compose ([MyProfileScreen]); this
 * Activity handles the back press, the image picker, the profile state and the Toasts.
 */
class MyProfileActivity : AppCompatActivity() {
    val app: VaidApplication get() = application as VaidApplication

    private var uiState by mutableStateOf(MyProfileUiState())

    /**
     * Registered as a property so it exists before the Activity starts. A cancelled pick returns a
     * null uri, which is ignored.
     */
    private val avatarPicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> uri?.let(::onAvatarPicked) }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)

        // Every exit routes through leave() so unsaved changes get asked about, not silently lost.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { leave() }
        })

        setContent {
            MaterialTheme {
                MyProfileScreen(
                    state = uiState,
                    onBack = ::leave,
                    onPickAvatar = { avatarPicker.launch("image/*") },
                    onDraftChange = ::onDraftChange,
                    onSave = ::saveNickname,
                    onCopyId = ::copyId,
                )
            }
        }

        lifecycleScope.launch {
            val ref = app.selfRef().value
            val profile = app.selfProfile().get()
            // Until this runs, the screen shows the default MyProfileUiState. A missing nickname
            // starts the draft empty.
            uiState = MyProfileUiState(
                nickname = profile.nickname,
                draft = profile.nickname.orEmpty(),
                placeholder = ContactBook.fallbackName(ref),
                avatarPath = profile.avatarFile?.absolutePath,
                avatarHash = profile.avatarHash,
                peerRef = ref,
            )
        }
    }

    /** A one-line nickname: line breaks are flattened to spaces and anything past 20 code points is refused. */
    private fun onDraftChange(text: String) {
        val singleLine = text.replace('\n', ' ')
        // Counts code points rather than chars, so an emoji made of a surrogate pair counts as
        // one. An edit that would pass 20 is dropped whole: the previous draft stays, nothing is
        // cut short.
        if (singleLine.codePointCount(0, singleLine.length) > 20) return
        uiState = uiState.copy(draft = singleLine)
    }

    private fun saveNickname() {
        val stored = app.selfProfile().setNickname(uiState.draft)
        // The draft is reset to what setNickname actually stored, which may differ from what was
        // typed. A null result gives an empty draft.
        uiState = uiState.copy(nickname = stored, draft = stored.orEmpty())
        // The result of pushProfileInBackground only picks the Toast wording; the nickname is
        // already saved either way.
        val subject = if (app.pushProfileInBackground()) "已保存，正在同步给对方"
                      else "已保存，下次连上对方时同步"
        toast(subject)
    }

    private fun onAvatarPicked(uri: Uri) {
        // Flag the state while the picked image is stored off the main thread.
        uiState = uiState.copy(avatarBusy = true)
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { app.selfProfile().setAvatar(uri) }
            // The profile is reread even when setAvatar failed, so the state shows whatever is
            // stored. avatarBusy is cleared on both paths before the failure Toast.
            val profile = app.selfProfile().get()
            uiState = uiState.copy(
                avatarPath = profile.avatarFile?.absolutePath,
                avatarHash = profile.avatarHash,
                avatarBusy = false,
            )
            if (!ok) { toast("这张图片读不出来，换一张试试"); return@launch }
            toast(if (app.pushProfileInBackground()) "头像已更新，正在同步给对方" else "头像已更新")
        }
    }

    /** Leaving with edits that were never saved asks first instead of dropping them. */
    private fun leave() {
        if (!uiState.dirty) { finish(); return }
        AlertDialog.Builder(this)
            .setMessage("昵称还没保存，要保存吗？")
            .setPositiveButton("保存") { _, _ -> saveNickname(); finish() }
            .setNegativeButton("不保存") { _, _ -> finish() }
            .setNeutralButton("取消", null)
            .show()
    }

    /** Android 13+ shows its own confirmation for clipboard copies, so the Toast is only for older versions. */
    private fun copyId() {
        val ref = uiState.peerRef
        // Nothing is copied while there is no id.
        if (ref.isEmpty()) return
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("vaid号", ref))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) toast("已复制")
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
