/*
 * Builds the shop link from the app's self reference and renders it as a QR bitmap. It then
 * switches to the UI thread to show the image, with the link as text, in a dialog.
 */
package com.jalrano

import android.widget.ImageView

import androidx.appcompat.app.AlertDialog

import com.jalrano.m3.shop.QrCodes
import com.jalrano.m3.shop.VaidLink

/**
 * 生成我的店铺二维码，并在 UI 线程弹窗展示。
 */
suspend fun ProfileActivity.loadShopQr(app: VaidApplication) {
    val selfRef = app.selfRef()
    val link = VaidLink.shopLink(selfRef)
    val bmp = QrCodes.bitmap(link)

    // The view and dialog are created inside runOnUiThread; the bitmap is already built before the
    // switch.
    runOnUiThread {
        val iv = ImageView(this).apply {
            setImageBitmap(bmp)
            setPadding(32, 32, 32, 16)
        }
        AlertDialog.Builder(this)
            .setTitle("我的店铺二维码")
            .setMessage("打印贴在店里/摊位上。买家扫码直达你的小店 —— 离线生成，平台不知道谁扫了谁。\n$link")
            .setView(iv)
            .setPositiveButton("关闭", null)
            .show()
    }
}
