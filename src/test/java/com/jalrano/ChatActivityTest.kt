/*
 * Robolectric tests that drive ChatActivity end to end against local signaling and STUN servers
 * and a PeerPhone acting as the chat partner. Each test pairs the phone with the app and opens the
 * chat, then acts through real views and dialogs and checks bubble text, messages the phone
 * received and database rows. Polling through until is used throughout, because delivery, Room
 * queries and the phone's replies land on other threads. Setup starts the servers before the app
 * links to signaling, and teardown undoes the app's global wiring so later tests start clean.
 */
package com.jalrano

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalrano.ViewsTestSupport.all
import com.jalrano.ViewsTestSupport.idle
import com.jalrano.ViewsTestSupport.until
import com.jalrano.m0.R
import com.jalrano.m1.contract.M1Params
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.PunchOutcome
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.payload.OrderDecisionPayload
import com.jalrano.m2.payload.OrderRequestPayload
import com.jalrano.m2.payload.PaymentReceiptPayload
import com.jalrano.m2.payload.TextMessagePayload
import com.jalrano.m3.pay.P2PTransactionEngine
import com.jalrano.m3.pay.ui.PayeeReceiptBottomSheet
import com.jalrano.relay.AdaptiveChannel
import com.jalrano.stubs.PeerPhone
import com.jalrano.stubs.SignalingServer
import com.jalrano.stubs.StunServer
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Chat jobs, from the app's start, with the signaling / STUN stand-ins and the other phone. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    /**
     * Gives the phone its own storage folder and holds files the tests send, such as the photo.
     */
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var signaling: SignalingServer
    private lateinit var stun: StunServer
    private lateinit var phone: PeerPhone
    /**
     * Casting fails if the test runs under a plain Application, so every test here needs the app's
     * own application class.
     */
    private val app get() = RuntimeEnvironment.getApplication() as VaidApplication
    /**
     * Resolved once per test, on first use, so the app's identity is read after setup has linked
     * it to signaling.
     */
    private val appRef: PeerRef by lazy { runBlocking { app.selfRef() } }

    /**
     * Both servers must be up before the app's signaling link is awaited and before the phone is
     * built, since the phone is given their endpoint and STUN list.
     */
    @Before fun startStubs() {
        signaling = SignalingServer.start()
        stun = StunServer.start()
        // The app's start connects signaling in the background; its server starts only now, so wait for that link.
        runBlocking { app.startSignaling().getOrThrow() }
        phone = PeerPhone(
            tmp.newFolder("phone"),
            VaidApplication.DEFAULT_SIGNALING_ENDPOINT,
            VaidApplication.STUN_SERVERS.ifEmpty { M1Params.DEFAULT_STUN_SERVERS },
        )
    }

    @After fun stopStubs() {
        // The phone and app close while the servers still answer, so their shutdown does not hang
        // on dead links.
        runBlocking { phone.close(); app.stopAll() }
        ComposeUi.forgetM2Database() // the next test's app opens its own
        // the app's start hands the payment engine its stores; leave none behind for tests on a plain Application
        P2PTransactionEngine.transactionDao = null
        P2PTransactionEngine.platformRevenueDao = null
        P2PTransactionEngine.platformTaxLedger = null
        P2PTransactionEngine.appScope = null
        P2PTransactionEngine.receiptLinkProvider = null
        // Servers close last, after everything that talks to them has stopped.
        signaling.close()
        stun.close()
    }

    // ------------------------------------------------------------------ helpers

    /** Runs [block] on the other phone while this phone's main thread keeps going. */
    private fun <T> onPhone(block: suspend PeerPhone.() -> T): T {
        // The block runs on its own thread, and the test thread polls for its result instead of
        // blocking. A failure inside the block is kept by runCatching and rethrown here on the
        // test thread.
        var result: Result<T>? = null
        thread { result = runCatching { runBlocking { phone.block() } } }
        until("the other phone") { result != null }
        return result!!.getOrThrow()
    }

    /**
     * A null peer leaves the extra out entirely, which is how the first test checks that the
     * activity refuses to open.
     */
    private fun chatIntent(peer: String?) =
        Intent(app, ChatActivity::class.java).apply { peer?.let { putExtra(ChatActivity.EXTRA_PEER_REF, it) } }

    /** The other phone pairs with the app (which answers by itself); then the chat opens ([open]) on the direct route. */
    private fun openPairedChat(open: () -> Intent = { chatIntent(phone.ref.value) }): ActivityController<ChatActivity> {
        // Pairing is started by the phone with a 30 s limit, and the app answers without any test
        // action. Any outcome other than Success fails the test with the outcome in its message.
        val outcome = runBlocking { withTimeout(30_000) { phone.pair(appRef) } }
        assertTrue("punch: $outcome", outcome is PunchOutcome.Success)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, open()).setup()
        // Tests assert on the direct route, so they wait until the adaptive channel has settled on
        // it.
        until("direct route") { chat.get().routeMode == AdaptiveChannel.Mode.DIRECT }
        // history comes from Room's own threads and replaces the list: let it land before new bubbles
        val settled = System.currentTimeMillis() + 500
        // A fixed 500 ms wall-clock wait, since there is no signal that history loading has
        // finished.
        until("history load") { System.currentTimeMillis() > settled }
        return chat
    }

    /** Every bubble's visible text, each row bound through the chat's own adapter. */
    private fun ChatActivity.rows(): List<View> {
        // Binds every adapter position into a fresh holder, so items the RecyclerView has not laid
        // out are still read.
        val rv = findViewById<RecyclerView>(R.id.messagesRecyclerView)
        val a = rv.adapter!!
        return (0 until a.itemCount).map { i ->
            a.createViewHolder(rv, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView
        }
    }

    /**
     * Hidden views and the two avatars give empty text, so avatar initials never appear in a
     * bubble string. TextView is checked before ViewGroup. Child texts are joined with " | ",
     * which is where expected strings such as "¥12.50" after a separator come from.
     */
    private fun View.text(): String = when {
        visibility != View.VISIBLE || id == R.id.peerAvatar || id == R.id.selfAvatar -> ""
        this is TextView -> text.toString()
        this is ViewGroup -> (0 until childCount).map { getChildAt(it).text() }.filter { it.isNotEmpty() }.joinToString(" | ")
        else -> ""
    }

    private fun ChatActivity.bubbles() = rows().map { it.text() }

    private fun ChatActivity.title() = findViewById<TextView>(R.id.peerNameText).text.toString()

    // ------------------------------------------------------------------ open

    @Test fun chatNeedsPeerRefAndShowsPeerNameWithRoute() {
        // Without a peer ref the activity finishes during setup.
        val bare = Robolectric.buildActivity(ChatActivity::class.java, chatIntent(null)).setup()
        assertTrue(bare.get().isFinishing)

        val chat = openPairedChat()
        // The title joins the peer's sent nickname and the route label with " · ".
        onPhone { sendProfile("阿明").getOrThrow() }
        until("title") { chat.get().title() == "阿明 · 局域网" }
    }

    // ------------------------------------------------------------------ texts

    @Test fun textGoesPendingThenDeliveredAndBlockedWordIsRefused() {
        val chat = openPairedChat()
        val a = chat.get()
        a.findViewById<EditText>(R.id.messageInput).setText("明天见")
        // The bubble appears before delivery, then gains "✓" only once the phone has the text.
        a.findViewById<View>(R.id.sendButton).performClick()
        until("pending bubble") { a.bubbles().any { it.contains("明天见") } }
        until("text at the other phone") {
            phone.received.any { (it.payload as? TextMessagePayload)?.text == "明天见" }
        }
        until("delivered tick") { a.bubbles().any { it.contains("明天见") && it.contains("✓") } }

        a.findViewById<EditText>(R.id.messageInput).setText("来跑分吗")
        // The blocked word is refused locally. The check that the phone never got it follows the
        // refusal line, so the send has already been decided.
        a.findViewById<View>(R.id.sendButton).performClick()
        until("refusal line") { a.bubbles().any { it.contains("消息未发送") && it.contains("涉诈关键词") } }
        assertTrue(phone.received.none { (it.payload as? TextMessagePayload)?.text == "来跑分吗" })
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start command's graphics: the image bubble decodes a real file
    @Test fun messagesFromTheOtherPhoneShowOnceAndComeBackAfterReopening() {
        val chat = openPairedChat()
        val a = chat.get()
        val photo = tmp.newFile("photo.png")
        // A 64×48 PNG. The width check later shows the image bubble decoded it without shrinking
        // it.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        onPhone {
            // The same message id is sent twice, and the test expects a single "在吗" bubble.
            sendText("在吗", "m1", untilAcked = true).getOrThrow()
            sendText("在吗", "m1", untilAcked = true).getOrThrow()
            sendImage(photo).getOrThrow()
            // The expected "+¥64.35" matches 6500 less 65 in minor units.
            sendReceipt("order-1", 6500, 65, PaymentReceiptPayload.KIND_SHOP_ORDER).getOrThrow()
        }
        // The fee line is the last thing to arrive, so all four messages are shown once it is
        // present.
        until("fee line") { a.bubbles().any { it.contains("平台软件服务费") } }
        val shown = a.bubbles()
        val image = a.rows().firstNotNullOf { it.findViewById<ImageView>(R.id.chatImageView) }
        assertEquals(64, (image.drawable as BitmapDrawable).bitmap.width)
        assertEquals(1, shown.count { it.contains("在吗") })
        assertTrue(shown.any { it.contains("P2P直连") })
        assertTrue(shown.any { it.contains("+¥64.35") })

        // history after reopening, the receipt keeps its order id (its tap opens the payee sheet)
        chat.pause().stop().destroy()
        val again = Robolectric.buildActivity(ChatActivity::class.java, chatIntent(phone.ref.value)).setup().get()
        until("history") { again.bubbles() == shown }
        again.rows().first { it.text().contains("+¥64.35") }.findViewById<View>(R.id.receiptBubble).performClick()
        until("payee receipt") {
            (again.supportFragmentManager.findFragmentByTag("payee_receipt") as? PayeeReceiptBottomSheet)
                ?.view?.findViewById<TextView>(R.id.payeeNetAmountText)?.text?.toString() == "+¥64.35"
        }

        // the fee line opens the bill prompt; "我已完成缴费" marks the bill paid
        val bills = M2Database.get(app).serviceFeeBillDao()
        // A bill for order-1 must exist unpaid before the fee line is tapped.
        assertTrue(runBlocking { bills.unpaid() }.any { it.orderId == "order-1" })
        again.rows().first { it.text().contains("平台软件服务费") }.performClick()
        until("bill prompt") { latestDialog()?.text()?.contains("缴纳平台技术服务费") == true }
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        until("bills paid") { runBlocking { bills.unpaid() }.isEmpty() }
    }

    // ------------------------------------------------------------------ transfer

    @Test fun transferWaitsForTheInviteThenPaysAndTheOtherPhoneGetsItsReceipt() {
        val a = openPairedChat().get()
        a.findViewById<View>(R.id.plusButton).performClick()
        // idle lets the panel dialog show before it is looked up.
        idle()
        latestDialog()!!.findViewById<View>(R.id.panelTransfer).performClick()
        until("invite prompt") { latestDialog()?.text()?.contains("内测邀请码") == true }
        // The invite code is asked for before the transfer dialog opens, and the transfer
        // continues only once it is accepted.
        latestDialog()!!.edits()[0].setText("VAID-SEED01")
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        until("transfer dialog") { latestDialog()?.text()?.contains("非商业往来无凭证") == true }
        // "12.5" shows as ¥12.50 and reaches the phone as 1250 minor units.
        latestDialog()!!.edits()[0].setText("12.5")
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A second confirmation is needed before the transfer is sent.
        until("warning") { latestDialog()?.text()?.contains("确认非商业往来") == true }
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        until("transfer bubble") { a.bubbles().any { it.contains("💸 转账给对方 | ¥12.50") } }
        until("receipt at the other phone") {
            phone.received.any { (it.payload as? PaymentReceiptPayload)?.let { r -> r.kind == "TRANSFER" && r.amountMinorUnits == 1250L } == true }
        }
    }

    // ------------------------------------------------------------------ orders

    @Test fun ordersWriteAttestationsNamingTheSellerAndPaymentEndsInAReceipt() {
        // the app buys from a shop post: "去下单" opens the chat, the invite comes before the order dialog
        val a = openPairedChat {
            // The open lambda runs after pairing. It taps the first shop post's order button and
            // hands the intent that button started to the chat.
            val moments = Robolectric.buildActivity(MomentsActivity::class.java).setup().get()
            ViewsTestSupport.rows(moments.findViewById(R.id.momentsRecyclerView))
                .firstNotNullOf { it.findViewById<View>(R.id.orderFromShopButton) }.performClick()
            shadowOf(moments).nextStartedActivity
        }.get()
        // Taken before the order flow so the same store can be polled for both the buyer and the
        // seller attestation.
        val attestations = app.attestations()
        until("invite prompt") { latestDialog()?.text()?.contains("内测邀请码") == true }
        latestDialog()!!.edits()[0].setText("VAID-SEED01")
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // order request -> the other phone accepts -> payment sheet
        until("order dialog") { latestDialog()?.text()?.contains("发起订单") == true }
        // The first field is the amount and the second the note. "65.00" reaches the phone as 6500
        // minor units.
        latestDialog()!!.edits().let { it[0].setText("65.00"); it[1].setText("修手机屏幕") }
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("order at the other phone") { phone.received.any { it.payload is OrderRequestPayload } }
        val bought = phone.received.firstNotNullOf { it.payload as? OrderRequestPayload }
        assertEquals(6500L, bought.amountMinorUnits)
        // Only after the phone accepts does the payment sheet open and the buyer's attestation
        // name the phone as seller.
        onPhone { decide(bought.orderId, true).getOrThrow() }
        until("payment sheet") { a.supportFragmentManager.findFragmentByTag("payment_sheet") != null }
        until("buyer attestation") { runBlocking { attestations.getByOrderId(bought.orderId) } != null }
        runBlocking { attestations.getByOrderId(bought.orderId)!! }.let {
            assertEquals(phone.ref.value, it.sellerRef)
            assertEquals(appRef.value, it.buyerRef)
        }
        val sheet = a.supportFragmentManager.findFragmentByTag("payment_sheet")!!.requireView()
        // Confirming on the sheet ends in the success panel, the app's own paid receipt bubble and
        // a receipt at the phone.
        sheet.findViewById<View>(R.id.confirmButton).performClick()
        until("success panel") { sheet.findViewById<View>(R.id.successPanel).visibility == View.VISIBLE }
        until("own receipt") { a.bubbles().any { it.contains("¥65.00 | 🛡 | [已支付]") } }
        until("receipt at the other phone") {
            phone.received.any { (it.payload as? PaymentReceiptPayload)?.orderId == bought.orderId }
        }
        // Tapping the paid receipt opens the pickup-code dialog.
        a.rows().first { it.text().contains("¥65.00 | 🛡 | [已支付]") }.findViewById<View>(R.id.receiptBubble).performClick()
        until("pickup code") { latestDialog()?.text()?.contains("到店自取 · 核销码") == true }

        // the app sells: the other phone's order -> accept on the card
        val sold = onPhone { sendOrder(3000, null) }
        until("order card") { a.bubbles().any { it.contains("📋 订单请求 | ¥30.00") } }
        // Accepting on the card makes the app the seller in the new attestation.
        a.rows().first { it.text().contains("📋 订单请求") }.findViewById<View>(R.id.orderAcceptButton).performClick()
        until("accept at the other phone") {
            phone.received.any { (it.payload as? OrderDecisionPayload)?.let { d -> d.orderId == sold && d.accepted } == true }
        }
        until("seller attestation") { runBlocking { attestations.getByOrderId(sold) } != null }
        assertEquals(appRef.value, runBlocking { attestations.getByOrderId(sold)!! }.sellerRef)

        // a note with a line break comes back whole when the chat is reopened
        onPhone { sendOrder(1200, "尺寸大\n明天取") }
        // The note's line break is kept in the bubble text, since TextView text is read as it
        // stands.
        until("noted card") { a.bubbles().any { it.contains("尺寸大\n明天取") } }
        // The first activity is left open. The new one must restore the ¥12.00 card, note
        // included, from history.
        val again = Robolectric.buildActivity(ChatActivity::class.java, chatIntent(phone.ref.value)).setup().get()
        until("restored note") { again.bubbles().any { it.contains("¥12.00 | 尺寸大\n明天取") } }
    }

    // ------------------------------------------------------------------ credit

    @Test fun creditUnder80ShowsTheBanner() {
        // No pairing here: the chat is opened directly, and the test waits for the peer's user row
        // to exist.
        val a = Robolectric.buildActivity(ChatActivity::class.java, chatIntent(phone.ref.value)).setup().get()
        val banner = a.findViewById<TextView>(R.id.creditBanner)
        until("score row") { runBlocking { app.users().get(phone.ref.value) } != null }
        // A new peer starts with the banner hidden.
        assertEquals(View.GONE, banner.visibility)
        a.findViewById<View>(R.id.peerNameText).performLongClick()
        idle()
        // Choosing the first item of the title's long-press list brings the score shown in the
        // banner to 70/100.
        shadowOf((latestDialog() as AlertDialog).listView).performItemClick(0)
        until("banner") { banner.visibility == View.VISIBLE && banner.text.contains("70/100") }
    }

    /**
     * Only a showing dialog counts, so a dismissed one reads as null and until keeps polling.
     */
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun Dialog.text(): String = window!!.decorView.text()

    /**
     * Indexes used on this list follow the order in which all returns the dialog's fields.
     */
    private fun Dialog.edits(): List<EditText> = all(window!!.decorView)
}
