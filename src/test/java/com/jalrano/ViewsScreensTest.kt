/*
 * Robolectric tests for the moments feed, the shop home page and shop search with no paired peer.
 * Each test seeds Room through the app's DAOs, drives buttons and AlertDialogs through the
 * ViewsTestSupport helpers, and polls with until because the screens load off the main thread.
 * Results are read from bound RecyclerView rows, the latest toast and the status text. Every order
 * path is checked to refuse and start no activity, because no peer is paired.
 */
package com.jalrano

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrano.ViewsTestSupport.answerDialog
import com.jalrano.ViewsTestSupport.app
import com.jalrano.ViewsTestSupport.rows
import com.jalrano.ViewsTestSupport.text
import com.jalrano.ViewsTestSupport.toast
import com.jalrano.ViewsTestSupport.tree
import com.jalrano.ViewsTestSupport.until
import com.jalrano.m0.R
import com.jalrano.m3.pay.db.ShopItemEntity
import com.jalrano.m3.pay.db.TradeAttestationEntity
import com.jalrano.m3.pay.db.UserEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Moments, shop home and shop search without a paired peer. */
@RunWith(RobolectricTestRunner::class)
class ViewsScreensTest {

    /**
     * The app's own PeerRef, resolved once per test instance.
     */
    private val self: String by lazy { runBlocking { app.selfRef().value } }

