package com.jalrano

import com.jalrano.m2.db.ContactPhotoEntity

/** 联系人信息页的界面状态：与 UI 无关的纯数据。 */
data class ContactInfoUiState(
    // 以下为“身份 + 展示”
    val peerRef: String = "",
    val displayName: String = "",
    val nickname: String? = null,
    val avatarPath: String? = null,
    val peerAvatarHash: String? = null,
    // 可编辑字段；saved 为上次保存的值，allTags 为全部标签候选
    val remark: String = "",
    val phone: String = "",
    val memo: String = "",
    val tags: List<String> = emptyList(),
    val tagInput: String = "",
    val allTags: List<String> = emptyList(),
    // 相册照片
    val photos: List<ContactPhotoEntity> = emptyList(),
    val busy: Boolean = false,
    val saved: Saved = Saved(),
) {
    /** 四个可编辑字段（去首尾空白后）是否与 saved 不同。 */
    val dirty: Boolean
        get() = Saved(remark.trim(), phone.trim(), memo.trim(), tags) != saved

    /** 上次保存的四个可编辑字段，用于 dirty 判定。 */
    data class Saved(
        val remark: String = "",
        val phone: String = "",
        val memo: String = "",
        val tags: List<String> = emptyList(),
    )
}
