/*
 * Drives the Me page in Robolectric through the Compose helpers in ComposeUi, checking the header,
 * the overdue-bill suspension and payment, the ID and shop QR dialogs, seller mode as a peer's
 * shop query sees it, the open-a-shop gate, pickup-code verification, and settings and tab
 * navigation. Each test starts from a forgotten M2Database and ends by stopping the app. Every
 * test reaches the page through me(), which waits until the header shows the shortened own ref.
 */
package com.jalrano

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.zxing.client.android.Intents
import com.jalrano.ComposeUi.button
import com.jalrano.ComposeUi.click
import com.jalrano.ComposeUi.dialog
import com.jalrano.ComposeUi.item
import com.jalrano.ComposeUi.message
import com.jalrano.ComposeUi.picture
import com.jalrano.ComposeUi.texts
import com.jalrano.ViewsTestSupport.idle
import com.jalrano.ViewsTestSupport.qrText
import com.jalrano.ViewsTestSupport.toast
import com.jalrano.ViewsTestSupport.until
import com.jalrano.account.AccountStatus
import com.jalrano.account.LoginActivity
import com.jalrano.account.UserAccount
import com.jalrano.billing.BillOverdueInterceptor
import com.jalrano.billing.ServiceFeeBillingEngine
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.punch.DirectChannel
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.payload.P2pMessage
import com.jalrano.m2.payload.P2pMessageCodec
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.ProductQueryPayload
import com.jalrano.m2.payload.ProductReplyPayload
import com.jalrano.m3.pay.P2PTransactionEngine
import com.jalrano.m3.pay.db.ShopItemEntity
import com.jalrano.m3.pay.db.TransactionEntity
import com.jalrano.m3.shop.VaidLink
import com.jalrano.stubs.EcnyWalletApp
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Me page (ProfileActivity + MeScreen), what it opens, and my profile. */
@RunWith(RobolectricTestRunner::class)
class ComposeMePageTest {
    /**
     * Runs before each test so that M2Database.get builds a new database for this test's
     * application instead of reusing one opened for an earlier test.
     */
    @Before fun freshDatabase() = ComposeUi.forgetM2Database()

    /**
     * Stops the app's background parts and drops the database again, so the next test starts
     * without them.
     */
    @After fun stopApp() = ComposeUi.stopApp()

    private val app get() = RuntimeEnvironment.getApplication() as VaidApplication
    private val db get() = M2Database.get(app)
    /**
     * Resolved once per test instance, on first use. selfRef is suspending, hence runBlocking, and
     * its value is the own ref string that the header, dialogs and shop link are compared with.
     */
    private val self by lazy { runBlocking { app.selfRef().value } }

    private fun me(): ProfileActivity {
        val a = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // Waits for the header line made of the first 12 characters of the own ref and an
        // ellipsis, which shows the page has loaded its identity.
        until("me page") { "vaid号: ${self.take(12)}…" in texts(a) }
        return a
    }

    /**
     * Inserts a local account, verified by default; as the open-shop test shows, calling it moves
     * a test from the guest path to the signed-in one.
     */
    private fun account(status: AccountStatus = AccountStatus.VERIFIED) = runBlocking {
        db.userAccountDao().insert(UserAccount(phoneNumberEncrypted = "x", vaidId = "vaid-abcdef", status = status))
    }

    /**
     * Pops the next intent from the shadow's started list, so each call consumes one launch and a
     * later call sees the following one.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity

    /** Opens 小店与卡包 and picks the entry starting with [entry]. */
    private fun shopMenu(a: Activity, entry: String) { click(a, "小店与卡包"); item(entry) }

    /** Plays the scanner: the menu starts it, the camera reads [text]. */
    private fun scan(a: ProfileActivity, text: String) {
        // The camera entry of the shop menu launches the scanner for a result.
        shopMenu(a, "📷")
        // The pending request is answered as the scanner would answer it: RESULT_OK with the read
        // text in Intents.Scan.RESULT. idle then lets the page route the text.
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        idle()
    }

    /**
     * Polls until the latest dialog is a different object from [after] and is showing. The
     * previous dialog stays the latest one until the page opens the next, which can happen after
     * the click returns.
     */
    private fun nextDialog(after: android.app.Dialog?, what: String) =
        until(what) { ShadowDialog.getLatestDialog().let { it !== after && it.isShowing } }

    @Test
    fun headerShowsCreditShortIdUnlockBadgeAndOwnName() {
        // Nickname and avatar are set before the page is built, so the header is expected to show
        // them on first load; setAvatar reports true for the picture helper's PNG.
        app.selfProfile().setNickname("阿石")
        assertTrue(app.selfProfile().setAvatar(picture("me.png")))
        val a = me()
        // A fresh profile is expected to show credit score 100 and the locked badge.
        assertTrue(texts(a).containsAll(listOf("信用分 100", "待解锁", "阿石")))
        until("own avatar") { "我的头像" in texts(a) }
        // Unlocking happens outside the page; the refresh click is what the test relies on to make
        // the badge disappear and the toast appear.
        runBlocking { app.unlockTrade("VAID-SEED01") }
        click(a, "刷新")
        until("unlocked") { "待解锁" !in texts(a) }
        assertEquals("已刷新", toast())
    }

