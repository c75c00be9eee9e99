/*
 * Drives P2PTransactionEngine, a singleton configured through static fields, against a fresh pay
 * database. Payments settle through MockDcepAdapter with no delay, and a PipeChannel pair carries
 * receipts from the buyer's end to the seller's. wire sets every dependency before each test.
 * unwire cancels the scope, clears the fields and puts the fee rate back to 0, so no test sees
 * another's configuration. The tests check fee splitting, the rows stored for a settled payment,
 * and receipt delivery, including a resend once the link is back.
 */
package com.jalrano.data

import android.app.Application
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.PaymentReceiptPayload
import com.jalrano.m3.pay.MockDcepAdapter
import com.jalrano.m3.pay.P2PTransactionEngine
import com.jalrano.m3.pay.PaymentState
import com.jalrano.m3.pay.PaymentType
import com.jalrano.m3.pay.PlatformTaxLedger
import com.jalrano.m3.pay.SplitResult
import com.jalrano.m3.pay.db.M3PayDatabase
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** P2PTransactionEngine wired as VaidApplication wires it, settling through MockDcepAdapter. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PaymentTest {
    private lateinit var db: M3PayDatabase
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * pipes.first is held by A, the buyer, and pipes.second by B, so receipts sent on buyerLink
     * arrive on sellerLink.
     */
    private val pipes = PipeChannel.pair(PEER_A, PEER_B)
    private val buyerLink = P2pMessageLink(pipes.first, peer = PEER_B, self = PEER_A)
    private val sellerLink = P2pMessageLink(pipes.second, peer = PEER_A, self = PEER_B)

    @Before fun wire() {
        db = payDb(RuntimeEnvironment.getApplication())
        // With simulatedDelayMs = 0, the mock adapter settles without waiting.
        P2PTransactionEngine.dcepAdapter = MockDcepAdapter(simulatedDelayMs = 0)
        P2PTransactionEngine.transactionDao = db.transactionDao()
        P2PTransactionEngine.platformRevenueDao = db.platformRevenueDao()
        P2PTransactionEngine.platformTaxLedger = PlatformTaxLedger(db.platformTaxRecordDao())
        P2PTransactionEngine.appScope = scope
        // The engine takes its receipt link from this provider; here it is always the buyer's end.
        P2PTransactionEngine.receiptLinkProvider = { buyerLink }
    }

    @After fun unwire() {
        scope.cancel()
        P2PTransactionEngine.transactionDao = null
        P2PTransactionEngine.platformRevenueDao = null
        P2PTransactionEngine.platformTaxLedger = null
        P2PTransactionEngine.appScope = null
        P2PTransactionEngine.receiptLinkProvider = null
        // The split test raises the rate to 250; resetting it keeps the next test from running at
        // that rate.
        P2PTransactionEngine.platformFeeRateBps = 0
        db.close()
    }

    @Test
    fun splitKeepsBuyerPaidEqualToSellerPlusFee() {
        P2PTransactionEngine.platformFeeRateBps = 250
        // 250 basis points of 999 fen is 24.975, expected as a fee of 25, leaving 974 for the
        // seller. Since 974 + 25 = 999, the buyer pays exactly the seller's share plus the fee.
        assertEquals(SplitResult(PaymentType.SHOP_ORDER, 999, 974, 25, true), P2PTransactionEngine.processPayment(999, PaymentType.SHOP_ORDER))
        // A transfer carries no fee, and its last field is false.
        assertEquals(SplitResult(PaymentType.TRANSFER, 999, 999, 0, false), P2PTransactionEngine.processPayment(999, PaymentType.TRANSFER))
        // An amount of zero throws.
        assertTrue(runCatching { P2PTransactionEngine.processPayment(0, PaymentType.SHOP_ORDER) }.isFailure)
    }

    @Test
    fun paymentStoresRowsAndDeliversTheReceipt() = runBlocking {
        val orderId = UUID.randomUUID()
        // toList collects every state the flow emits; the last must be Success carrying the stored
        // record. 12.34 is stored as 1234 fen.
        val states = P2PTransactionEngine.processPayment(BigDecimal("12.34"), "buyer-h", "seller-h", orderId, PaymentType.SHOP_ORDER).toList()
        val record = (states.last() as PaymentState.Success).record
        assertEquals(BigDecimal("12.34"), record.sellerNetAmount)
        assertEquals(1234L, db.transactionDao().getByOrderId(orderId.toString())!!.totalAmountFen)
        assertEquals(orderId.toString(), db.platformRevenueDao().getAll().single().orderId)
        assertEquals(orderId.toString(), db.platformTaxRecordDao().getAllOrdered().single().orderId)
        // After one recorded payment, verifyChain is expected to return null.
        assertNull(P2PTransactionEngine.platformTaxLedger!!.verifyChain())

        P2PTransactionEngine.onPaymentSuccess(record)
        // onPaymentSuccess sends the receipt through buyerLink, so it shows up in sellerLink's
        // stream.
        val receipt = withTimeout(5_000) { sellerLink.incoming().first() }.payload as PaymentReceiptPayload
        assertEquals(orderId.toString(), receipt.orderId)
        assertEquals(1234L, receipt.amountMinorUnits)

        // an amount finer than one fen fails before settling and stores nothing
        val bad = P2PTransactionEngine.processPayment(BigDecimal("1.234"), "buyer-h", "seller-h", paymentType = PaymentType.SHOP_ORDER).toList()
        // 1.234 includes a tenth of a fen, so the flow ends Failed and the table still holds only
        // the first payment's row.
        assertTrue(bad.last() is PaymentState.Failed)
        assertEquals(1, db.transactionDao().getAll().size)
    }

    @Test
    fun receiptWaitsWhileTheLinkIsDownAndIsResentLater() = runBlocking {
        val orderId = UUID.randomUUID()
        val record = (P2PTransactionEngine.processPayment(BigDecimal("5.00"), "buyer-h", "seller-h", orderId, PaymentType.SHOP_ORDER)
            .toList().last() as PaymentState.Success).record
        // With the buyer's end down, PipeChannel.send returns a failure, so the receipt cannot go
        // out.
        pipes.first.up = false
        P2PTransactionEngine.onPaymentSuccess(record)
        // The receipt is handled on the engine's scope, so the test polls every 20 ms, for at most
        // 5 s, until the row becomes receipt-pending.
        withTimeout(5_000) {
            while (db.transactionDao().getReceiptPending().isEmpty()) delay(20)
        }
        pipes.first.up = true
        // With the link up again, exactly one pending receipt is resent, and the row returns to
        // SUCCESS.
        assertEquals(1, P2PTransactionEngine.resendPendingReceipts())
        assertEquals("SUCCESS", db.transactionDao().getByOrderId(orderId.toString())!!.status)
        val receipt = withTimeout(5_000) { sellerLink.incoming().first() }.payload as PaymentReceiptPayload
        assertEquals(500L, receipt.amountMinorUnits)
    }
}
