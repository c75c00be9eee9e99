/*
 * Tests run against the M2 Room database: the account created at login, the trade gate, shop
 * levels, sealed service-fee bills and overdue enforcement. The database is reset before and after
 * every test. The account status seen by TradeGate comes from a provider set on AccountGuard,
 * which starts as GUEST and is replaced by the test login helper or by hand. Bills are produced by
 * ServiceFeeBillingEngine and then judged by BillOverdueInterceptor at chosen nowMs values. This
 * shows that warnings, suspension and recovery depend only on the bill rows and the clock passed
 * in.
 */
package com.jalrano.data

import android.app.Application
import com.jalrano.account.AccountGuard
import com.jalrano.account.AccountStatus
import com.jalrano.account.PhoneCrypto
import com.jalrano.account.ShopLevelMapper
import com.jalrano.account.TradeGate
import com.jalrano.account.UserAccount
import com.jalrano.account.VaidIdGenerator
import com.jalrano.account.VaidShopLevel
import com.jalrano.account.WalletLevel
import com.jalrano.billing.BillOverdueInterceptor
import com.jalrano.billing.BillOverdueInterceptor.Verdict
import com.jalrano.billing.BillSeal
import com.jalrano.billing.ServiceFeeBillingEngine
import com.jalrano.m2.db.M2Database
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Login's account path, the trade gate, shop levels, service-fee bills and the overdue gate. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingAccountTest {
    /**
     * A getter, so every access asks M2Database.get again rather than caching a handle.
     */
    private val db get() = M2Database.get(RuntimeEnvironment.getApplication())
    private val day = 24L * 60 * 60 * 1000

    /**
     * Each test starts on an empty store, logged out as GUEST.
     */
    @Before fun fresh() { resetM2(); AccountGuard.setCurrentStatusProvider { AccountStatus.GUEST } }
    @After fun close() = resetM2()

    /** What LoginActivity.verify does once the mock SMS code matches. */
    private suspend fun login(phone: String): UserAccount {
        val dao = db.userAccountDao()
        // The account is created only when none exists, so a repeat login reuses the same VAID id.
        if (dao.get() == null) {
            dao.insert(UserAccount(phoneNumberEncrypted = PhoneCrypto.encrypt(phone), vaidId = VaidIdGenerator.allocate(dao)))
        }
        dao.activateByLogin()
        // The provider captures this fetched row, so later status changes in the database reach
        // TradeGate only if the provider is set again.
        return dao.get()!!.also { a -> AccountGuard.setCurrentStatusProvider { a.status } }
    }

    @Test
    fun loginAllocatesAnIdAndVerifiesTheAccountWhichOpensTheGates() = runBlocking {
        // A GUEST is blocked on the account even when trading is unlocked.
        assertEquals(TradeGate.Verdict.BLOCKED_BY_ACCOUNT, TradeGate.check(tradeUnlocked = true))
        val account = login("13800138000")
        assertTrue(VaidIdGenerator.isValidFormat(account.vaidId))
        assertEquals(AccountStatus.VERIFIED, account.status)
        // The stored phone field must not contain the plain number.
        assertFalse(account.phoneNumberEncrypted.contains("13800138000"))
        assertEquals(account.vaidId, login("13800138000").vaidId) // a second login keeps the account

        // Once verified, only the invite unlock decides the result.
        assertEquals(TradeGate.Verdict.BLOCKED_BY_INVITE, TradeGate.check(tradeUnlocked = false))
        assertEquals(TradeGate.Verdict.PASS, TradeGate.check(tradeUnlocked = true))

        assertNull(ShopLevelMapper.shopLevelOf(null))
        val l1 = ShopLevelMapper.shopLevelOf(account)!!
        assertEquals(VaidShopLevel.L1, l1)
        // A fresh account maps to L1, which keeps advanced templates locked. A CLASS_2 wallet
        // allows them.
        assertTrue(ShopLevelMapper.checkTemplate(l1, advanced = true) is ShopLevelMapper.TemplateVerdict.Locked)
        val l3 = ShopLevelMapper.shopLevelOf(account.copy(walletLevel = WalletLevel.CLASS_2))!!
        assertEquals(ShopLevelMapper.TemplateVerdict.Allowed, ShopLevelMapper.checkTemplate(l3, advanced = true))
    }

    @Test
    fun billIsSealedAndOverdueBillsWarnThenSuspendUntilPaid() = runBlocking {
        login("13800138000")
        val bills = db.serviceFeeBillDao()
        val accounts = db.userAccountDao()
        // With nowMs = 0, the deadline equals the payment window. 12,345 at 100 gives 123 fen,
        // which fits 100 per 10,000 with the 0.45 fen dropped.
        val bill = ServiceFeeBillingEngine.onOrderCompleted(bills, "order-1", 12_345, 100, nowMs = 0)!!
        assertEquals(123L, bill.amountFen)
        assertEquals(ServiceFeeBillingEngine.PAYMENT_WINDOW_MS, bill.deadlineMs)
        assertTrue(BillSeal.verify(bills.byOrder("order-1")!!))
        assertFalse(BillSeal.verify(bill.copy(amountFen = 1)))
        // A second bill for the same order, or an amount whose fee falls below one fen (49), gives
        // null.
        assertNull(ServiceFeeBillingEngine.onOrderCompleted(bills, "order-1", 12_345, 100, nowMs = 0))
        assertNull(ServiceFeeBillingEngine.onOrderCompleted(bills, "order-2", 49, 100, nowMs = 0))

        var closed = 0
        val close: suspend () -> Unit = { closed++ }
        // Checked one day in, the bill is within its window, so the result is Clear.
        assertEquals(Verdict.Clear, BillOverdueInterceptor.checkAndEnforce(bills, accounts, nowMs = day, closeSellerMode = close))
        // One day past the deadline gives a warning only; the account stays VERIFIED.
        assertEquals(Verdict.Warn(1), BillOverdueInterceptor.checkAndEnforce(bills, accounts, bill.deadlineMs + day, close))
        assertEquals(AccountStatus.VERIFIED, accounts.get()!!.status)
        // Eight days past, the account is suspended and seller mode is closed once.
        assertEquals(Verdict.Suspended(1), BillOverdueInterceptor.checkAndEnforce(bills, accounts, bill.deadlineMs + 8 * day, close))
        assertEquals(1, closed)
        val suspended = accounts.get()!!
        assertEquals(AccountStatus.SUSPENDED, suspended.status)
        AccountGuard.setCurrentStatusProvider { suspended.status }
        assertEquals(TradeGate.Verdict.BLOCKED_BY_ACCOUNT, TradeGate.check(tradeUnlocked = true))

        // Paying the bill lets the next check clear it and restore VERIFIED.
        bills.markPaid(bill.billId, bill.deadlineMs + 8 * day)
        assertEquals(Verdict.Clear, BillOverdueInterceptor.checkAndEnforce(bills, accounts, bill.deadlineMs + 9 * day, close))
        assertEquals(AccountStatus.VERIFIED, accounts.get()!!.status)
    }

    @Test
    fun aTamperedUnpaidBillSuspendsAtOnce() = runBlocking {
        login("13800138000")
        val bills = db.serviceFeeBillDao()
        val bill = ServiceFeeBillingEngine.onOrderCompleted(bills, "order-1", 100_000, 100, nowMs = 0)!!
        // Room rows are plain data: lowering the amount in place keeps the old seal
        db.openHelper.writableDatabase.execSQL("UPDATE service_fee_bill SET amount_fen = 1 WHERE bill_id = ?", arrayOf(bill.billId))
        assertNotEquals(bill.amountFen, bills.byOrder("order-1")!!.amountFen)
        // Checked well before the deadline, a bill whose seal no longer matches still suspends the
        // account. closeSellerMode is left to its default.
        assertEquals(Verdict.Suspended(1), BillOverdueInterceptor.checkAndEnforce(bills, db.userAccountDao(), nowMs = 1))
        assertEquals(AccountStatus.SUSPENDED, db.userAccountDao().get()!!.status)
    }
}
