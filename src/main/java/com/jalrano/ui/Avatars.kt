/*
 * Fills an included avatar layout with either a decoded picture or, when there is no path or
 * decoding yields null, the name's first character. bind loads through ImageLoader at 256 px and
 * otherwise falls back on initialOf.
 */
package com.jalrano.ui

import android.util.TypedValue
import android.view.View
import com.jalrano.m0.databinding.ViewAvatarBinding

/**
 * view_avatar 头像：有图显示图，无图或加载失败时显示名字首字。
 */
object Avatars {
    /**
     * Decode target for ImageLoader.load. The bitmap is sampled down only while its shorter side
     * stays at least this many pixels.
     */
    private const val AVATAR_PX = 256

    /** view 为 include 进来的 view_avatar 根布局。 */
    fun bind(view: View, path: String?, name: String, textSizeSp: Float = 16f) {
        val b = ViewAvatarBinding.bind(view)
        val bmp = path?.let { ImageLoader.load(it, AVATAR_PX) }
        if (bmp != null) {
            b.avatarImage.setImageBitmap(bmp)
            b.avatarImage.visibility = View.VISIBLE
            b.avatarInitial.visibility = View.GONE
        } else {
            // Clearing the image drops any bitmap left by an earlier bind of the same recycled
            // view.
            b.avatarImage.setImageDrawable(null)
            b.avatarImage.visibility = View.GONE
            b.avatarInitial.text = initialOf(name)
            b.avatarInitial.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
            b.avatarInitial.visibility = View.VISIBLE
        }
    }

    /** 名字的首个字符（按 code point，不切半 emoji），字母大写；空名为 "?"。 */
    fun initialOf(name: String): String {
        val t = name.trim()
        if (t.isEmpty()) return "?"
        // offsetByCodePoints keeps a surrogate pair whole, so a leading emoji is not cut in half.
        // For "  ann", trim gives "ann" and the result is "A".
        return t.substring(0, t.offsetByCodePoints(0, 1)).uppercase()
    }
}
