/*
 * Builds read-only contact cards from ContactDao records, either as a one-off snapshot or as a
 * Flow that maps each emitted record. Both paths go through toCard, which resolves the display
 * name and keeps the avatar path only if that file exists on disk.
 */
package com.jalrano.profile

import com.jalrano.m2.db.ContactDao
import com.jalrano.m2.db.ContactEntity
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 好友"名片"解析。
 *
 * 展示名优先级：
 *   ① 备注（[ContactEntity.remark]）
 *   ② 对方昵称（[ContactEntity.peerNickname]）
 *   ③ 既无备注也无昵称 → 系统兜底名。
 *
 * 头像：取"对端"头像文件路径；磁盘上没有该文件时为 null。
 * 本类只读 [ContactDao]，不写库。
 */
class ContactBook(private val dao: ContactDao) {

    /** 某个好友的名片（一次性快照）。 */
    suspend fun card(peerRef: String): Card = toCard(peerRef, dao.get(peerRef))

    /** 某个好友的名片（随库中记录变化而刷新）。 */
    fun observeCard(peerRef: String): Flow<Card> =
        dao.observe(peerRef).map { toCard(peerRef, it) }

    /**
     * Builds a whole card, including the disk check, just to return its name.
     */
    suspend fun displayName(peerRef: String): String = card(peerRef).displayName

    data class Card(
        val peerRef: String,
        val displayName: String,
        /** 头像文件路径；文件不存在时为 null。 */
        val avatarPath: String?,
        val avatarHash: String? = null,
    )

    companion object {
        /** 系统兜底名（无备注也无昵称时使用）。 */
        fun fallbackName(peerRef: String): String = "vaid用户（${peerRef.take(6)}）"

        /**
         * 判断 [nickname] 是否"像兜底名"（以 `用户（{前6位peerRef}）` 结尾，忽略大小写）。
         * 这样的昵称按"没有昵称"处理，落到兜底名。
         */
        private fun isFallbackShaped(peerRef: String, nickname: String): Boolean =
            nickname.endsWith("用户（${peerRef.take(6)}）", ignoreCase = true)

        /** 解析展示名（备注 > 昵称 > 兜底）。peerRef 用于识别兜底形 nickname。 */
        fun resolveName(peerRef: String, contact: ContactEntity?): String {
            contact?.remark?.takeIf { it.isNotBlank() }?.let { return it }
            // For example, with peerRef "abcdef99", the nickname "X用户（ABCDEF）" matches when case
            // is ignored, so the fallback name is used.
            contact?.peerNickname?.takeIf { it.isNotBlank() && !isFallbackShaped(peerRef, it) }?.let { return it }
            return fallbackName(peerRef)
        }

        fun toCard(peerRef: String, contact: ContactEntity?): Card {
            val name = resolveName(peerRef, contact)
            // The file check runs once per card, so a file deleted later still shows until the
            // next card is built.
            val path = contact?.peerAvatarPath?.takeIf { File(it).isFile }
            return Card(
                peerRef = peerRef,
                displayName = name,
                avatarPath = path,
                avatarHash = contact?.peerAvatarHash,
            )
        }
    }
}
