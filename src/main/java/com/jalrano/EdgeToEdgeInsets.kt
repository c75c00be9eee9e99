package com.jalrano

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 让 root 自行处理系统栏 insets：
 *  - root 顶 padding + 状态栏高 → 状态栏不重叠；
 *  - root 底 padding + max(IME(键盘), 导航条) → 键盘弹起推起内容、键盘收起贴底。
 * SDK<35：不处理 insets，只用 root 背景色（若为 ColorDrawable）填充 statusBarColor。
 */
internal fun applyEdgeToEdgeInsets(activity: Activity, root: View) {
    if (Build.VERSION.SDK_INT < 35) {
        (root.background as? ColorDrawable)?.let { activity.window.statusBarColor = it.color }
        return
    }
    // Base padding is captured once, outside the listener, so repeated inset dispatches add to the
    // original padding instead of piling up.
    val basePadTop = root.paddingTop
    val basePadBottom = root.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val sb = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        // The bottom padding takes the larger of the keyboard and the navigation bar. For example,
        // ime 800 and nav 48 give 800.
        v.setPadding(v.paddingLeft, basePadTop + sb, v.paddingRight, basePadBottom + maxOf(ime, nav))
        insets
    }
}
