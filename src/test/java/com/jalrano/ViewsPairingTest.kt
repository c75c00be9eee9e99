/*
 * Robolectric tests for the pairing screen and for the shop, moments and search screens once a
 * second phone is paired. Each networked test starts local signaling and STUN stubs and builds a
 * PeerPhone pointed at the app's default endpoints, so both sides meet at the stubs. Screens are
 * started with intents, then polled with until, which keeps the main looper running while
 * coroutines finish. Started activities are read back through shadowOf. The app instance outlives
 * each test, so every networked test closes the phone and calls app.stopAll in finally, whatever
 * the assertions did.
 */
package com.jalrano

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.jalrano.ViewsTestSupport.all
import com.jalrano.ViewsTestSupport.app
import com.jalrano.ViewsTestSupport.button
import com.jalrano.ViewsTestSupport.rows
import com.jalrano.ViewsTestSupport.text
import com.jalrano.ViewsTestSupport.until
import com.jalrano.m1.contract.M1Params
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.PunchOutcome
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.ProductBcastPayload
import com.jalrano.m2.payload.ProductQueryPayload
import com.jalrano.m2.payload.ProductReplyPayload
import com.jalrano.m3.pay.db.ShopItemEntity
import com.jalrano.stubs.PeerPhone
import com.jalrano.stubs.SignalingServer
import com.jalrano.stubs.StunServer
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.jalrano.m0.R
import org.robolectric.Shadows.shadowOf

/** The pairing screen. */
@RunWith(RobolectricTestRunner::class)
class ViewsPairingTest {

    /**
     * Resolved on first use; selfRef suspends, hence runBlocking. Every later comparison against
     * the screen's own-ref line uses this value.
     */
    private val self: String by lazy { runBlocking { app.selfRef().value } }

    @Before
    fun policyAccepted() {
        // commit() writes synchronously, so the accepted flag is stored before any activity in the
        // test is built.
        app.getSharedPreferences("vaid_onboarding", Context.MODE_PRIVATE).edit().putBoolean("accepted_v3", true).commit()
    }

    /**
     * The pairing log is the only TextView inside the only ScrollView. single() throws if the
     * layout gains a second one, so the helper fails loudly instead of reading the wrong text.
     */
    private fun log(a: Activity): String =
        all<TextView>(all<ScrollView>(a.window.decorView).single()).single().text.toString()

    @Test
    fun showsOwnRefEntersChatWithoutPunchingAndRefusesAnInvalidRef() {
        val pairing = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        val root = pairing.window.decorView
        // Waiting for the own-ref line also shows the screen has finished its first asynchronous
        // load before any input is typed.
        until("own ref") { all<TextView>(root).any { it.text.toString() == "本机 PeerRef：\n$self" } }
        val input = all<EditText>(root).single()

        // Typed refs reach the chat trimmed and lowercased, the form the session is keyed by.
        val peer = "1111111111111111aaaaaaaaaaaaaaaa"
        input.setText("  ${peer.uppercase()} ")
        // This button opens the chat directly, with no pairing or punching.
        button(root, "进入聊天（跳过打洞）").performClick()
        // nextStartedActivity removes the intent it returns, so the null check after the invalid
        // ref only sees activities started after this point.
        val chat = shadowOf(pairing).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(peer, chat.getStringExtra("peer_ref"))

        input.setText("not-a-ref")
        button(root, "连接并打洞").performClick()
        // An invalid ref is reported in the log, starts nothing, and leaves the connect button
        // enabled so the user can try again.
        until("refused") { log(pairing).contains("PeerRef 格式非法") }
        assertNull(shadowOf(pairing).nextStartedActivity)
        assertTrue(button(root, "连接并打洞").isEnabled)
    }

