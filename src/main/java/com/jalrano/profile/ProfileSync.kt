/*
 * Exchanges profile data between peers. push sends the local nickname and, when it can, an avatar
 * file through the file-transfer engine, then announces both in a PROFILE_UPDATE message. The
 * avatar travels separately from that message and is linked to it by a transfer id built from the
 * avatar hash. onIncoming screens an arriving profile, and acceptAvatar validates any avatar
 * before storing it as one stable file per peer. Whatever is rejected leaves the contact's
 * previous nickname, avatar path and hash in place.
 */
package com.jalrano.profile

import android.graphics.BitmapFactory
import android.util.Log

import com.jalrano.m2.db.ContactDao
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.ProfilePayload
import com.jalrano.m3.file.FileTransferEngine
import com.jalrano.m3.guard.ContentGuard

import java.io.File

import kotlinx.coroutines.delay

/**
 * ProfileSync — 资料同步：向对端推送自己的资料（昵称 + 可选头像），
 * 接收对端推来的资料并校验、落地对方头像。
 */
class ProfileSync(
    private val self: SelfProfile,
    private val contacts: ContactDao,
    private val files: FileTransferEngine,
    private val avatarDir: File,
) {
    /**
     * 向对端推送自己的资料。
     * @param initialDelayMs 首次发送前的等待。
     * @param includeAvatar false 时跳过本轮头像。
     */
    suspend fun push(
        link: P2pMessageLink,
        selfRef: String,
        host: () -> String?,
        sealer: () -> FileTransferEngine.FrameSealer?,
        initialDelayMs: Long = 0L,
        includeAvatar: Boolean = true,
    ) {
        if (initialDelayMs > 0) delay(initialDelayMs)
        val snap = self.get()
        val nickname = snap.nickname ?: ContactBook.fallbackName(selfRef)
        var payload = ProfilePayload(nickname = nickname)

        // An avatar is attached only when the file and its hash exist and the file is 1 to 524,288
        // bytes (512 KiB); otherwise, or if sending fails, the update carries the nickname alone.
        val avatar = if (includeAvatar) snap.avatarFile else null
        val hash = snap.avatarHash
        // 头像大小上限 512 KiB
        if (avatar != null && hash != null && avatar.length() in 1L..ProfilePayload.MAX_AVATAR_BYTES) {
            // The same hash always yields the same transfer id, so a receiver already holding this
            // hash drops the resent file.
            val transferId = AVATAR_TRANSFER_PREFIX + hash
            val sent = sendWithRetry(avatar, transferId, host, sealer)
            if (sent) {
                payload = ProfilePayload(
                    nickname = nickname,
                    avatarTransferId = transferId,
                    avatarSizeBytes = avatar.length(),
                    avatarHash = hash,
                )
            } else {
                Log.w(TAG, "头像推送失败，本次只同步昵称")
            }
        }
        // The update is sent even when the avatar failed, and its result is only logged, never
        // returned to the caller.
        val msg = link.newMessage(P2pMessageType.PROFILE_UPDATE, payload)
        val res = link.send(msg)
        Log.i(TAG, "资料已推送 avatar=${payload.hasAvatar} ok=${res.isSuccess}")
    }

    /** 头像出站重试：最多 RETRIES 次，每次之间间隔 RETRY_GAP_MS；host 或 sealer 暂不可用时本次跳过发送。 */
    private suspend fun sendWithRetry(
        file: File, transferId: String, host: () -> String?, sealer: () -> FileTransferEngine.FrameSealer?,
    ): Boolean {
        // host and sealer are read again on every attempt, so one that becomes available later is
        // picked up. A 2 s delay follows every failed or skipped attempt, including the last, so
        // four misses return false after about 8 s.
        repeat(RETRIES) { attempt ->
            val h = host()
            val s = sealer()
            if (h != null && s != null) {
                val res = files.sendFile(file, transferId, h, sealer = s)
                if (res.isSuccess) return true
                Log.w(TAG, "头像发送第 ${attempt + 1} 次失败：${res.exceptionOrNull()?.message}")
            }
            delay(RETRY_GAP_MS)
        }
        return false
    }

    /** 处理对端推来的资料（含入站头像接收）。 */
    suspend fun onIncoming(peer: String, p: ProfilePayload) {
        val current = contacts.get(peer)
        // 昵称：ContentGuard 拦则保留旧昵称不更新；放行才写
        val nick = when (val v = ContentGuard.checkInbound(p.nickname)) {
            is ContentGuard.Verdict.Pass -> p.nickname
            is ContentGuard.Verdict.Blocked -> current?.peerNickname
        }

        // Start from the stored avatar path and hash, so a payload lacking either the transfer id
        // or the hash keeps the current avatar.
        var resolvedAvatarPath = current?.peerAvatarPath
        var avatarHash = current?.peerAvatarHash
        val tid = p.avatarTransferId
        val ahash = p.avatarHash
        if (tid != null && ahash != null) {
            val arrived = files.receivedFile(tid, AVATAR_WIRE_NAME)
            // 哈希未变：复用旧落地文件，丢弃本次重传
            if (ahash == current?.peerAvatarHash && File(resolvedAvatarPath ?: "").isFile) {
                arrived.delete()
            } else {
                // 新头像：校验并解码通过才落稳定命名文件
                val stable = acceptAvatar(peer, tid, arrived, p)
                // A rejected avatar keeps the previous path and hash.
                if (stable != null) {
                    resolvedAvatarPath = stable.absolutePath
                    avatarHash = ahash
                }
            }
        }

        // nick can be null when the guard blocks the name and the peer had no stored contact.
        contacts.setPeerProfile(peer, nick, resolvedAvatarPath, avatarHash, System.currentTimeMillis())
        Log.i(TAG, "已更新对方资料 peer=${peer.take(8)} avatar=${avatarHash != null}")
    }

    /**
     * 入站头像校验：transferId 前缀 → 文件存在 → 字节数等于声明的 sizeBytes 且不超上限 →
     * 哈希一致 → 能解码出有效尺寸 → 改稳定命名存放。收到的临时文件无论成败都会删除。
     */
    private fun acceptAvatar(peer: String, tid: String, received: File, p: ProfilePayload): File? {
        try {
            if (!tid.startsWith(AVATAR_TRANSFER_PREFIX)) return null
            if (!received.isFile) return null
            val len = received.length()
            // The size must equal the declared value exactly and stay within push's 512 KiB limit.
            // For example, 4,096 declared but 4,095 received is rejected.
            if (len != p.avatarSizeBytes || len > ProfilePayload.MAX_AVATAR_BYTES) return null
            if (SelfProfile.hashOf(received) != p.avatarHash) return null

            // 只解码边界：尺寸无效则不落地
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(received.absolutePath, opts)
            // Decoding bounds reads only the image header, and the dimensions stay non-positive
            // when the bytes are not a decodable image.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null

            avatarDir.mkdirs()
            // Characters that are not letters or digits are dropped, so "ab:12-cd" becomes
            // "ab12cd.jpg", and each accepted avatar replaces that peer's earlier file.
            val stable = File(avatarDir, peer.filter { it.isLetterOrDigit() } + ".jpg")
            // 移动落地到稳定路径（rename 失败则复制，原件在 finally 中删除）
            if (!received.renameTo(stable)) {
                received.copyTo(stable, overwrite = true)
            }
            return stable
        } catch (e: Exception) {
            Log.w(TAG, "头像落地失败：${e.message}")
            return null
        } finally {
            // After a successful rename the source is gone, so this only removes files left by
            // rejections, copies or exceptions.
            if (received.exists()) received.delete()
        }
    }

    companion object {
        private const val TAG = "VAID-PROFILE"
        /**
         * push builds transfer ids with this prefix, and acceptAvatar requires it on incoming ids.
         */
        const val AVATAR_TRANSFER_PREFIX = "avatar-"
        private const val AVATAR_WIRE_NAME = "avatar.jpg"
        private const val RETRIES = 4
        // 出站头像重试间隔
        private const val RETRY_GAP_MS = 2_000L
    }
}
