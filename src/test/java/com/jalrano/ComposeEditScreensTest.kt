/*
 * Robolectric tests for the profile, contact, login, shop wizard and policy screens, each opened
 * as a normal activity start. Input goes through ComposeUi helpers that type into fields by index,
 * click by label and answer dialogs, and results are read back from the M2 database, app profile,
 * clipboard, toasts and started intents. Every test begins with a forgotten database handle and
 * ends by stopping the app, so rows never carry over.
 */
package com.jalrano

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import com.jalrano.ComposeUi.button
import com.jalrano.ComposeUi.click
import com.jalrano.ComposeUi.enabled
import com.jalrano.ComposeUi.field
import com.jalrano.ComposeUi.message
import com.jalrano.ComposeUi.pick
import com.jalrano.ComposeUi.picture
import com.jalrano.ComposeUi.texts
import com.jalrano.ComposeUi.type
import com.jalrano.ViewsTestSupport.idle
import com.jalrano.ViewsTestSupport.toast
import com.jalrano.ViewsTestSupport.until
import com.jalrano.account.AccountStatus
import com.jalrano.account.LoginActivity
import com.jalrano.account.UserAccount
import com.jalrano.account.VaidIdGenerator
import com.jalrano.m0.GeoPoint
import com.jalrano.m0.GeohashDeriver
import com.jalrano.m2.db.M2Database
import com.jalrano.profile.ShopProfile
import com.jalrano.profile.ShopTemplate
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** My profile, contact info, login and the shop wizard, each started as the app starts them. */
@RunWith(RobolectricTestRunner::class)
class ComposeEditScreensTest {
    /**
     * Each test then opens its own database through M2Database.get.
     */
    @Before fun freshDatabase() = ComposeUi.forgetM2Database()

    @After fun stopApp() = ComposeUi.stopApp()