    @Test
    fun billOverduePastSevenDaysSuspendsAndPayingMarksPaidAndLiftsIt() {
        // A verified account is needed so the overdue check has an account status to switch to
        // SUSPENDED.
        account()
        // One day in milliseconds: 24 × 3,600,000 = 86,400,000.
        val day = 24 * 3600_000L
        runBlocking {
            app.unlockTrade("VAID-SEED01")
            app.users().setSellerActive(self, true)
            // The bill is dated 15 days back. The dialog later expects a total of ¥1.23, which is
            // 123 fen from an order of 12,300 fen with a rate argument of 100, matching 100 parts
            // in 10,000.
            ServiceFeeBillingEngine.onOrderCompleted(db.serviceFeeBillDao(), "order-late", 12_300, 100, System.currentTimeMillis() - 15 * day)
        }
        // Opening the page runs the overdue check. The test expects the suspension prompt, account
        // status SUSPENDED and seller mode switched off.
        val a = me()
        until("suspension") { toast() == BillOverdueInterceptor.SUSPENDED_PROMPT }
        assertEquals(AccountStatus.SUSPENDED, runBlocking { db.userAccountDao().get() }!!.status)
        assertFalse(runBlocking { app.users().get(self) }!!.isSellerActive)

        EcnyWalletApp.install(app)
        var last = ShadowDialog.getLatestDialog()
        shopMenu(a, "🧾")
        nextDialog(last, "bills")
        assertTrue(message(), message().contains("合计 ¥1.23"))
        button(BUTTON_POSITIVE)
        // Opens the wallet with the intent the page started. The answer carries the payee wallet
        // and whether it paid; here it has not paid, so one bill stays unpaid.
        val answer = EcnyWalletApp.open(app, started(a))
        assertEquals("0012345678900000" to false, answer.payeeWallet to answer.paid)
        assertEquals(1, runBlocking { db.serviceFeeBillDao().unpaid() }.size)

        // Remembered so that nextDialog waits for a new bills dialog rather than matching the one
        // just used.
        last = ShadowDialog.getLatestDialog()
        shopMenu(a, "🧾")
        nextDialog(last, "bills again")
        // The neutral button is expected to settle the bill. The check polls until no unpaid bill
        // is left and the account is back to VERIFIED.
        button(BUTTON_NEUTRAL)
        until("paid") { runBlocking { db.serviceFeeBillDao().unpaid().isEmpty() && db.userAccountDao().get()!!.status == AccountStatus.VERIFIED } }
    }

