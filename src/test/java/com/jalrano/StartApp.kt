package com.jalrano

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalrano.stubs.SignalingServer
import com.jalrano.stubs.StunServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * The README start command (not a test; surefire runs it only when named):
 *
 *     mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Robolectric is the host: it builds the application from the manifest (VaidApplication.onCreate),
 * then the launcher activity named there. The signaling and STUN stand-ins (stubs/SignalingServer,
 * stubs/StunServer) are started first; the key-store stand-in (stubs/AndroidKeyStoreProvider),
 * the hosts file and the trust store come from the surefire argLine. It prints the launcher
 * screen's visible texts (dialogs on top included), the signaling log lines, and writes
 * target/start-home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // The application is built lazily, on first use below, so the stand-ins are up before its
        // onCreate connects.
        val servers = listOf(StunServer.start(), SignalingServer.start())
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()

        // The application pre-connects signaling in the background; wait for its verdict.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && ShadowLog.getLogs().none { "信令已连接" in it.msg }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val windows = listOfNotNull(activity.window.decorView, dialog?.window?.decorView)
        println("== ${launcher.simpleName}: visible texts")
        windows.forEach { root -> texts(root).forEach { println("  $it") } }
        println("== log")
        ShadowLog.getLogs().forEach { println("  ${it.tag}: ${it.msg}") }

        val root = activity.window.decorView
        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(png)
        root.draw(canvas)
        dialog?.window?.decorView?.let { d ->
            canvas.drawColor(Color.argb(0x99, 0, 0, 0))
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        val out = File("target/start-home.png")
        out.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== wrote ${out.absolutePath} (${png.width}x${png.height})")
        servers.forEach { it.close() }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