    @Test
    fun pairsAndPunchesWithTheOtherPhoneOpensTheChatAndLogsDirectData() {
        // The use blocks shut both stubs even when an assertion throws; STUN is opened inside
        // signaling and closed first.
        SignalingServer.start().use {
            StunServer.start().use {
                // A fresh temp directory gives the phone its own storage, apart from the app's.
                val phone = PeerPhone(Files.createTempDirectory("phone").toFile(), VaidApplication.DEFAULT_SIGNALING_ENDPOINT, M1Params.DEFAULT_STUN_SERVERS)
                try {
                    // Passing the phone's ref as an extra makes the screen start pairing by
                    // itself. No button is pressed, and the log is expected to show the start line
                    // naming that target.
                    val pairing = Robolectric.buildActivity(
                        PairingActivity::class.java,
                        Intent().putExtra(PairingActivity.EXTRA_PEER_REF, phone.ref.value),
                    ).setup().get()
                    val root = pairing.window.decorView
                    until("own ref") { all<TextView>(root).any { it.text.toString() == "本机 PeerRef：\n$self" } }
                    // The other phone answers the pairing as the app's responder does.
                    val answer = GlobalScope.async(Dispatchers.IO) { phone.pair(PeerRef(self)) }
                    // Punching gets 40 s, more than until's default of 30 s.
                    until("punched", 40_000) { log(pairing).contains("✅ 打洞成功") }
                    // Awaited only after the app logged success, so both ends are checked to
                    // report Success.
                    assertTrue(runBlocking { answer.await() } is PunchOutcome.Success)
                    val chat = shadowOf(pairing).nextStartedActivity
                    assertEquals(ChatActivity::class.java.name, chat.component!!.className)
                    assertEquals(phone.ref.value, chat.getStringExtra("peer_ref"))
                    val l = log(pairing)
                    assertTrue(l, l.contains("[配对] 开始，目标=${phone.ref.value}"))
                    assertTrue(l, l.contains("[M2] 配对成功"))

                    val send = button(root, "发送测试业务数据（走直连）")
                    assertTrue(send.isEnabled)
                    send.performClick()
                    until("sent") { log(pairing).contains("📤 已发送直连数据") }
                    // The channel outlives the handshake's tail resends (no second pairing replaces it).
                    val settled = System.currentTimeMillis() + 2_500
                    // The condition ignores app state and only lets 2.5 s of real time pass while
                    // the looper keeps running.
                    until("handshake tail") { System.currentTimeMillis() > settled }
                    // getOrThrow turns a failed send into a test failure rather than a silent wait
                    // until timeout.
                    runBlocking { phone.sendText("直连你好").getOrThrow() }
                    until("received") { log(pairing).contains("📥 收到直连数据") }
                    assertTrue(log(pairing).contains("直连你好"))
                } finally {
                    runBlocking { phone.close() }
                    // The app outlives the test in this JVM: free its file port and signaling.
                    runBlocking { app.stopAll() }
                }
            }
        }
    }

    /** The other phone pairs with this app; the app's screens then reach it. */
    private fun withPairedPhone(block: (PeerPhone) -> Unit) {
        // Same stub and phone setup as the direct pairing test, but here the phone pairs by itself
        // without the pairing screen.
        SignalingServer.start().use {
            StunServer.start().use {
                val phone = PeerPhone(Files.createTempDirectory("phone").toFile(), VaidApplication.DEFAULT_SIGNALING_ENDPOINT, M1Params.DEFAULT_STUN_SERVERS)
                try {
                    // The servers came up after the app's own pre-connect at start; it connects again.
                    runBlocking { app.startSignaling().getOrThrow() }
                    // The app answers as responder; this thread only blocks on the phone's side.
                    val outcome = runBlocking { phone.pair(PeerRef(self)) }
                    assertTrue(outcome.toString(), outcome is PunchOutcome.Success)
                    // Both conditions are needed: the screens treat a shop as reachable only when
                    // the app's current peer is this phone over a fresh direct route.
                    until("direct route") { app.currentRoute.value?.isDirectFresh() == true && app.currentPeerRefValue() == phone.ref.value }
                    // block runs inside the try, so the phone and the app's networking are
                    // released even when it fails.
                    block(phone)
                } finally {
                    runBlocking { phone.close() }
                    // The app outlives the test in this JVM: free its file port and signaling.
                    runBlocking { app.stopAll() }
                }
            }
        }
    }

    /**
     * Pops the next started intent and requires a ChatActivity for the peer with open_order set.
     * Each call consumes one intent.
     */
    private fun assertOpensOrder(from: Activity, peer: String) {
        val chat = shadowOf(from).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(peer, chat.getStringExtra("peer_ref"))
        assertTrue(chat.getBooleanExtra("open_order", false))
    }

