/*
 * Exercises HomeActivity in Robolectric: the first-run policy and invite dialogs, the chat session
 * list built from stored messages, the search bar and tabs, and the plus menu's scan, own-QR and
 * pairing-code entries. Each test clears M2Database's singleton first. Tests that don't check the
 * first-run dialogs mark onboarding as done, so home opens straight to the list. Plus-menu entries
 * are chosen by position through plusMenu.
 */
package com.jalrano

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.journeyapps.barcodescanner.CaptureActivity
import com.jalrano.ViewsTestSupport.all
import com.jalrano.ViewsTestSupport.idle
import com.jalrano.ViewsTestSupport.qrText
import com.jalrano.ViewsTestSupport.until
import com.jalrano.m0.R
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.db.MessageEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The start: first-run gate over the launcher, the chat list and the [+] menu. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val app get() = RuntimeEnvironment.getApplication() as VaidApplication

    /** Each test's application gets its own message store (the DAO singleton outlives one test). */
    @Before
    fun freshStore() {
        // Only clears the field, so that M2Database.get opens a new database for this test's
        // application.
        M2Database::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Sets accepted_v3 in the onboarding preferences; the tests that call this expect no policy
     * dialog on start. commit writes synchronously, so the flag is in place before home is built.
     */
    private fun onboarded() = app.getSharedPreferences("vaid_onboarding", Context.MODE_PRIVATE)
        .edit().putBoolean("accepted_v3", true).commit()

    /**
     * setup drives the activity to its resumed, visible state before returning it.
     */
    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Returns null when the dialog has no title view.
     */
    private fun titleOf(d: Dialog) = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    /**
     * Entries are chosen by position: 0 opens the scanner, 1 the own QR card and 2 the
     * pairing-code prompt, as the tests below use them.
     */
    private fun plusMenu(activity: HomeActivity, item: Int) {
        activity.findViewById<View>(R.id.homePlusButton).performClick()
        idle()
        // performItemClick with a null view still runs the dialog's item listener for that
        // position.
        latestDialog().listView.performItemClick(null, item, item.toLong())
        idle()
    }

    private fun positive(d: AlertDialog, text: String) {
        // Fills the dialog's first EditText before pressing the positive button.
        all<EditText>(d.window!!.decorView).first().setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun firstRunPolicyThenInviteUnlocksOnlyWithGoodCode() {
        home()
        val policy = latestDialog()
        assertTrue(policy.isShowing)
        assertEquals("隐私政策与用户协议", titleOf(policy))
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        val invite = latestDialog()
        assertEquals("内测邀请码", titleOf(invite))
        // A code that is not accepted leaves the dialog open and trade locked.
        positive(invite, "VAID-SEED00")
        assertTrue(invite.isShowing)
        assertFalse(runBlocking { app.isTradeUnlocked() })

        // The surrounding spaces and lower case are accepted, so the code is trimmed and compared
        // without regard to case.
        positive(invite, " vaid-seed07 ")
        until("unlock") { !invite.isShowing }
        assertTrue(runBlocking { app.isTradeUnlocked() })
        // The gate is passed once: a second start shows no dialog.
        ShadowDialog.reset()
        home()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun disagreeFinishes() {
        val activity = home()
        // Declining the policy is expected to finish the activity.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chatListGroupsByPeerNewestFirstAndOpensChat() {
        onboarded()
        val a = "a".repeat(32)
        val b = "b".repeat(32)
        val dao = M2Database.get(app).messageDao()
        runBlocking {
            // Peer a has an older and a newer message and b has one in between. The list must
            // therefore group by peer and order by each peer's newest time: a at 3,000 comes
            // before b at 2,000.
            dao.insert(MessageEntity(0, a, "incoming", "a-old", 1_000))
            dao.insert(MessageEntity(0, b, "outgoing", "b-only", 2_000))
            dao.insert(MessageEntity(0, a, "incoming", "a-new", 3_000))
        }
        val activity = home()
        val list = activity.findViewById<RecyclerView>(R.id.sessionRecycler)
        // The list loads asynchronously, so the test waits for its two sessions.
        until("sessions") { list.adapter!!.itemCount == 2 }
        // Measured and laid out by hand so that view holders exist for the positions being read.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
        assertEquals("a-new", text(0, R.id.sessionPreviewText))
        assertEquals("b-only", text(1, R.id.sessionPreviewText))
        // The title carries the session count in full-width parentheses; with no sessions it is
        // the bare name.
        assertEquals("vaid（2）", activity.findViewById<TextView>(R.id.homeTitleText).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.homeEmptyText).visibility)

        // Row 1 is b's session, so the chat opens with b's ref.
        row(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component!!.className)
        assertEquals(b, next.getStringExtra(ChatActivity.EXTRA_PEER_REF))
    }

    @Test
    fun emptyChatListShowsEmptyText() {
        onboarded()
        val activity = home()
        until("empty text") { activity.findViewById<View>(R.id.homeEmptyText).visibility == View.VISIBLE }
        assertEquals("vaid", activity.findViewById<TextView>(R.id.homeTitleText).text.toString())
    }

    @Test
    fun searchBarAndTabsNavigate() {
        onboarded()
        val activity = home()
        fun open(id: Int): String? {
            activity.findViewById<View>(id).performClick()
            return shadowOf(activity).nextStartedActivity?.component?.className
        }
        assertEquals(ShopSearchActivity::class.java.name, open(R.id.homeSearchBar))
        assertEquals(MomentsActivity::class.java.name, open(R.id.tabDiscover))
        assertEquals(ProfileActivity::class.java.name, open(R.id.tabMe))
        // The contacts tab starts nothing and only shows a toast.
        assertNull(open(R.id.tabContacts))
        assertEquals("通讯录 · 内测版暂未开放", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scannedLinksRouteToPairingOrShopAndOtherTextIsRefused() {
        onboarded()
        val activity = home()
        val shadow = shadowOf(activity)
        val ref = "0123456789abcdef0123456789abcdef"
        // One scan round: opens the scanner from the plus menu, answers it with [contents] and
        // returns whatever the result launched, or null.
        fun scan(contents: String): Intent? {
            plusMenu(activity, 0)
            // The camera is the host: the scan result comes back to the ScanContract launcher.
            val request = shadow.nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, request.intent.component!!.className)
            // The scanner launch is also in the started list; clearing it makes the next read
            // return only what the result caused.
            shadow.clearNextStartedActivities()
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
            idle()
            return shadow.nextStartedActivity
        }
        val pairing = scan("vaid://peer/$ref")!!
        assertEquals(PairingActivity::class.java.name, pairing.component!!.className)
        assertEquals(ref, pairing.getStringExtra(PairingActivity.EXTRA_PEER_REF))
        // The shop ref is given in upper case and is expected in lower case in the extra.
        val shop = scan("vaid://shop/${ref.uppercase()}")!!
        assertEquals(ShopHomeActivity::class.java.name, shop.component!!.className)
        assertEquals(ref, shop.getStringExtra(ShopHomeActivity.EXTRA_SHOP_REF))
        // A link outside the vaid scheme starts nothing and shows a toast saying the code is not
        // recognised.
        assertNull(scan("https://example.invalid/$ref"))
        assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun myQrDialogShowsPeerLinkOfSelf() {
        onboarded()
        val activity = home()
        plusMenu(activity, 1)
        until("QR dialog") { titleOf(latestDialog()) == "我的名片码" }
        // The QR bitmap is the first ImageView in the dialog that holds a BitmapDrawable; decoding
        // it must give the peer link of the own ref.
        val bmp = (all<ImageView>(latestDialog().window!!.decorView).first { it.drawable is BitmapDrawable }.drawable as BitmapDrawable).bitmap
        assertEquals("vaid://peer/" + runBlocking { app.selfRef() }.value, qrText(bmp))
    }

    @Test
    fun pairingCodeMustBe32Hex() {
        onboarded()
        val activity = home()
        plusMenu(activity, 2)
        // Input that is not 32 hex characters is refused with a toast and no launch.
        positive(latestDialog(), "VAID-12345")
        assertEquals("配对码应为 32 位十六进制", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        plusMenu(activity, 2)
        // Spaces are trimmed and the hex is lower-cased before PairingActivity gets the ref.
        positive(latestDialog(), " 0123456789ABCDEF0123456789ABCDEF ")
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PairingActivity::class.java.name, next.component!!.className)
        assertEquals("0123456789abcdef0123456789abcdef", next.getStringExtra(PairingActivity.EXTRA_PEER_REF))
    }
}
