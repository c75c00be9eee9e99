/*
 * Declares the Room database for payment data: six entity tables at schema version 8, one abstract
 * DAO accessor per table, and hand-written migrations that each move the schema up by exactly one
 * version. Each Migration runs raw SQL on SupportSQLiteDatabase. When the migrations are
 * registered with the builder, Room chains them from the installed version up to 8, so a device on
 * version 3 runs 3→4 through 7→8 in that order. Monetary columns are stored as INTEGER with a _fen
 * suffix rather than as decimals.
 */
package com.jalrano.m3.pay.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version requires a matching Migration(8, 9) on the same chain. Otherwise Room finds no
 * upgrade path when it opens an existing database. With exportSchema = false, no schema JSON is
 * written at build time.
 */
@Database(
    entities = [
        TransactionEntity::class,
        PlatformRevenueEntity::class,
        PlatformTaxRecordEntity::class,
        TradeAttestationEntity::class,
        ShopItemEntity::class,
        UserEntity::class
    ],
    version = 8,
    exportSchema = false
)
abstract class M3PayDatabase : RoomDatabase() {

    /**
     * Room generates the bodies of these abstract accessors. Callers reach each table only through
     * the returned DAO.
     */
    abstract fun transactionDao(): TransactionDao
    abstract fun platformRevenueDao(): PlatformRevenueDao
    abstract fun platformTaxRecordDao(): PlatformTaxRecordDao
    abstract fun tradeAttestationDao(): TradeAttestationDao
    abstract fun shopItemDao(): ShopItemDao
    abstract fun userDao(): UserDao