    @Test
    fun pairedPeersShopListsWhatItsPhoneAnswersAndOrdersOpenTheChat() = withPairedPhone { phone ->
        val peer = phone.ref.value
        val shop = Robolectric.buildActivity(
            ShopHomeActivity::class.java,
            Intent().putExtra(ShopHomeActivity.EXTRA_SHOP_REF, peer),
        ).setup().get()
        // The other phone answers the shop query with its items.
        until("query") { phone.received.any { it.payload is ProductQueryPayload } }
        // The first query the shop sent. Its queryId must be echoed in the reply below.
        val query = phone.received.first { it.payload is ProductQueryPayload }.payload as ProductQueryPayload
        assertEquals("ALL", query.category)
        // Prices are in minor units: 8800 is shown as ¥88.00 and the original 9900 as ¥99.00.
        val item = ProductBcastPayload("7", "手机", "屏幕维修", 8800, "CNY", "wtw3sjq", "当天取", originalPriceMinorUnits = 9900)
        runBlocking {
            // link is set once pairing has succeeded, which withPairedPhone has already waited
            // for.
            val l = phone.link!!
            l.send(l.newMessage(P2pMessageType.PRODUCT_REPLY, ProductReplyPayload(query.queryId, listOf(item)))).getOrThrow()
        }
        val status = shop.findViewById<TextView>(R.id.shopStatusText)
        // Exact text: one item, marked as coming straight from the owner's device.
        until("items") { status.text == "共 1 件在售 · 数据直接来自店主设备" }
        val card = rows(shop.findViewById(R.id.shopItemsRecycler)).single()
        assertEquals("屏幕维修", text(card, R.id.cardTitleText))
        assertEquals("¥88.00", text(card, R.id.cardPriceText))
        assertEquals("¥99.00", text(card, R.id.cardSecondPriceText))
        shop.findViewById<Button>(R.id.shopOrderButton).performClick()
        assertOpensOrder(shop, peer)

        // The other way round, this app's shop answers the other phone's query, with items only in seller mode
        // (the users.is_seller_active flag the Me page's switch writes, after the trade unlock).
        runBlocking { app.shopItems().insert(ShopItemEntity(ownerRef = self, title = "配钥匙", category = "其他", priceFen = 500, createdAtMs = 1)) }
        // Sends a query with the given id and polls everything the phone has received for a reply
        // carrying that id. received keeps earlier replies, so each call needs a new id or it
        // would return an old answer.
        fun ask(id: String): ProductReplyPayload {
            runBlocking { phone.link!!.let { it.send(it.newMessage(P2pMessageType.PRODUCT_QUERY, ProductQueryPayload(id, "ALL", null, "0"))).getOrThrow() } }
            until("reply $id") { phone.received.any { (it.payload as? ProductReplyPayload)?.queryId == id } }
            return phone.received.map { it.payload }.filterIsInstance<ProductReplyPayload>().first { it.queryId == id }
        }
        assertEquals(0, ask("q1").items.size)
        // The trade unlock must succeed before seller mode is switched on; after that, q2 lists
        // the inserted title.
        runBlocking { assertTrue(app.unlockTrade("VAID-SEED01")); app.users().setSellerActive(self, true) }
        assertEquals(listOf("配钥匙"), ask("q2").items.map { it.title })

        // Moments: order from a shop post goes to the paired peer.
        val moments = Robolectric.buildActivity(MomentsActivity::class.java).setup().get()
        val posts = rows(moments.findViewById(R.id.momentsRecyclerView))
        // The first post that has an order button. The tap must open the chat with the paired
        // peer.
        posts.mapNotNull { it.findViewById<Button>(R.id.orderFromShopButton) }.first().performClick()
        assertOpensOrder(moments, peer)

        // Shop search: only the paired peer's card opens the chat.
        runBlocking { app.shopItems().insert(ShopItemEntity(ownerRef = peer, title = "雨伞维修", category = "雨具", priceFen = 1200, createdAtMs = 1)) }
        val search = Robolectric.buildActivity(ShopSearchActivity::class.java).setup().get()
        search.findViewById<EditText>(R.id.searchInput).setText("雨伞维修")
        search.findViewById<Button>(R.id.searchButton).performClick()
        val searchStatus = search.findViewById<TextView>(R.id.searchStatusText)
        until("search") { searchStatus.text.startsWith("匹配 1 个结果") }
        val found = rows(search.findViewById(R.id.resultRecycler)).single()
        assertTrue(text(found, R.id.cardShopNameText).endsWith(" ✅好友"))
        found.findViewById<Button>(R.id.cardOrderButton).performClick()
        assertOpensOrder(search, peer)
    }
}