    private val app get() = RuntimeEnvironment.getApplication()
    private val accounts get() = M2Database.get(app).userAccountDao()
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    private fun <T : Activity> start(c: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(c, intent).setup().get()

    @Test
    fun myProfileEditsNicknameImportsAvatarCopiesIdAndAsksBeforeDiscarding() {
        val ref = runBlocking { (app as VaidApplication).selfRef().value }
        val a = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        until("id") { ref in texts(a) }
        // Because the long nickname is refused, the save button stays disabled.
        type(a, 0, "一二三四五六七八九十一二三四五六七八九十多") // 21 code points: refused whole
        assertEquals("", field(a, 0))
        assertFalse(enabled(a, "保存"))
        // Saving trims the spaces, so both the stored and the shown nickname are "小石头".
        type(a, 0, "  小石头 ")
        a.onBackPressedDispatcher.onBackPressed(); idle()
        assertEquals("昵称还没保存，要保存吗？", message())
        // The neutral answer keeps the page open without saving.
        button(BUTTON_NEUTRAL)
        assertFalse(a.isFinishing)
        click(a, "保存")
        assertEquals("小石头", (app as VaidApplication).selfProfile().get().nickname)
        assertEquals("小石头", field(a, 0))
        // Once saved, nothing is pending, so the button turns off again.
        assertFalse(enabled(a, "保存"))
        type(a, 0, "   ") // blank: no nickname is kept, the fallback name shows
        click(a, "保存")
        assertNull((app as VaidApplication).selfProfile().get().nickname)

        click(a, "头像")
        // Importing a picked picture stores a non-empty avatar file and reports it with a toast.
        pick(a, Intent().setData(picture("me.png")))
        until("avatar") { toast()?.startsWith("头像已更新") == true }
        assertTrue((app as VaidApplication).selfProfile().get().avatarFile!!.length() > 0)

        click(a, "复制")
        assertEquals(ref, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun contactInfoEditsWithinLimitsSavesDialsAndAsksBeforeDiscarding() {
        // A 32-character hex peer ref.
        val peer = "0123456789abcdef".repeat(2)
        val dao = M2Database.get(app).contactDao()
        val a = start(ContactInfoActivity::class.java, Intent(app, ContactInfoActivity::class.java).putExtra("peer_ref", peer))
        until("page") { "vaid号：$peer" in texts(a) }
        type(a, 0, "备注".repeat(11)) // remark: cut to 20
        assertEquals("备注".repeat(10), field(a, 0))
        type(a, 1, "+86 (138)-abc0000") // phone: letters refused
        assertEquals("+86 (138)-0000", field(a, 1))
        // The multi-line memo is stored with its line break, as the final row check shows.
        type(a, 2, "第一行\n第二行")
        // Eleven adds are tried. The eleventh is refused with a toast, and only tags 1 to 10 are
        // saved.
        for (i in 1..11) { type(a, 3, "标签$i"); click(a, "添加") }
        assertEquals("最多 10 个标签", toast())
        type(a, 3, "123456789012345") // tag: cut to 12
        assertEquals("123456789012", field(a, 3))

        click(a, "＋ 添加照片")
        pick(a, Intent().setData(picture("p1.png")))
        until("photo") { "联系人照片" in texts(a) }
        val photo = runBlocking { dao.photos(peer) }.single()
        // Tapping the photo and confirming removes both its row and its file.
        click(a, "联系人照片")
        button(BUTTON_POSITIVE)
        until("photo deleted") { runBlocking { dao.photos(peer) }.isEmpty() && !java.io.File(photo.path).exists() }

        click(a, "拨号")
        // Dialing uses the filtered phone text, read back from the intent data after decoding.
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+86 (138)-0000", Uri.decode(dial.dataString))

        a.onBackPressedDispatcher.onBackPressed(); idle()
        assertEquals("资料还没保存，要保存吗？", message())
        // The positive answer saves every field and then finishes the page.
        button(BUTTON_POSITIVE)
        until("saved") { a.isFinishing }
        val row = runBlocking { dao.get(peer) }!!
        assertEquals("备注".repeat(10) to "第一行\n第二行", row.remark to row.memo)
        assertEquals((1..10).map { "标签$it" }.sorted(), runBlocking { dao.tags(peer) }.sorted())
    }

    @Test
    fun loginRefusesBadPhoneAndWrongCodeAndTheMockCodeMakesAVerifiedAccount() {
        val a = start(LoginActivity::class.java)
        // This number leaves the send button off, while the dashed form that follows is accepted.
        type(a, 0, "23812345678")
        assertFalse(enabled(a, "发送验证码"))
        type(a, 0, "138-1234-5678")
        click(a, "发送验证码")
        assertTrue(toast()!!.contains(LoginActivity.MOCK_SMS_CODE))
        // A wrong code gives a toast and creates no account.
        type(a, 1, "4321"); click(a, "登录")
        assertEquals("验证码错误", toast())
        assertNull(runBlocking { accounts.get() })
        // Only the mock code creates an account, which is verified and has a well-formed id.
        type(a, 1, LoginActivity.MOCK_SMS_CODE); click(a, "登录")
        until("login") { a.isFinishing }
        val acct = runBlocking { accounts.get() }!!
        assertEquals(AccountStatus.VERIFIED, acct.status)
        assertTrue(VaidIdGenerator.isValidFormat(acct.vaidId))
        // The stored phone field never holds the plain digits.
        assertFalse(acct.phoneNumberEncrypted.contains("13812345678"))
        assertEquals("账号已创建并激活：${acct.vaidId}", toast())
    }

    @Test
    fun shopWizardRefusesAGuest() {
        // With no account row, the wizard closes at once with a toast.
        val a = start(ShopSetupActivity::class.java)
        until("refusal") { a.isFinishing }
        assertEquals("请先登录后再开店", toast())
    }

    @Test
    fun shopWizardLocksAdvancedTemplatesBelowL3AndSavesTheShopWithItsGeohash() {
        // A verified account lets the wizard open, and it reports level L1.
        runBlocking { accounts.insert(UserAccount(phoneNumberEncrypted = "x", vaidId = "vaid-abcdef", status = AccountStatus.VERIFIED)) }
        val a = start(ShopSetupActivity::class.java)
        until("level") { texts(a).any { it.startsWith("L1 · 基础小店") } }
        type(a, 0, "石头小店")
        click(a, "下一步 · 选模板")
        // At L1 two templates are locked. Tapping MENU only shows the upgrade message, and the
        // confirm step stays off until an unlocked template is chosen.
        assertEquals(2, texts(a).count { it.startsWith("🔒 需 L3") })
        click(a, ShopTemplate.MENU.label)
        assertEquals("去官方数字人民币 App 升级钱包，即可解锁高级菜单与更大收款额度。", message())
        button(BUTTON_POSITIVE)
        assertFalse(enabled(a, "下一步 · 确认"))
        click(a, ShopTemplate.SIMPLE.label)
        click(a, "下一步 · 确认")

        // Permission and a last known fix let the location button read a position, from which a
        // 7-character geohash is shown and later saved with the shop.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2304; longitude = 121.4737 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        click(a, "📍 获取店铺位置")
        val gh = GeohashDeriver().deriveGridId(GeoPoint(31.2304, 121.4737)).value
        assertEquals(7, gh.length)
        assertTrue(texts(a).toString(), "位置索引：$gh" in texts(a))
        click(a, "确认开店")
        val shop = ShopProfile(app).get()!!
        assertEquals(Triple("石头小店", ShopTemplate.SIMPLE, gh), Triple(shop.name, shop.template, shop.geohash))
        assertTrue(a.isFinishing)
        assertNotEquals(null, toast())
    }

    @Test
    fun policyScreenShowsThePolicyTheFirstRunGateAsksFor() {
        // The policy page shows the same text the first-run gate uses, and "‹" closes it.
        val a = start(PolicyActivity::class.java)
        assertTrue(OnboardingGate.POLICY_TEXT in texts(a))
        click(a, "‹")
        assertTrue(a.isFinishing)
    }
}