    /**
     * The migrations are public vals in the companion so that the database builder can refer to
     * them without an instance.
     */
    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite allows ADD COLUMN with NOT NULL only when a DEFAULT is given. Every
                // existing row receives 0 here.
                db.execSQL("ALTER TABLE m3_transactions ADD COLUMN is_payee INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Version 3: Rebuilds m3_transactions with a unique order_id index
         * and adds the platform_revenue table.
         *
         *  1. Create m3_transactions_new.
         *  2. Copy all rows from m3_transactions.
         *  3. Drop the old table, rename the new one.
         *  4. Create the unique order_id index + timestamp index.
         *  5. Create platform_revenue and backfill from existing SUCCESS records.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // The steps must stay in this order. Each step depends on the table shape left by the
            // one before it, and the backfill reads the swapped table. If two copied rows share an
            // order_id, the unique index in step 4 fails and the migration throws. The copy lists
            // id explicitly, so existing row ids survive the rebuild.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. New table
                db.execSQL("""
                    CREATE TABLE m3_transactions_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        order_id TEXT NOT NULL,
                        buyer_wallet_hash TEXT NOT NULL,
                        seller_wallet_hash TEXT NOT NULL,
                        total_amount_fen INTEGER NOT NULL,
                        seller_net_fen INTEGER NOT NULL,
                        platform_fee_fen INTEGER NOT NULL,
                        timestamp_ms INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        is_payee INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())

                // 2. Copy all rows
                db.execSQL("""
                    INSERT INTO m3_transactions_new
                        (id, order_id, buyer_wallet_hash, seller_wallet_hash,
                         total_amount_fen, seller_net_fen, platform_fee_fen,
                         timestamp_ms, status, is_payee)
                    SELECT id, order_id, buyer_wallet_hash, seller_wallet_hash,
                           total_amount_fen, seller_net_fen, platform_fee_fen,
                           timestamp_ms, status, is_payee
                    FROM m3_transactions
                """.trimIndent())

                // 3. Swap tables
                db.execSQL("DROP TABLE m3_transactions")
                // The rename must come after the drop, because the target name is still taken
                // until then. After it, queries against m3_transactions hit the rebuilt table.
                db.execSQL("ALTER TABLE m3_transactions_new RENAME TO m3_transactions")

                // 4. Recreate indexes
                db.execSQL("CREATE UNIQUE INDEX index_m3_transactions_order_id ON m3_transactions (order_id)")
                // Index names follow Room's index_<table>_<column> pattern.
                db.execSQL("CREATE INDEX index_m3_transactions_timestamp_ms ON m3_transactions (timestamp_ms)")

                // 5. Platform revenue table
                db.execSQL("""
                    CREATE TABLE platform_revenue (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        order_id TEXT NOT NULL,
                        platform_fee_fen INTEGER NOT NULL,
                        transaction_time_ms INTEGER NOT NULL
                    )
                """.trimIndent())
                // This unique index makes PlatformRevenueDao.insertIgnore skip a second revenue
                // row for the same order. It also lets the backfill below insert at most one row
                // per order_id.
                db.execSQL("CREATE UNIQUE INDEX index_platform_revenue_order_id ON platform_revenue (order_id)")
                // This index serves the range filter and the descending sort in getBetween.
                db.execSQL("CREATE INDEX index_platform_revenue_transaction_time_ms ON platform_revenue (transaction_time_ms)")

                // Backfill revenue from non-payee SUCCESS records
                db.execSQL("""
                    INSERT INTO platform_revenue (order_id, platform_fee_fen, transaction_time_ms)
                    SELECT order_id, platform_fee_fen, timestamp_ms
                    FROM m3_transactions
                    WHERE is_payee = 0 AND status = 'SUCCESS'
                """.trimIndent())
            }
        }

        /**
         * Version 4: Adds the trade_attestations table, with a unique
         * index on order_id.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            // The new table starts empty, and nothing is backfilled for earlier trades.
            override fun migrate(db: SupportSQLiteDatabase) {
                // request_* and accept_* each store a Base64 signature beside its JSON payload.
                // Only note may be NULL.
                db.execSQL("""
                    CREATE TABLE trade_attestations (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        order_id TEXT NOT NULL,
                        buyer_ref TEXT NOT NULL,
                        seller_ref TEXT NOT NULL,
                        amount_fen INTEGER NOT NULL,
                        note TEXT,
                        agreed_at_ms INTEGER NOT NULL,
                        request_at_ms INTEGER NOT NULL,
                        request_sig_b64 TEXT NOT NULL,
                        request_payload_json TEXT NOT NULL,
                        accept_sig_b64 TEXT NOT NULL,
                        accept_payload_json TEXT NOT NULL
                    )
                """.trimIndent())
                // The unique order_id allows at most one attestation per order.
                db.execSQL("CREATE UNIQUE INDEX index_trade_attestations_order_id ON trade_attestations (order_id)")
                // This index supports lookups and ordering by agreed_at_ms.
                db.execSQL("CREATE INDEX index_trade_attestations_agreed_at_ms ON trade_attestations (agreed_at_ms)")
            }
        }

        /**
         * Version 5: Adds payment_type + is_real_transaction columns to
         * m3_transactions and creates the users table.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            // Existing transactions receive payment_type 'SHOP_ORDER'. That matches the
            // PaymentType.SHOP_ORDER default of TransactionRecord.paymentType.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Add payment_type and is_real_transaction to transactions
                db.execSQL("ALTER TABLE m3_transactions ADD COLUMN payment_type TEXT NOT NULL DEFAULT 'SHOP_ORDER'")
                // Every row that exists before this migration is marked as a real transaction (1).
                db.execSQL("ALTER TABLE m3_transactions ADD COLUMN is_real_transaction INTEGER NOT NULL DEFAULT 1")

                // Create users table
                db.execSQL("""
                    CREATE TABLE users (
                        peer_ref TEXT PRIMARY KEY NOT NULL,
                        is_seller_active INTEGER NOT NULL DEFAULT 0,
                        credit_score INTEGER NOT NULL DEFAULT 100
                    )
                """.trimIndent())
            }
        }

        /**
         * Version 6: Adds invitation fields to users and pickup timestamp to transactions.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            // These nullable columns are added without defaults, so existing users and
            // transactions get NULL.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE users ADD COLUMN invitation_code TEXT")
                db.execSQL("ALTER TABLE users ADD COLUMN invited_by TEXT")
                // A NULL picked_up_at_ms on old rows means no pickup time was recorded.
                db.execSQL("ALTER TABLE m3_transactions ADD COLUMN picked_up_at_ms INTEGER")
                // Shop item listings
                db.execSQL("""
                    CREATE TABLE shop_items (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        owner_ref TEXT NOT NULL,
                        title TEXT NOT NULL,
                        category TEXT NOT NULL,
                        price_fen INTEGER NOT NULL,
                        original_price_fen INTEGER NOT NULL DEFAULT 0,
                        description TEXT,
                        geohash TEXT NOT NULL DEFAULT '',
                        created_at_ms INTEGER NOT NULL,
                        active INTEGER NOT NULL DEFAULT 1
                    )
                """.trimIndent())
                // Three separate single-column indexes follow. A query filtering on two of these
                // columns still uses only one of them.
                db.execSQL("CREATE INDEX index_shop_items_category ON shop_items (category)")
                db.execSQL("CREATE INDEX index_shop_items_owner_ref ON shop_items (owner_ref)")
                db.execSQL("CREATE INDEX index_shop_items_created_at_ms ON shop_items (created_at_ms)")
            }
        }

        /**
         * Version 7: Adds delivery_price_fen to shop_items.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            // This migration is a single ADD COLUMN, with no table rebuild.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing listings get a delivery price of 0 fen.
                db.execSQL("ALTER TABLE shop_items ADD COLUMN delivery_price_fen INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Version 8: Adds wallet_address to users and creates the
         * platform_tax_records table.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            // The column addition and the new table are independent. Either could run first.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing users get a NULL wallet_address.
                db.execSQL("ALTER TABLE users ADD COLUMN wallet_address TEXT")
                // Both prev_hash and record_hash are NOT NULL with no default, so every insert
                // must supply them.
                db.execSQL("""
                    CREATE TABLE platform_tax_records (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        order_id TEXT NOT NULL,
                        type TEXT NOT NULL,
                        amount_fen INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        timestamp_ms INTEGER NOT NULL,
                        prev_hash TEXT NOT NULL,
                        record_hash TEXT NOT NULL
                    )
                """.trimIndent())
                // Only one tax record can exist per order_id. Inserting a second one fails unless
                // the insert uses a conflict strategy.
                db.execSQL("CREATE UNIQUE INDEX index_platform_tax_records_order_id ON platform_tax_records (order_id)")
                // This timestamp index supports time-range scans of tax records.
                db.execSQL("CREATE INDEX index_platform_tax_records_timestamp_ms ON platform_tax_records (timestamp_ms)")
            }
        }
    }
}
