/*
 * Shared helpers that let Robolectric tests read and drive Compose screens through their semantics
 * tree, and AlertDialogs through ShadowDialog. Lookups flatten the activity's unmerged semantics
 * nodes after idling the main looper. click, type and field act on those nodes, while dialog,
 * message, button and item act on the latest dialog. stopApp and forgetM2Database reset
 * process-wide state between tests.
 */
package com.jalrano

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.ByteArrayOutputStream
import com.jalrano.ViewsTestSupport.idle
import com.jalrano.m2.db.M2Database
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The compose area's test helpers: Compose semantics and dialogs. */
internal object ComposeUi {
    /** Stops the test's app (its file receiver and signaling) and forgets M2Database. */
    fun stopApp() {
        (RuntimeEnvironment.getApplication() as? VaidApplication)?.let { runBlocking { it.stopAll() } }
        // Runs even when the application is not a VaidApplication, so the database is always
        // dropped.
        forgetM2Database()
    }

    /** Drops M2Database's process-wide instance, which would outlive Robolectric's per-test app. */
    fun forgetM2Database() {
        // Reads M2Database's private static field named instance by reflection. The open instance
        // is closed before the field is cleared, so the next get opens a new one.
        val f = M2Database::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (f.get(null) as M2Database?)?.close()
        f.set(null, null)
    }

    /**
     * Depth-first search of the view tree for the Compose view that exposes the test root; returns
     * the first one found, or null when there is none.
     */
    private fun root(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Idles first so pending recomposition has settled, then lists every node of the unmerged tree
     * in pre-order, parents before children. Throws when the activity has no Compose content.
     */
    fun nodes(a: Activity): List<SemanticsNode> {
        idle()
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root(a.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    /**
     * Collects all the texts a node can be found by: its Text entries, its content descriptions
     * and its editable text.
     */
    private fun labels(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(a: Activity): List<String> = nodes(a).flatMap(::labels)

    /** The nearest clickable node around a text equal to (else starting with) [text]. */
    private fun clickable(a: Activity, text: String): SemanticsNode {
        val all = nodes(a)
        // An exact label match anywhere in the tree wins over a prefix match. With neither, the
        // error lists every text on screen.
        var n: SemanticsNode? = all.firstOrNull { node -> text in labels(node) }
            ?: all.firstOrNull { node -> labels(node).any { it.startsWith(text) } }
            ?: error("no node '$text' in ${texts(a)}")
        // Climbs to the nearest ancestor with an OnClick action, since a label often sits inside
        // its clickable container.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return checkNotNull(n) { "'$text' is not clickable" }
    }

    fun click(a: Activity, text: String) {
        clickable(a, text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * A node counts as enabled when it has no Disabled property.
     */
    fun enabled(a: Activity, text: String): Boolean =
        clickable(a, text).config.getOrNull(SemanticsProperties.Disabled) == null

    /** Types into the [index]th text field of the screen (the app's own onValueChange runs). */
    fun type(a: Activity, index: Int, value: String) {
        // Collects the editable fields in tree order; index 0 is the first one, and an index past
        // the end throws.
        val fields = nodes(a).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        // Calls the field's SetText action, so the screen's own state update runs as if the user
        // had typed.
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    fun field(a: Activity, index: Int): String =
        nodes(a).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()

    /**
     * Throws when there is no latest dialog or when it is not an AlertDialog.
     */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Yields the text "null" when the dialog has no message view, because toString is called on a
     * null value.
     */
    fun message(d: Dialog = dialog()): String = d.findViewById<TextView>(android.R.id.message)?.text.toString()

    fun button(which: Int, d: AlertDialog = dialog()) { d.getButton(which).performClick(); idle() }

    /** Picks the list entry starting with [text] in the latest list dialog. */
    fun item(text: String, d: AlertDialog = dialog()) {
        val list = d.listView
        // Finds the first adapter entry whose string starts with [text]; throws
        // NoSuchElementException when none does.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(text) }
        // The row view is built afresh through the adapter, so the click carries a real view,
        // position and id.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        idle()
    }

    /** A picture offered by a content provider, as a picker returns it. */
    fun picture(name: String): Uri {
        // Builds a 40×30 red PNG in memory and registers it with the shadow content resolver, so
        // reading this content URI yields the picture.
        val uri = Uri.parse("content://pictures/$name")
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, png.inputStream())
        return uri
    }

    fun pick(a: Activity, result: Intent) {
        // Answers the activity's latest for-result request with RESULT_OK and [result], then idles
        // so the screen handles it.
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, result)
        idle()
    }
}
