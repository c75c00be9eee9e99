package com.jalrano

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.jalrano.ViewsTestSupport.all
import com.jalrano.ViewsTestSupport.app
import com.jalrano.ViewsTestSupport.button
import com.jalrano.ViewsTestSupport.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pairing screen (N13). */
@RunWith(RobolectricTestRunner::class)
class ViewsPairingTest {

    private val self: String by lazy { runBlocking { app.selfRef().value } }

    @Before
    fun policyAccepted() {
        app.getSharedPreferences("vaid_onboarding", Context.MODE_PRIVATE).edit().putBoolean("accepted_v3", true).commit()
    }

    private fun log(a: Activity): String =
        all<TextView>(all<ScrollView>(a.window.decorView).single()).single().text.toString()

    @Test
    fun showsOwnRefEntersChatWithoutPunchingAndRefusesAnInvalidRef() {
        val pairing = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        val root = pairing.window.decorView
        until("own ref") { all<TextView>(root).any { it.text.toString() == "本机 PeerRef：\n$self" } }
        val input = all<EditText>(root).single()

        // Typed refs reach the chat trimmed and lowercased, the form the session is keyed by.
        val peer = "1111111111111111aaaaaaaaaaaaaaaa"
        input.setText("  ${peer.uppercase()} ")
        button(root, "进入聊天（跳过打洞）").performClick()
        val chat = shadowOf(pairing).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(peer, chat.getStringExtra("peer_ref"))

        input.setText("not-a-ref")
        button(root, "连接并打洞").performClick()
        until("refused") { log(pairing).contains("PeerRef 格式非法") }
        assertNull(shadowOf(pairing).nextStartedActivity)
        assertTrue(button(root, "连接并打洞").isEnabled)
    }
}
