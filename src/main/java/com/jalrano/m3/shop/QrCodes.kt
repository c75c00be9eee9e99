/*
 * Encodes a string into a ZXing QR bit matrix and copies it pixel by pixel into a square RGB_565
 * bitmap of sizePx pixels, black for set modules and white otherwise.
 */
package com.jalrano.m3.shop

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * 二维码生成器。
 *
 * 把任意字符串（如 "vaid://peer/<ref>" 等链接）编码成位图，供二维码名片显示。
 */
object QrCodes {

    /** 生成方形二维码位图。文本即二维码载荷；尺寸以像素计。 */
    fun bitmap(text: String, sizePx: Int = 720): Bitmap {
        // The MARGIN hint keeps a one-module quiet zone, and the writer scales the modules to fill
        // the requested size.
        val matrix = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(EncodeHintType.MARGIN to 1),
        )
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
        for (x in 0 until sizePx) {
            for (y in 0 until sizePx) {
                bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bmp
    }
}
