/*
 * Titles shown for the entries of the "me" page.
 */
package com.jalrano

enum class MeItem(val title: String) {
    SERVICE("服务"), FAVORITES("收藏"), MOMENTS("朋友圈"), CHANNELS("视频号"), SHOP("小店与卡包"), STICKERS("表情"), SETTINGS("设置")
}
