package com.jalrano

import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Helpers for the tests that drive the app's screens (views, chat, home and the Compose pages). */
internal object ViewsTestSupport {

    val app: VaidApplication get() = RuntimeEnvironment.getApplication() as VaidApplication

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper until [cond] holds. The screens' coroutines hop between Room, the network
     * and Main; the looper's clock is moved on with real time so delays and timeouts on Main run.
     */
    fun until(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for: $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** [root] and every view below it, depth first. */
    fun tree(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { tree(root.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> all(root: View): List<T> = tree(root).filterIsInstance<T>()

    fun button(root: View, text: String): Button =
        all<Button>(root).first { it.text.toString() == text }

    /** Lays the list out at a fixed size so its rows are bound, and returns them. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY),
        )
        rv.layout(0, 0, 1080, 20_000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun text(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()

    /** Fills the latest dialog's text fields in order and presses its positive button. */
    fun answerDialog(vararg fields: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val inputs = all<EditText>(dialog.window!!.decorView)
        fields.forEachIndexed { i, s -> inputs[i].setText(s) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * The text of a QR code the app drew. PURE_BARCODE reads the drawn code as it is; the finder
     * search misses about one in 150 random refs at the app's one-module margin.
     */
    fun qrText(bmp: Bitmap): String {
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
        return QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }
}