    @Test
    fun momentsShowsDemoPostsWithCreditAndComposedPostFirst() {
        runBlocking {
            // A credit score of 87 and one attestation with self as seller give the expected line:
            // score 87 and one stored trade record.
            app.users().insertIgnore(UserEntity(self, creditScore = 87))
            app.attestations().insertIgnore(
                TradeAttestationEntity(
                    orderId = "o1", buyerRef = "b", sellerRef = self, amountFen = 100, note = null,
                    agreedAtMs = 1, requestAtMs = 1, requestSigB64 = "", requestPayloadJson = "{}",
                    acceptSigB64 = "", acceptPayloadJson = "{}",
                )
            )
        }
        val activity = Robolectric.buildActivity(MomentsActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.momentsRecyclerView)
        // The feed loads asynchronously, so rows are polled until a shop post shows the credit
        // line.
        until("credit line") {
            rows(rv).any { it.findViewById<TextView>(R.id.shopCreditText)?.text == "信用分 87 | 已存证 1 份交易凭证" }
        }
        // Shop posts and life posts use different content ids, so the elvis picks whichever the
        // row has.
        val contents = rows(rv).map {
            (it.findViewById<TextView>(R.id.shopContentText) ?: it.findViewById(R.id.lifeContentText)).text.toString()
        }
        assertTrue(contents.toString(), contents.any { it.startsWith("今天店里来了只橘猫") })
        assertTrue(contents.toString(), contents.any { it.startsWith("手机碎屏维修特价中") })

        // Empty text is refused; a real post goes to the top.
        val before = rv.adapter!!.itemCount
        activity.findViewById<Button>(R.id.composeButton).performClick()
        // Whitespace-only text is refused with a toast, and the item count stays as before.
        answerDialog("   ")
        assertEquals("内容不能为空", toast())
        assertEquals(before, rv.adapter!!.itemCount)
        activity.findViewById<Button>(R.id.composeButton).performClick()
        answerDialog("楼下新开了面馆")
        // The new post is added once and becomes row 0, authored as 我.
        assertEquals(before + 1, rv.adapter!!.itemCount)
        val first = rows(rv).first()
        assertEquals("我", text(first, R.id.lifeAuthorText))
        assertEquals("楼下新开了面馆", text(first, R.id.lifeContentText))

        // Ordering from a shop post needs a paired peer.
        rows(rv).mapNotNull { it.findViewById<Button>(R.id.orderFromShopButton) }.first().performClick()
        assertEquals("请先与对方完成配对", toast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Config(qualifiers = "h800dp") // a phone's height: two cards fit above the rule form
    @Test
    fun shopHomeListsOwnActiveItemsAndRefusesBadRef() {
        val bad = Robolectric.buildActivity(
            ShopHomeActivity::class.java,
            Intent().putExtra(ShopHomeActivity.EXTRA_SHOP_REF, "not-a-ref"),
        ).setup().get()
        // An invalid shop ref finishes the screen during setup.
        assertTrue(bad.isFinishing)

        runBlocking {
            app.shopItems().insert(ShopItemEntity(ownerRef = self, title = "修自行车", category = "自行车", priceFen = 1500, createdAtMs = 1))
            app.shopItems().insert(ShopItemEntity(ownerRef = self, title = "配钥匙", category = "其他", priceFen = 800, createdAtMs = 3))
            // The third item is deactivated right away, so the expected active count is 2, not 3.
            val gone = app.shopItems().insert(ShopItemEntity(ownerRef = self, title = "旧货", category = "其他", priceFen = 100, createdAtMs = 2))
            app.shopItems().deactivate(gone)
        }
        // The ref is lowercased before it is compared with the own ref.
        val controller = Robolectric.buildActivity(
            ShopHomeActivity::class.java,
            Intent().putExtra(ShopHomeActivity.EXTRA_SHOP_REF, self.uppercase()),
        ).setup()
        val own = controller.get()
        val status = own.findViewById<TextView>(R.id.shopStatusText)
        until("own items") { status.text == "共 2 件在售" }
        assertEquals("我的小店", own.findViewById<TextView>(R.id.shopNameText).text)
        // On one's own shop, the order button is hidden.
        assertEquals(View.GONE, own.findViewById<Button>(R.id.shopOrderButton).visibility)
        // Both cards are laid out on the screen, with the merchant's delivery rule form below them.
        val list = own.findViewById<RecyclerView>(R.id.shopItemsRecycler)
        // childCount is read from the real layout at the configured screen height. rows() would
        // force a 20,000 px height and hide whether both cards fit.
        until("cards laid out") { list.childCount == 2 }
        val cards = (0 until 2).map { list.getChildAt(it) }
        assertEquals(setOf("修自行车", "配钥匙"), cards.map { text(it, R.id.cardTitleText) }.toSet())
        // Each card must have height and a visible rectangle on screen, not just be bound.
        cards.forEach { assertTrue(it.height > 0 && it.getGlobalVisibleRect(Rect())) }
        // priceFen 1500 is shown as ¥15.00.
        assertEquals("¥15.00", text(cards.first { text(it, R.id.cardTitleText) == "修自行车" }, R.id.cardPriceText))
        // Exactly one save_button in the whole window, meaning one rule form.
        assertEquals(1, tree(own.window.decorView).count { it.id == R.id.save_button })
        // Recreated, the page loads again and still holds one form.
        val again = controller.recreate().get()
        until("reloaded") { again.findViewById<TextView>(R.id.shopStatusText).text == "共 2 件在售" }
        // Drains any remaining main-thread work after the reload, so anything added late is
        // counted too.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, tree(again.window.decorView).count { it.id == R.id.save_button })

        // Another shop is only queried when it is the paired peer.
        val other = Robolectric.buildActivity(
            ShopHomeActivity::class.java,
            Intent().putExtra(ShopHomeActivity.EXTRA_SHOP_REF, "1111111111111111aaaaaaaaaaaaaaaa"),
        ).setup().get()
        val otherStatus = other.findViewById<TextView>(R.id.shopStatusText)
        // Any ref other than the paired peer gets this prompt instead of a query.
        until("unpaired shop") { otherStatus.text.startsWith("请先与该店主配对") }
    }

    @Test
    fun shopSearchSeedsOnceDrawsThreeAtATimeAndResets() {
        val activity = Robolectric.buildActivity(ShopSearchActivity::class.java).setup().get()
        // The first start seeds eight demo items.
        until("demo seed") { runBlocking { app.shopItems().getAllActive().size } == 8 }
        Robolectric.buildActivity(ShopSearchActivity::class.java).setup()
        // Pumps the looper about ten times, with short sleeps, giving the second screen time to
        // seed. The count staying at 8 shows seeding happens only once.
        repeat(10) { until("second start") { true }; Thread.sleep(30) }
        assertEquals(8, runBlocking { app.shopItems().getAllActive().size })

        val input = activity.findViewById<EditText>(R.id.searchInput)
        val action = activity.findViewById<Button>(R.id.searchButton)
        val status = activity.findViewById<TextView>(R.id.searchStatusText)
        val rv = activity.findViewById<RecyclerView>(R.id.resultRecycler)

        // Empty and sell-type queries.
        ShadowToast.reset()
        action.performClick()
        assertEquals("先输入想找的东西，如：修手机", toast())
        input.setText("卖手机")
        action.performClick()
        // A sell-type query matches nothing, and the button keeps its search label.
        until("sell query") { status.text.startsWith("没找到匹配的服务/商品") }
        assertEquals("🔍 搜索", action.text.toString())

        // Six phone items: two draws of three, then exhausted.
        input.setText("修手机")
        action.performClick()
        // Six items match in category 手机. The first draw shows three and the button switches to
        // drawing.
        until("first draw") { status.text.startsWith("匹配 6 个结果 · 类目「手机」") }
        // Titles read as "方案 N · title". Dropping the prefix compares items regardless of their
        // numbering.
        val firstDraw = rows(rv).map { text(it, R.id.cardTitleText).substringAfter(" · ") }
        assertEquals(3, firstDraw.size)
        assertEquals("🎲 抽卡", action.text.toString())
        action.performClick()
        val secondDraw = rows(rv).map { text(it, R.id.cardTitleText).substringAfter(" · ") }
        assertEquals(3, secondDraw.size)
        // 6 = 3 + 3: the second draw holds the other three, and then the button is disabled as
        // exhausted.
        assertTrue(firstDraw.intersect(secondDraw.toSet()).isEmpty())
        assertEquals("已抽完（最后 3 个方案）", status.text.toString())
        assertEquals("已抽完", action.text.toString())
        assertFalse(action.isEnabled)

        // A demo owner is not the paired peer: no chat.
        rows(rv).first().findViewById<Button>(R.id.cardOrderButton).performClick()
        assertTrue(toast()!!.startsWith("该店主是演示数据/未配对"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Clearing the box resets.
        input.setText("")
        assertEquals("🔍 搜索", action.text.toString())
        assertTrue(action.isEnabled)
        assertEquals(0, rows(rv).size)
    }

    @Test
    fun publishValidatesAndTheNextSearchFindsTheItem() {
        val activity = Robolectric.buildActivity(ShopSearchActivity::class.java).setup().get()
        until("demo seed") { runBlocking { app.shopItems().getAllActive().size } == 8 }
        val publish = activity.findViewById<Button>(R.id.publishButton)
        // Fills the publish dialog's fields in order. The cases here use title, category,
        // self-pickup price, delivery price and a free-text field, then return the resulting
        // toast.
        fun publish(vararg fields: String): String {
            ShadowToast.reset()
            publish.performClick()
            answerDialog(*fields)
            until("publish toast") { toast() != null }
            return toast()!!
        }
        // A missing title, or below a missing pickup price, gets the same required-fields message.
        assertEquals("标题/类目/自取价必填，价格最多两位小数", publish("", "雨具", "12", "", ""))
        assertEquals("标题/类目/自取价必填，价格最多两位小数", publish("雨伞维修", "雨具", "", "", ""))
        // A blocked keyword in the last field stops publishing.
        assertEquals("发布被拦截：内容涉及「涉诈关键词」", publish("雨伞维修", "雨具", "12", "", "可代收款"))
        assertEquals("✅ 已发布到我的小店", publish("雨伞维修", "雨具", "12.5", "15", "换伞骨"))
        // single() also checks that the demo seed added nothing under self.
        val stored = runBlocking { app.shopItems().getByOwner(self) }.single()
        // "12.5" is stored as 1250 fen and "15" as 1500.
        assertEquals(1250L, stored.priceFen)
        assertEquals(1500L, stored.deliveryPriceFen)

        activity.findViewById<EditText>(R.id.searchInput).setText("雨伞维修")
        activity.findViewById<Button>(R.id.searchButton).performClick()
        val status = activity.findViewById<TextView>(R.id.searchStatusText)
        until("search finds it") { status.text.startsWith("匹配 1 个结果") }
        val card = rows(activity.findViewById(R.id.resultRecycler)).single()
        // Search cards are numbered from 1 and show the pickup price with two decimals.
        assertEquals("方案 1 · 雨伞维修", text(card, R.id.cardTitleText))
        assertEquals("自取 ¥12.50", text(card, R.id.cardPriceText))
    }
}
