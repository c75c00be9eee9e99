package com.jalrano

/** 我的资料页的界面状态：与 UI 无关的纯数据。 */
data class MyProfileUiState(
    // 已保存的昵称（未设置为 null）与输入框草稿
    val nickname: String? = null,
    val draft: String = "",
    // 未设置昵称时的显示名（由 vaid 号派生）
    val placeholder: String = "",
    val avatarPath: String? = null,
    val avatarHash: String? = null,
    val peerRef: String = "",
    // 头像导入中
    val avatarBusy: Boolean = false,
) {
    /** 草稿与已保存的昵称不同。 */
    val dirty: Boolean
        get() = draft != nickname.orEmpty()

    /** 头像与标题显示的名字：有昵称用昵称，否则用占位名。 */
    val shownName: String
        get() = nickname ?: placeholder

    /** 昵称留空时显示的名字。 */
    val fallbackName: String
        get() = placeholder
}