    @Test
    fun idDialogCopiesTheRefAndTheShopQrScansBackToTheOwnShop() {
        val a = me()
        // Clicks by prefix, since the header text continues with the shortened ref.
        click(a, "vaid号: ")
        assertTrue(message().startsWith(self))
        button(BUTTON_POSITIVE)
        // The ID dialog's positive button is expected to put the full own ref on the clipboard.
        assertEquals(self, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        val last = ShadowDialog.getLatestDialog()
        click(a, "店铺二维码")
        nextDialog(last, "qr")
        // The QR bitmap sits in the AlertDialog's custom frame as its first child ImageView; the
        // casts fail if the dialog lays it out differently.
        val bmp = ((dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        // Round trip: the decoded QR text goes back through the page's scanner, which is expected
        // to open the own shop home with shop_ref equal to the own ref.
        scan(a, qrText(bmp))
        val shop = started(a)
        assertEquals(ShopHomeActivity::class.java.name to self, shop.component!!.className to shop.getStringExtra("shop_ref"))
    }

    @Test
    fun sellerModeSwitchesAndThePeersShopQuerySeesIt() {
        val peer = "f".repeat(32)
        runBlocking {
            app.unlockTrade("VAID-SEED01")
            app.shopItems().insert(ShopItemEntity(ownerRef = self, title = "手工皂", category = "日用", priceFen = 1500, createdAtMs = 1))
        }
        // Collects every payload the answering side sends; peerAsks reads only the last one.
        val sent = mutableListOf<ByteArray>()
        // A channel that never delivers anything and records each send as successful, so replies
        // can be read without a network.
        val channel = object : DirectChannel {
            override val peer = PeerRef(peer)
            override fun incoming() = emptyFlow<ByteArray>()
            override suspend fun send(payload: ByteArray) = Result.success(Unit).also { sent += payload }
            override suspend fun close() {}
        }
        // Answers queries as the own phone would, over a link from the peer to self built on the
        // fake channel.
        val answering = ShopQueryCollector(app, self, P2pMessageLink(channel, PeerRef(peer), PeerRef(self)))
        // Emits one PRODUCT_QUERY from the peer and decodes the last sent payload as a
        // ProductReplyPayload. The count is how many items the peer can see, and the call throws
        // if nothing has been sent.
        fun peerAsks(): Int = runBlocking {
            answering.emit(P2pMessage(P2pMessageType.PRODUCT_QUERY, PeerRef(peer), 1, ProductQueryPayload("q", "ALL", null, "0")))
            (P2pMessageCodec.decode(String(sent.last()))!!.payload as ProductReplyPayload).items.size
        }
        val a = me()
        // Seller mode starts off, so the one inserted item is not offered.
        assertEquals(0, peerAsks())
        click(a, "服务")
        assertTrue(message().contains("接单模式：未开启"))
        button(BUTTON_POSITIVE)
        until("seller on") { toast() == "接单模式：已开启（店铺对附近可见）" }
        // With seller mode on, the peer sees the inserted item, so the count is 1; switching it
        // off brings the count back to 0.
        assertEquals(1, peerAsks())
        // The service dialog may still show the old state right after the toast. Each try
        // therefore reopens it and dismisses it while the text is not yet the enabled one.
        until("shown on") { click(a, "服务"); message().contains("接单模式：已开启").also { if (!it) dialog().dismiss() } }
        button(BUTTON_POSITIVE)
        until("seller off") { toast() == "接单模式：已关闭" }
        assertEquals(0, peerAsks())
    }

    @Test
    fun openAShopSendsGuestToLoginLockedUserToInviteAndUnlockedUserToWizard() {
        val a = me()
        var last = ShadowDialog.getLatestDialog()
        // With no account, the shop entry is expected to offer login, and the prompt's positive
        // button to open LoginActivity.
        shopMenu(a, "🏪 我要开店")
        nextDialog(last, "login prompt")
        button(BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, started(a).component!!.className)

        // An account whose trade is not unlocked gets the invite prompt instead.
        account()
        last = ShadowDialog.getLatestDialog()
        shopMenu(a, "🏪 我要开店")
        nextDialog(last, "invite prompt")
        assertTrue(message().startsWith("当前为种子用户灰度阶段"))
        // Unlocks while the prompt is open. The dialog is then dismissed by hand, and the next tap
        // is expected to go to the wizard.
        runBlocking { app.unlockTrade("VAID-SEED02") }
        dialog().dismiss()

        shopMenu(a, "🏪 我要开店")
        // peek does not consume the intent, so the loop can retry until the launch shows up.
        until("wizard") { shadowOf(a).peekNextStartedActivity()?.component?.className == ShopSetupActivity::class.java.name }
    }

    @Test
    fun pickupCodeOfAPaidOrderIsVerifiedOnceWithTheReceiptsBill() {
        // The transaction DAO is reached through the engine's static field, which must already be
        // set when the test runs.
        val dao = P2PTransactionEngine.transactionDao!!
        // A random order id keeps this order apart from any other in the same store.
        val order = java.util.UUID.randomUUID().toString()
        runBlocking {
            // A successful order on the payee side, which is the state a pickup code is verified
            // against.
            dao.insert(TransactionEntity(orderId = order, buyerWalletHash = "b", sellerWalletHash = "s", totalAmountFen = 10_000,
                sellerNetFen = 10_000, platformFeeFen = 0, timestampMs = 1, status = "SUCCESS", isPayee = true))
            ServiceFeeBillingEngine.onOrderCompleted(db.serviceFeeBillDao(), order, 10_000, 100) // made from the receipt
        }
        val a = me()
        var last = ShadowDialog.getLatestDialog()
        scan(a, VaidLink.pickupLink(order))
        // The first scan is expected to verify the order. The dialog contains the bill notice text
        // for this order's bill, and the transaction gets pickedUpAtMs.
        nextDialog(last, "verified")
        assertTrue(message(), message().contains(ServiceFeeBillingEngine.billNoticeText(runBlocking { db.serviceFeeBillDao().byOrder(order) }!!)))
        assertNotNull(runBlocking { dao.getByOrderId(order) }!!.pickedUpAtMs)
        last = ShadowDialog.getLatestDialog()
        // A second scan of the same link is expected to be refused, with a message saying when the
        // order was picked up.
        scan(a, VaidLink.pickupLink(order))
        nextDialog(last, "refused")
        assertTrue(message(), message().startsWith("该订单已于"))
    }

    @Test
    fun settingsOpenMyProfilePolicyAndFeedbackAndTabsNavigate() {
        val a = me()
        click(a, "白·石") // the avatar
        assertEquals(MyProfileActivity::class.java.name, started(a).component!!.className)
        // Each settings entry is picked by its emoji prefix.
        click(a, "设置"); item("👤")
        assertEquals(MyProfileActivity::class.java.name, started(a).component!!.className)
        click(a, "设置"); item("📄")
        assertEquals(PolicyActivity::class.java.name, started(a).component!!.className)
        click(a, "设置"); item("💬")
        // The feedback entry's positive button is expected to copy the feedback address to the
        // clipboard.
        button(BUTTON_POSITIVE)
        assertTrue(app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.contains("beta-feedback@mail.example"))

        click(a, "发现")
        assertEquals(MomentsActivity::class.java.name, started(a).component!!.className)
        click(a, "通讯录")
        assertEquals("通讯录 · 内测版暂未开放", toast())
        // The vaid tab is expected to return to HomeActivity with FLAG_ACTIVITY_CLEAR_TOP and to
        // finish this page.
        click(a, "vaid")
        val home = started(a)
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(a.isFinishing)
    }
}
