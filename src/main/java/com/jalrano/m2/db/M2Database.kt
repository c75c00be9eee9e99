/*
 * Holds the app's single Room database over ten entity tables and hands out their DAOs. Callers
 * reach it through get, which builds one instance lazily on the application context and reuses it
 * afterwards. Opening an older file runs the chained Migration objects one step at a time up to
 * VERSION. Each step adds tables, indexes or nullable columns with raw SQL that has to match what
 * the annotated entities declare.
 */
package com.jalrano.m2.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.jalrano.account.UserAccount
import com.jalrano.account.UserAccountDao
import com.jalrano.billing.ServiceFeeBill
import com.jalrano.billing.ServiceFeeBillDao

/**
 * Room generates the implementation from this list. The builder sets no destructive fallback, so
 * raising VERSION without a matching migration leaves older installs unable to open the file.
 */
@Database(
    entities = [
        LocalIdentityEntity::class, PeerEntity::class, ProductEntity::class,
        MessageEntity::class, OrderEntity::class, ContactEntity::class,
        ContactTagEntity::class, ContactPhotoEntity::class,
        UserAccount::class, ServiceFeeBill::class,
    ],
    version = M2Database.VERSION,
    exportSchema = false,
)
@TypeConverters(M2Converters::class)
abstract class M2Database : RoomDatabase() {
    abstract fun localIdentityDao(): LocalIdentityDao
    abstract fun peerDao(): PeerDao
    abstract fun productDao(): ProductDao
    abstract fun messageDao(): MessageDao
    abstract fun orderDao(): OrderDao
    abstract fun contactDao(): ContactDao
    abstract fun userAccountDao(): UserAccountDao
    abstract fun serviceFeeBillDao(): ServiceFeeBillDao

    companion object {
        /**
         * Changing this name would open a fresh empty database instead of migrating the existing
         * file.
         */
        const val DB_NAME = "vaid_m2.db"
        // 2: +联系人 3: +个人账号 4: +钱包等级 5: +服务费账单
        // 6: +服务费账单印章
        const val VERSION = 6

        /**
         * Volatile so a thread reading outside the lock sees a fully built instance that another
         * thread published.
         */
        @Volatile private var instance: M2Database? = null

        fun get(context: Context): M2Database = instance ?: synchronized(this) {
            // The second check inside the lock means two racing first callers build only one
            // database; applicationContext keeps the singleton from holding a short-lived context.
            instance ?: build(context.applicationContext).also { instance = it }
        }

        /**
         * Room chains these in sequence, so a version 3 file runs 3_4, 4_5 and 5_6 in that order.
         */
        private fun build(context: Context): M2Database =
            Room.databaseBuilder(context, M2Database::class.java, DB_NAME)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                .build()

        internal val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets this step run against a file that already has the table
                // without failing.
                db.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`peer_ref` TEXT NOT NULL, `remark` TEXT, `phone` TEXT, `memo` TEXT, `peer_nickname` TEXT, `peer_avatar_path` TEXT, `peer_avatar_hash` TEXT, `updated_ms` INTEGER NOT NULL, PRIMARY KEY(`peer_ref`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `contact_tag` (`peer_ref` TEXT NOT NULL, `tag` TEXT NOT NULL, PRIMARY KEY(`peer_ref`, `tag`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_tag_tag` ON `contact_tag` (`tag`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `contact_photo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `peer_ref` TEXT NOT NULL, `path` TEXT NOT NULL, `added_ms` INTEGER NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_photo_peer_ref` ON `contact_photo` (`peer_ref`)")
            }
        }

        internal val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `user_account` (`id` INTEGER NOT NULL, `phone_encrypted` TEXT NOT NULL, `vaid_id` TEXT NOT NULL, `wallet_hash` TEXT, `status` TEXT NOT NULL, `create_time_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_user_account_vaid_id` ON `user_account` (`vaid_id`)")
            }
        }

        internal val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get NULL in the new column.
                db.execSQL("ALTER TABLE `user_account` ADD COLUMN `wallet_level` TEXT")
            }
        }

        internal val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `service_fee_bill` (`bill_id` TEXT NOT NULL, `order_id` TEXT NOT NULL, `amount_fen` INTEGER NOT NULL, `created_ms` INTEGER NOT NULL, `deadline_ms` INTEGER NOT NULL, `status` TEXT NOT NULL, `paid_ms` INTEGER, PRIMARY KEY(`bill_id`))")
                // The unique index allows at most one bill per order_id; a second bill for the
                // same order violates it.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_service_fee_bill_order_id` ON `service_fee_bill` (`order_id`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_service_fee_bill_status` ON `service_fee_bill` (`status`)")
            }
        }

        internal val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Bills created before version 6 keep a NULL seal.
                db.execSQL("ALTER TABLE `service_fee_bill` ADD COLUMN `seal` TEXT")
            }
        }

        /**
         * Lists the same five steps as the builder, in version order.
         */
        internal val ALL_MIGRATIONS = arrayOf(
            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
        )
    }
}
