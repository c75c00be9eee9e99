/*
 * Keeps the user's own nickname and avatar, storing text fields in private SharedPreferences and
 * the image as a JPEG under files/profile. setAvatar writes the image through ImageLoader and then
 * stores a short hash of the written file. get reports the avatar file and hash only when both the
 * stored hash and the file are present, so callers see both or neither. Nicknames are trimmed and
 * capped at 20 code points before storage, and blank ones are removed.
 */
package com.jalrano.profile

import android.content.Context
import android.net.Uri
import com.jalrano.ui.ImageLoader
import java.io.File
import java.security.MessageDigest

/**
 * SelfProfile 管理本人昵称 + 头像 缓存。
 *
 * 规范：
 *   - 头像：256×256 JPEG，本地存 `self_avatar.jpg`
 *   - SHA-256 前 16 字符作为 avatar_hash
 */
class SelfProfile(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The path is fixed, and nothing in this class creates the profile directory.
     */
    private val avatarFile = File(File(appContext.filesDir, "profile"), AVATAR_FILE_NAME)

    data class Snapshot(
        val nickname: String?,
        val avatarFile: File?,
        val avatarHash: String?
    )

    fun get(): Snapshot {
        val hash = prefs.getString(KEY_AVATAR_HASH, null)
        // A stored hash whose file has since gone missing yields null for both avatar fields. A
        // leftover file with no hash does the same.
        val hasAvatar = hash != null && avatarFile.isFile
        return Snapshot(
            nickname = prefs.getString(KEY_NICKNAME, null)?.takeIf { it.isNotBlank() },
            avatarFile = if (hasAvatar) avatarFile else null,
            avatarHash = if (hasAvatar) hash else null
        )
    }

    fun setNickname(raw: String): String? {
        val normalized = normalizeNickname(raw)
        prefs.edit().apply {
            // Blank input deletes the key instead of storing an empty value; apply() commits
            // asynchronously.
            if (normalized == null) remove(KEY_NICKNAME) else putString(KEY_NICKNAME, normalized)
        }.apply()
        // Returns what was stored, so the caller can show the trimmed or truncated form.
        return normalized
    }

    /** 成功返回 true；失败返回 false */
    fun setAvatar(uri: Uri): Boolean {
        val ok = ImageLoader.saveSquareJpeg(appContext, uri, avatarFile, AVATAR_PX)
        // On failure the previously stored hash is left untouched.
        if (!ok) return false
        // The hash is taken from the re-encoded file on disk, not from the source URI's bytes.
        val hash = hashOf(avatarFile)
        prefs.edit().putString(KEY_AVATAR_HASH, hash).apply()
        return true
    }

    companion object {
        const val AVATAR_FILE_NAME = "self_avatar.jpg"
        const val AVATAR_PX = 256
        private const val PREFS = "vaid_profile"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_AVATAR_HASH = "avatar_hash"

        /** 截断到 20 个 Unicode code point，避免把 emoji surrogate pair 切半；空输入返回 null */
        fun normalizeNickname(raw: String): String? {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return null
            // For example, 25 emoji stored as surrogate pairs are 50 chars but 25 code points.
            // offsetByCodePoints(0, 20) gives 40, so exactly 20 whole emoji are kept.
            val cpCount = trimmed.codePointCount(0, trimmed.length)
            return if (cpCount <= 20) trimmed
            else trimmed.substring(0, trimmed.offsetByCodePoints(0, 20))
        }

        /** 对文件字节 SHA-256，取前 16 个 hex 字符。 */
        fun hashOf(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(8192)
                while (true) {
                    val read = input.read(buf)
                    // read returns -1 only at end of stream, which ends the loop.
                    if (read < 0) break
                    md.update(buf, 0, read)
                }
            }
            // SHA-256 yields 32 bytes, or 64 hex chars; take(16) keeps the first 8 bytes.
            val bytes = md.digest()
            // 全部转 hex 后取前 16 字符
            return bytes.joinToString("") { "%02x".format(it) }.take(16)
        }
    }
}
