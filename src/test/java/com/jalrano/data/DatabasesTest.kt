/*
 * Exercises the two Room databases end to end under Robolectric: the chat database reached through
 * the process-wide M2Database.get, and the pay database built by payDb with its migration chain.
 * Each test writes rows through the DAOs and reads them back. The two migration tests first build
 * an old file with raw SQLite, so opening it must run every migration. The chat database instance
 * is shared per process, so resetM2 runs before and after each test to close it and make the next
 * get open the file anew.
 */
package com.jalrano.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.jalrano.account.AccountStatus
import com.jalrano.account.UserAccount
import com.jalrano.billing.BillStatus
import com.jalrano.billing.ServiceFeeBill
import com.jalrano.m2.db.ContactPhotoEntity
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.db.MessageEntity
import com.jalrano.m3.pay.db.PlatformRevenueEntity
import com.jalrano.m3.pay.db.ShopItemEntity
import com.jalrano.m3.pay.db.TradeAttestationEntity
import com.jalrano.m3.pay.db.TransactionEntity
import com.jalrano.m3.pay.db.UserEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Both databases open through their committed _Impl classes, migrate from version 1, and every DAO the app calls works. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabasesTest {
    /**
     * A getter rather than a stored value, so each access returns the application Robolectric has
     * set up for the running test.
     */
    private val ctx: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Clearing the cached instance on both sides means a test never reuses a connection opened by
     * another test. The migration test also needs the file free of Room's connection while it
     * edits it.
     */
    @Before fun fresh() = resetM2()
    @After fun close() = resetM2()

    @Test
    fun m2OpensAtVersion6AndItsDaosWork() = runBlocking {
        val db = M2Database.get(ctx)
        val messages = db.messageDao()
        // insert returns the new row id, which updateType uses below to turn this pending row into
        // an outgoing one.
        val id = messages.insert(MessageEntity(peerRef = "p1", type = "outgoing_pending", text = "hi", timestampMs = 2))
        messages.insert(MessageEntity(peerRef = "p1", type = "incoming", text = "yo", timestampMs = 1))
        messages.insert(MessageEntity(peerRef = "p2", type = "system", text = "", timestampMs = 3))
        messages.updateType(id, "outgoing")
        // Rows come back in timestamp order, not insert order: "yo" at 1 ms comes before "hi" at 2
        // ms even though it was inserted second.
        assertEquals(listOf("yo", "hi"), messages.getMessagesByPeer("p1").map { it.text })
        // The last row is "hi", so this checks that updateType changed the row picked by its id.
        assertEquals("outgoing", messages.getMessagesByPeer("p1").last().type)
        assertEquals(setOf("p1", "p2"), messages.getAllPeers().toSet())
        assertEquals(2, messages.observeMessagesByPeer("p1").first().size)
        // Only p1's two rows are removed; p2's system row is the one getAll still finds.
        messages.deleteMessagesByPeer("p1")
        assertEquals(1, messages.getAll().size)

        val contacts = db.contactDao()
        // The null argument leaves phone unset, which assertNull checks below along with the
        // remark and the nickname written by setPeerProfile.
        contacts.upsertRemarkFields("p1", "Ann", null, "memo", 10)
        contacts.setPeerProfile("p1", "nick", null, null, 11)
        contacts.replaceTags("p1", listOf("friend", "shop"))
        val photoId = contacts.addPhoto(ContactPhotoEntity(peerRef = "p1", path = "/x.jpg", addedMs = 12))
        val c = contacts.get("p1")!!
        assertEquals("Ann", c.remark); assertNull(c.phone); assertEquals("nick", c.peerNickname)
        // Sorted, because the order in which tags come back is not what is being checked.
        assertEquals(listOf("friend", "shop"), contacts.tags("p1").sorted())
        contacts.deletePhoto(photoId)
        assertTrue(contacts.photos("p1").isEmpty())

        val accounts = db.userAccountDao()
        accounts.insert(UserAccount(phoneNumberEncrypted = "x", vaidId = "vaid-abc234"))
        assertEquals(1, accounts.countByVaidId("vaid-abc234"))
        // activateByLogin returns the number of rows it changed; exactly one account exists, so 1.
        assertEquals(1, accounts.activateByLogin())
        assertEquals(AccountStatus.VERIFIED, accounts.get()!!.status)

        val bills = db.serviceFeeBillDao()
        val bill = ServiceFeeBill("b1", "o1", 100, createdMs = 0, deadlineMs = 50, seal = "s")
        // An ignore-on-conflict insert that succeeds returns a positive row id.
        assertTrue(bills.insertIgnore(bill) > 0)
        assertEquals(-1L, bills.insertIgnore(bill.copy(billId = "b2"))) // one bill per order
        // The bill's deadline is 50, so a cutoff of 60 marks it overdue. markPaid then acts on
        // that overdue bill and leaves nothing in unpaid.
        assertEquals(1, bills.markOverdue(60))
        assertEquals(BillStatus.OVERDUE, bills.byOrder("o1")!!.status)
        assertEquals(1, bills.markPaid("b1", 70))
        assertTrue(bills.unpaid().isEmpty())
    }

    @Test
    fun m2CreatedAtVersion1MigratesKeepingRows() = runBlocking {
        // A version-1 file: the v6 schema without the tables that migrations 1->6 add.
        M2Database.get(ctx).openHelper.writableDatabase.version
        // The get above created the file at the current version. resetM2 closes it so raw SQLite
        // can rewrite it without Room holding a connection.
        resetM2()
        SQLiteDatabase.openDatabase(ctx.getDatabasePath(M2Database.DB_NAME).path, null, SQLiteDatabase.OPEN_READWRITE).use { v1 ->
            for (t in listOf("contact", "contact_tag", "contact_photo", "user_account", "service_fee_bill", "room_master_table")) {
                // Dropping these leaves only what a version-1 file had, so each later migration
                // must create its table again.
                v1.execSQL("DROP TABLE `$t`")
            }
            // A row written before migrating, which has to survive the migration.
            v1.execSQL("INSERT INTO messages (peer_ref, type, text, timestamp_ms) VALUES ('p1', 'incoming', 'old', 1)")
            // Setting the user version to 1 is what makes the next Room open run the migrations
            // starting from 1.
            v1.version = 1
        }
        val db = M2Database.get(ctx)
        assertEquals("old", db.messageDao().getAll().single().text)
        // This insert can only succeed if a migration recreated the dropped user_account table.
        db.userAccountDao().insert(UserAccount(phoneNumberEncrypted = "x", vaidId = "vaid-abc234"))
        assertEquals(6, db.openHelper.readableDatabase.version)
    }

    @Test
    fun payDbOpensAtVersion8MigratesFromVersion1AndItsDaosWork() = runBlocking {
        // The version-1 file is built by hand with only the transactions table. mkdirs creates the
        // databases directory, because nothing has been opened there yet in this test.
        SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("vaid-m3-pay.db").apply { parentFile!!.mkdirs() }, null).use { v1 ->
            v1.execSQL("CREATE TABLE m3_transactions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, order_id TEXT NOT NULL, buyer_wallet_hash TEXT NOT NULL, seller_wallet_hash TEXT NOT NULL, total_amount_fen INTEGER NOT NULL, seller_net_fen INTEGER NOT NULL, platform_fee_fen INTEGER NOT NULL, timestamp_ms INTEGER NOT NULL, status TEXT NOT NULL)")
            // One successful payment with a 1 fen platform fee, which the backfill turns into the
            // total of 1 checked below.
            v1.execSQL("INSERT INTO m3_transactions (order_id, buyer_wallet_hash, seller_wallet_hash, total_amount_fen, seller_net_fen, platform_fee_fen, timestamp_ms, status) VALUES ('old', 'b', 's', 100, 99, 1, 5, 'SUCCESS')")
            v1.version = 1
        }
        val db = payDb(ctx)
        assertEquals(8, db.openHelper.readableDatabase.version)
        // the v2->v3 backfill turns the old successful payment into platform revenue
        assertEquals(1L, db.platformRevenueDao().totalRevenueFen())
        // a range keeps the row stamped at its end, newest first
        db.platformRevenueDao().insertIgnore(PlatformRevenueEntity(orderId = "late", platformFeeFen = 2, transactionTimeMs = 9))
        // Both ends of the range are included: "old" at 5 ms and "late" at 9 ms are both returned.
        assertEquals(listOf("late", "old"), db.platformRevenueDao().getBetween(5, 9).map { it.orderId })

        val tx = db.transactionDao()
        assertEquals(1L, tx.getByOrderId("old")!!.platformFeeFen)
        tx.insert(TransactionEntity(orderId = "o2", buyerWalletHash = "b", sellerWalletHash = "s", totalAmountFen = 500,
            sellerNetFen = 500, platformFeeFen = 0, timestampMs = 6, status = "SUCCESS", isPayee = true))
        // Returns the count of rows stamped: 1 the first time.
        assertEquals(1, tx.markPickedUp("o2", 9))
        assertEquals(0, tx.markPickedUp("o2", 10)) // stamped once
        tx.updateStatus("o2", "RECEIPT_PENDING")
        // After updateStatus, o2 is the only receipt-pending row; "old" is still SUCCESS.
        assertEquals(listOf("o2"), tx.getReceiptPending().map { it.orderId })

        val users = db.userDao()
        users.insertIgnore(UserEntity(peerRef = "p1", isSellerActive = true, creditScore = 95))
        users.setSellerActive("p1", false)
        assertFalse(users.get("p1")!!.isSellerActive)
        users.rewardFulfillment("p1", 10) // a fulfillment reactivates the seller
        users.markDefault("p1", 30)
        users.setInvitation("p1", "CODE", null)
        val u = users.get("p1")!!
        // The expected score of 70 is not 95 + 10 − 30 = 75, so the reward and default calls do
        // more than add and subtract their arguments. The seller flag turned off above is back on.
        assertTrue(u.isSellerActive); assertEquals(70, u.creditScore); assertEquals("CODE", u.invitationCode)

        val items = db.shopItemDao()
        items.insert(ShopItemEntity(ownerRef = "p1", title = "phone", category = "手机", priceFen = 100, createdAtMs = 1))
        items.insert(ShopItemEntity(ownerRef = "p2", title = "sofa", category = "家具", priceFen = 200, createdAtMs = 2))
        // Both items count as active although the test set no flag for it.
        assertEquals(2, items.getAllActive().size)
        assertEquals("phone", items.getActiveByCategory("手机").single().title)
        assertEquals("sofa", items.getByOwner("p2").single().title)

        val att = TradeAttestationEntity(orderId = "o2", buyerRef = "b", sellerRef = "s", amountFen = 500, note = null,
            agreedAtMs = 2, requestAtMs = 1, requestSigB64 = "r", requestPayloadJson = "{}", acceptSigB64 = "a", acceptPayloadJson = "{}")
        assertTrue(db.tradeAttestationDao().insertIgnore(att) > 0)
        // Inserting the same attestation again is ignored and returns -1, leaving one row.
        assertEquals(-1L, db.tradeAttestationDao().insertIgnore(att))
        assertEquals(1, db.tradeAttestationDao().getAll().size)
        // The pay database is built by payDb, not held by the M2 singleton, so the test closes it
        // itself.
        db.close()
    }
}
