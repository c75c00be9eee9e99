/*
 * Decodes local images at reduced size and saves picked images as JPEG files. Every decode first
 * reads only the bounds, then picks a power-of-two sample size from the shorter side, then decodes
 * for real. The two save paths differ only in how they shape the bitmap before writeJpeg writes
 * it. Failures become null or false rather than exceptions, except that load itself has no try.
 */
package com.jalrano.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import java.io.File

/**
 * 本地图片加载与保存：按目标像素降采样解码；选图后裁成正方形或等比缩小，存为 JPEG。
 * 失败（读不到、解不出、写不进）时 load 返回 null，save* 返回 false。
 */
object ImageLoader {
    private const val JPEG_QUALITY = 85

    /** 解码 path，降采样到不小于 px 的最小 2 的幂倍。 */
    fun load(path: String, px: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // Bounds of zero or less mean the file is missing or not an image, so the full decode is
        // skipped.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, px)
        }
        return BitmapFactory.decodeFile(path, opts)
    }

    /** 居中裁成正方形并缩放为 px×px，写入 dest（父目录不存在则创建）。 */
    fun saveSquareJpeg(ctx: Context, uri: Uri, dest: File, px: Int): Boolean {
        val src = decodeUri(ctx, uri, px) ?: return false
        // Centre crop, for example 300×200: side 200, left 50, top 0. The drawBitmap call then
        // scales that square to px×px, up as well as down.
        val side = minOf(src.width, src.height)
        val left = (src.width - side) / 2
        val top = (src.height - side) / 2
        val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, Rect(left, top, left + side, top + side), Rect(0, 0, px, px), null)
        return writeJpeg(out, dest)
    }

    /** 等比缩小到长边不超过 maxPx（不放大），写入 dest。 */
    fun saveScaledJpeg(ctx: Context, uri: Uri, dest: File, maxPx: Int): Boolean {
        val src = decodeUri(ctx, uri, maxPx) ?: return false
        // Example: 4000×3000 with maxPx 1280 is sampled by 2 to 2000×1500, so scale is 1280/2000 =
        // 0.64 and the output is 1280×960. Images already within maxPx are written unchanged.
        val scale = minOf(1f, maxPx.toFloat() / maxOf(src.width, src.height))
        val out = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                src,
                maxOf(1, (src.width * scale).toInt()),
                maxOf(1, (src.height * scale).toInt()),
                true,
            )
        } else src
        return writeJpeg(out, dest)
    }

    private fun decodeUri(ctx: Context, uri: Uri, px: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The stream is opened twice because the bounds pass consumes it. A null stream leaves the
        // bounds unset, so the check below returns null.
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            null
        } else {
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, px)
            }
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Doubles the sample while the shorter side would still be at least px after halving. For
     * 1000×800 and px 256: 800/2 = 400 passes, 800/4 = 200 fails, so the result is 2. An image
     * smaller than px keeps 1.
     */
    private fun sampleSize(w: Int, h: Int, px: Int): Int {
        var sample = 1
        while (minOf(w, h) / (sample * 2) >= px) sample *= 2
        return sample
    }

    /**
     * The result is compress's own success flag. A failure to create the parent or to open the
     * file is caught and gives false.
     */
    private fun writeJpeg(bmp: Bitmap, dest: File): Boolean = try {
        dest.parentFile?.mkdirs()
        dest.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
    } catch (e: Exception) {
        false
    }
}
