/*
 * Drives the delivery UI in Robolectric: the merchant pricing rule form on the merchant's own shop
 * page, the delivery map's fee and total for linear and stepped rules, and the pay button's round
 * trip to a fake cashier app. The map fragments are hosted in a single AppCompatActivity, and that
 * activity also receives the cashier's result. MerchantPricingRuleFragment.store and
 * EcnyCashierApp.paid are static, so @After resets them between tests.
 */
package com.jalrano.m8

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.jalrano.ShopHomeActivity
import com.jalrano.VaidApplication
import com.jalrano.ViewsTestSupport.until
import com.jalrano.m0.R
import com.jalrano.m8.delivery.DeliveryPricingEngine.BillingMode
import com.jalrano.m8.delivery.DeliveryPricingEngine.GeoPoint
import com.jalrano.m8.delivery.DeliveryPricingEngine.MerchantPricingRule
import com.jalrano.m8.delivery.MerchantPricingRuleFragment
import com.jalrano.m8.delivery.VaidDeliveryMapFragment
import com.jalrano.m8.delivery.VaidPaymentRouter
import com.jalrano.stubs.EcnyCashierApp
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class M8DeliveryTest {

    /**
     * This activity hosts the map fragments, and its shadow records the pay intents they start.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Tests share static state here; without this reset, a rule or a paid flag from one test would
     * leak into the next.
     */
    @After
    fun reset() {
        MerchantPricingRuleFragment.store = MerchantPricingRuleFragment.InMemoryStore()
        EcnyCashierApp.paid = false
    }

    @Test
    fun ruleFormOnTheOwnShopSavesAValidRuleAndMarksBadFields() {
        // The merchant's own shop page hosts the form.
        val self = runBlocking { (RuntimeEnvironment.getApplication() as VaidApplication).selfRef().value }
        val shop = Robolectric.buildActivity(ShopHomeActivity::class.java,
            Intent().putExtra(ShopHomeActivity.EXTRA_SHOP_REF, self)).setup().get()
        until("rule form") { shop.supportFragmentManager.fragments.isNotEmpty() }
        val form = shop.supportFragmentManager.fragments.single() as MerchantPricingRuleFragment
        fill(form, "5", "3", "1.5", "10")
        form.view<RadioButton>(R.id.mode_stepped).isChecked = true
        form.view<Button>(R.id.save_button).performClick()
        // Yuan amounts are stored in fen: 5 becomes 500 and 1.5 becomes 150.
        assertEquals(MerchantPricingRule(500, 3.0, 150, 10.0, BillingMode.STEPPED), MerchantPricingRuleFragment.store.load())
        assertEquals("当前规则：起步 ¥5.00/3km，超出 ¥1.50/km（不满一公里按一公里），最远 10km",
            form.view<TextView>(R.id.current_rule_text).text.toString())

        // Empty fee, negative distance and 1.555 each fail parsing; the radius of 2 is not checked
        // yet, because the other fields did not parse.
        fill(form, "", "-1", "1.555", "2")
        form.view<Button>(R.id.save_button).performClick()
        assertEquals("请填写起步价，如 3 或 3.5", form.view<EditText>(R.id.base_fee_input).error)
        assertEquals("起步公里数不能是负数", form.view<EditText>(R.id.base_km_input).error)
        assertEquals("请填写超出后每公里的价格", form.view<EditText>(R.id.per_km_fee_input).error)
        assertNull(form.view<EditText>(R.id.max_radius_input).error)
        // The summary line shows the message of the first field that failed.
        assertEquals("请填写起步价，如 3 或 3.5", form.view<TextView>(R.id.error_text).text.toString())
        // Only once every field parses is the radius checked against the base distance.
        fill(form, "5", "3", "1", "2")
        form.view<Button>(R.id.save_button).performClick()
        assertEquals("最远距离不能比起步公里数还小", form.view<EditText>(R.id.max_radius_input).error)
        assertNull(form.view<EditText>(R.id.base_fee_input).error)
        // The failed saves left the earlier stepped rule in the store.
        assertEquals(BillingMode.STEPPED, MerchantPricingRuleFragment.store.load()!!.billingMode)
    }

    @Test
    fun deliveryMapPricesLinearAndSteppedRulesAndRefusesOutOfRange() {
        // The merchant sits 0.05° north of the map's fix: 5.56 km, 2.56 km past the base 3 km.
        val linear = host(map(MerchantPricingRule(500, 3.0, 100, 10.0)))
        // Linear: 500 + 2.56 × 100 = 756 fen gives ¥7.56; adding the 2000-fen goods price gives
        // ¥27.56.
        assertEquals("¥7.56", linear.view<TextView>(R.id.delivery_fee_text).text.toString())
        assertEquals("¥27.56", linear.view<TextView>(R.id.total_price_text).text.toString())
        assertTrue(linear.view<Button>(R.id.pay_button).isEnabled)
        val stepped = host(map(MerchantPricingRule(500, 3.0, 100, 10.0, BillingMode.STEPPED)))
        // Stepped rounds 2.56 km up to 3 km: 500 + 3 × 100 = 800 fen, shown as ¥8.00.
        assertEquals("¥8.00", stepped.view<TextView>(R.id.delivery_fee_text).text.toString())
        assertEquals("¥28.00", stepped.view<TextView>(R.id.total_price_text).text.toString())
        // A 5 km limit is less than the 5.56 km distance, so the order is out of range and pay is
        // disabled.
        val far = host(map(MerchantPricingRule(500, 3.0, 100, 5.0)))
        assertEquals(View.VISIBLE, far.view<TextView>(R.id.out_of_range_text).visibility)
        assertFalse(far.view<Button>(R.id.pay_button).isEnabled)
    }

    @Test
    fun payHandsTheCashierTheOrderAndFollowsItsAnswer() {
        EcnyCashierApp.install(activity)
        val map = host(map(MerchantPricingRule(500, 3.0, 100, 10.0)))
        val pay = map.view<Button>(R.id.pay_button)

        pay.performClick()
        // The button stays disabled while the cashier has the order.
        assertFalse(pay.isEnabled)
        val unpaid = cashierAnswers()
        // 2756 fen is the 2000-fen goods price plus the 756-fen linear delivery fee.
        assertEquals(2756L, unpaid.amountFen)
        assertTrue(pay.isEnabled)
        assertEquals("用户取消支付或外部 App 未完成", ShadowToast.getTextOfLatestToast())

        EcnyCashierApp.paid = true
        pay.performClick()
        val paid = cashierAnswers()
        // The second attempt reuses the same order id instead of starting a new order.
        assertEquals(unpaid.orderId, paid.orderId)
        // The settled order is stored through Room off the main thread.
        until("paid") { pay.text.toString() == "已支付 · 商户备货中" }
        assertEquals("已支付 · 商户备货中", pay.text.toString())
        assertFalse(pay.isEnabled)
    }

    /** Plays the cashier on the intent the fragment started and hands its answer back. */
    private fun cashierAnswers(): EcnyCashierApp.Payment {
        // This takes the next recorded intent off the queue, or null if the fragment started none.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertNotNull("no pay intent started", started)
        assertEquals("cn.ecny.action.PAY", started.intent.action)
        // The fake cashier builds its result from the intent and the current paid flag.
        val (code, data) = EcnyCashierApp.answer(started.intent)
        shadowOf(activity).receiveResult(started.intent, code, data)
        // The mock settlement of a paid order takes 1.2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return EcnyCashierApp.payments.last()
    }

    private fun map(rule: MerchantPricingRule) =
        VaidDeliveryMapFragment.newInstance(GeoPoint(39.9587, 116.3975), 2000, "buyer-wallet", "seller-wallet", rule)

    private fun fill(form: Fragment, vararg values: String) {
        // zip stops at the shorter list, so passing fewer values would leave the later inputs
        // unchanged.
        listOf(R.id.base_fee_input, R.id.base_km_input, R.id.per_km_fee_input, R.id.max_radius_input)
            .zip(values).forEach { (id, v) -> form.view<EditText>(id).setText(v) }
    }

    private fun <F : Fragment> host(fragment: F): F {
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /**
     * The !! makes a missing view id fail the test right here, instead of at the first use of the
     * view.
     */
    private fun <V : View> Fragment.view(id: Int): V = requireView().findViewById<V>(id)!!
}
