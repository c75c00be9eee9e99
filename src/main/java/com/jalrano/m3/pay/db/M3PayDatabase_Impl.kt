package com.jalrano.m3.pay.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class M3PayDatabase_Impl : M3PayDatabase() {
  private val _transactionDao: Lazy<TransactionDao> = lazy {
    TransactionDao_Impl(this)
  }

  private val _platformRevenueDao: Lazy<PlatformRevenueDao> = lazy {
    PlatformRevenueDao_Impl(this)
  }

  private val _tradeAttestationDao: Lazy<TradeAttestationDao> = lazy {
    TradeAttestationDao_Impl(this)
  }

  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  private val _shopItemDao: Lazy<ShopItemDao> = lazy {
    ShopItemDao_Impl(this)
  }

  private val _platformTaxRecordDao: Lazy<PlatformTaxRecordDao> = lazy {
    PlatformTaxRecordDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8,
        "c1ab4ec382d2627c9af5a82e05049f64", "3b344ac51bf0c0ff3bb5dadbc742286b") {
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `m3_transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT NOT NULL, `buyer_wallet_hash` TEXT NOT NULL, `seller_wallet_hash` TEXT NOT NULL, `total_amount_fen` INTEGER NOT NULL, `seller_net_fen` INTEGER NOT NULL, `platform_fee_fen` INTEGER NOT NULL, `timestamp_ms` INTEGER NOT NULL, `status` TEXT NOT NULL, `is_payee` INTEGER NOT NULL DEFAULT 0, `payment_type` TEXT NOT NULL DEFAULT 'SHOP_ORDER', `is_real_transaction` INTEGER NOT NULL DEFAULT 1, `picked_up_at_ms` INTEGER)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_m3_transactions_order_id` ON `m3_transactions` (`order_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_m3_transactions_timestamp_ms` ON `m3_transactions` (`timestamp_ms`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `platform_revenue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT NOT NULL, `platform_fee_fen` INTEGER NOT NULL, `transaction_time_ms` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_platform_revenue_order_id` ON `platform_revenue` (`order_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_platform_revenue_transaction_time_ms` ON `platform_revenue` (`transaction_time_ms`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trade_attestations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT NOT NULL, `buyer_ref` TEXT NOT NULL, `seller_ref` TEXT NOT NULL, `amount_fen` INTEGER NOT NULL, `note` TEXT, `agreed_at_ms` INTEGER NOT NULL, `request_at_ms` INTEGER NOT NULL, `request_sig_b64` TEXT NOT NULL, `request_payload_json` TEXT NOT NULL, `accept_sig_b64` TEXT NOT NULL, `accept_payload_json` TEXT NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_trade_attestations_order_id` ON `trade_attestations` (`order_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trade_attestations_agreed_at_ms` ON `trade_attestations` (`agreed_at_ms`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`peer_ref` TEXT NOT NULL, `is_seller_active` INTEGER NOT NULL DEFAULT 0, `credit_score` INTEGER NOT NULL DEFAULT 100, `invitation_code` TEXT, `invited_by` TEXT, `wallet_address` TEXT, PRIMARY KEY(`peer_ref`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `shop_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `owner_ref` TEXT NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `price_fen` INTEGER NOT NULL, `original_price_fen` INTEGER NOT NULL DEFAULT 0, `delivery_price_fen` INTEGER NOT NULL DEFAULT 0, `description` TEXT, `geohash` TEXT NOT NULL DEFAULT '', `created_at_ms` INTEGER NOT NULL, `active` INTEGER NOT NULL DEFAULT 1)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_shop_items_category` ON `shop_items` (`category`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_shop_items_owner_ref` ON `shop_items` (`owner_ref`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_shop_items_created_at_ms` ON `shop_items` (`created_at_ms`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `platform_tax_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT NOT NULL, `type` TEXT NOT NULL, `amount_fen` INTEGER NOT NULL, `status` TEXT NOT NULL, `timestamp_ms` INTEGER NOT NULL, `prev_hash` TEXT NOT NULL, `record_hash` TEXT NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_platform_tax_records_order_id` ON `platform_tax_records` (`order_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_platform_tax_records_timestamp_ms` ON `platform_tax_records` (`timestamp_ms`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c1ab4ec382d2627c9af5a82e05049f64')")
      }

      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `m3_transactions`")
        connection.execSQL("DROP TABLE IF EXISTS `platform_revenue`")
        connection.execSQL("DROP TABLE IF EXISTS `trade_attestations`")
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `shop_items`")
        connection.execSQL("DROP TABLE IF EXISTS `platform_tax_records`")
      }

      public override fun onOpen(connection: SQLiteConnection): Unit {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsM3Transactions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsM3Transactions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsM3Transactions.put("order_id", TableInfo.Column("order_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsM3Transactions.put("buyer_wallet_hash", TableInfo.Column("buyer_wallet_hash",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsM3Transactions.put("seller_wallet_hash", TableInfo.Column("seller_wallet_hash",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsM3Transactions.put("total_amount_fen", TableInfo.Column("total_amount_fen",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsM3Transactions.put("seller_net_fen", TableInfo.Column("seller_net_fen", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsM3Transactions.put("platform_fee_fen", TableInfo.Column("platform_fee_fen",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsM3Transactions.put("timestamp_ms", TableInfo.Column("timestamp_ms", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsM3Transactions.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsM3Transactions.put("is_payee", TableInfo.Column("is_payee", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsM3Transactions.put("payment_type", TableInfo.Column("payment_type", "TEXT", true, 0,
            "'SHOP_ORDER'", TableInfo.CREATED_FROM_ENTITY))
        _columnsM3Transactions.put("is_real_transaction", TableInfo.Column("is_real_transaction",
            "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsM3Transactions.put("picked_up_at_ms", TableInfo.Column("picked_up_at_ms", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysM3Transactions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesM3Transactions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesM3Transactions.add(TableInfo.Index("index_m3_transactions_order_id", true,
            listOf("order_id"), listOf("ASC")))
        _indicesM3Transactions.add(TableInfo.Index("index_m3_transactions_timestamp_ms", false,
            listOf("timestamp_ms"), listOf("ASC")))
        val _infoM3Transactions: TableInfo = TableInfo("m3_transactions", _columnsM3Transactions,
            _foreignKeysM3Transactions, _indicesM3Transactions)
        val _existingM3Transactions: TableInfo = read(connection, "m3_transactions")
        if (!_infoM3Transactions.equals(_existingM3Transactions)) {
          return ValidationResult(false, """
              |m3_transactions(com.jalrano.m3.pay.db.TransactionEntity).
              | Expected:
              |""".trimMargin() + _infoM3Transactions + """
              |
              | Found:
              |""".trimMargin() + _existingM3Transactions)
        }
        val _columnsPlatformRevenue: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPlatformRevenue.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlatformRevenue.put("order_id", TableInfo.Column("order_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlatformRevenue.put("platform_fee_fen", TableInfo.Column("platform_fee_fen",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlatformRevenue.put("transaction_time_ms", TableInfo.Column("transaction_time_ms",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlatformRevenue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlatformRevenue: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPlatformRevenue.add(TableInfo.Index("index_platform_revenue_order_id", true,
            listOf("order_id"), listOf("ASC")))
        _indicesPlatformRevenue.add(TableInfo.Index("index_platform_revenue_transaction_time_ms",
            false, listOf("transaction_time_ms"), listOf("ASC")))
        val _infoPlatformRevenue: TableInfo = TableInfo("platform_revenue",
            _columnsPlatformRevenue, _foreignKeysPlatformRevenue, _indicesPlatformRevenue)
        val _existingPlatformRevenue: TableInfo = read(connection, "platform_revenue")
        if (!_infoPlatformRevenue.equals(_existingPlatformRevenue)) {
          return ValidationResult(false, """
              |platform_revenue(com.jalrano.m3.pay.db.PlatformRevenueEntity).
              | Expected:
              |""".trimMargin() + _infoPlatformRevenue + """
              |
              | Found:
              |""".trimMargin() + _existingPlatformRevenue)
        }
        val _columnsTradeAttestations: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTradeAttestations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeAttestations.put("order_id", TableInfo.Column("order_id", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeAttestations.put("buyer_ref", TableInfo.Column("buyer_ref", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeAttestations.put("seller_ref", TableInfo.Column("seller_ref", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeAttestations.put("amount_fen", TableInfo.Column("amount_fen", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeAttestations.put("note", TableInfo.Column("note", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeAttestations.put("agreed_at_ms", TableInfo.Column("agreed_at_ms", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeAttestations.put("request_at_ms", TableInfo.Column("request_at_ms", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeAttestations.put("request_sig_b64", TableInfo.Column("request_sig_b64", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeAttestations.put("request_payload_json",
            TableInfo.Column("request_payload_json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeAttestations.put("accept_sig_b64", TableInfo.Column("accept_sig_b64", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeAttestations.put("accept_payload_json",
            TableInfo.Column("accept_payload_json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTradeAttestations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTradeAttestations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTradeAttestations.add(TableInfo.Index("index_trade_attestations_order_id", true,
            listOf("order_id"), listOf("ASC")))
        _indicesTradeAttestations.add(TableInfo.Index("index_trade_attestations_agreed_at_ms",
            false, listOf("agreed_at_ms"), listOf("ASC")))
        val _infoTradeAttestations: TableInfo = TableInfo("trade_attestations",
            _columnsTradeAttestations, _foreignKeysTradeAttestations, _indicesTradeAttestations)
        val _existingTradeAttestations: TableInfo = read(connection, "trade_attestations")
        if (!_infoTradeAttestations.equals(_existingTradeAttestations)) {
          return ValidationResult(false, """
              |trade_attestations(com.jalrano.m3.pay.db.TradeAttestationEntity).
              | Expected:
              |""".trimMargin() + _infoTradeAttestations + """
              |
              | Found:
              |""".trimMargin() + _existingTradeAttestations)
        }
        val _columnsUsers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsUsers.put("peer_ref", TableInfo.Column("peer_ref", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("is_seller_active", TableInfo.Column("is_seller_active", "INTEGER", true,
            0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("credit_score", TableInfo.Column("credit_score", "INTEGER", true, 0,
            "100", TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("invitation_code", TableInfo.Column("invitation_code", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("invited_by", TableInfo.Column("invited_by", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("wallet_address", TableInfo.Column("wallet_address", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers,
            _indicesUsers)
        val _existingUsers: TableInfo = read(connection, "users")
        if (!_infoUsers.equals(_existingUsers)) {
          return ValidationResult(false, """
              |users(com.jalrano.m3.pay.db.UserEntity).
              | Expected:
              |""".trimMargin() + _infoUsers + """
              |
              | Found:
              |""".trimMargin() + _existingUsers)
        }
        val _columnsShopItems: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsShopItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShopItems.put("owner_ref", TableInfo.Column("owner_ref", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShopItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShopItems.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShopItems.put("price_fen", TableInfo.Column("price_fen", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShopItems.put("original_price_fen", TableInfo.Column("original_price_fen",
            "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsShopItems.put("delivery_price_fen", TableInfo.Column("delivery_price_fen",
            "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsShopItems.put("description", TableInfo.Column("description", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShopItems.put("geohash", TableInfo.Column("geohash", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShopItems.put("created_at_ms", TableInfo.Column("created_at_ms", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopItems.put("active", TableInfo.Column("active", "INTEGER", true, 0, "1",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShopItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesShopItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesShopItems.add(TableInfo.Index("index_shop_items_category", false,
            listOf("category"), listOf("ASC")))
        _indicesShopItems.add(TableInfo.Index("index_shop_items_owner_ref", false,
            listOf("owner_ref"), listOf("ASC")))
        _indicesShopItems.add(TableInfo.Index("index_shop_items_created_at_ms", false,
            listOf("created_at_ms"), listOf("ASC")))
        val _infoShopItems: TableInfo = TableInfo("shop_items", _columnsShopItems,
            _foreignKeysShopItems, _indicesShopItems)
        val _existingShopItems: TableInfo = read(connection, "shop_items")
        if (!_infoShopItems.equals(_existingShopItems)) {
          return ValidationResult(false, """
              |shop_items(com.jalrano.m3.pay.db.ShopItemEntity).
              | Expected:
              |""".trimMargin() + _infoShopItems + """
              |
              | Found:
              |""".trimMargin() + _existingShopItems)
        }
        val _columnsPlatformTaxRecords: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPlatformTaxRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlatformTaxRecords.put("order_id", TableInfo.Column("order_id", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlatformTaxRecords.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlatformTaxRecords.put("amount_fen", TableInfo.Column("amount_fen", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlatformTaxRecords.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlatformTaxRecords.put("timestamp_ms", TableInfo.Column("timestamp_ms", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlatformTaxRecords.put("prev_hash", TableInfo.Column("prev_hash", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlatformTaxRecords.put("record_hash", TableInfo.Column("record_hash", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlatformTaxRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlatformTaxRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPlatformTaxRecords.add(TableInfo.Index("index_platform_tax_records_order_id", true,
            listOf("order_id"), listOf("ASC")))
        _indicesPlatformTaxRecords.add(TableInfo.Index("index_platform_tax_records_timestamp_ms",
            false, listOf("timestamp_ms"), listOf("ASC")))
        val _infoPlatformTaxRecords: TableInfo = TableInfo("platform_tax_records",
            _columnsPlatformTaxRecords, _foreignKeysPlatformTaxRecords, _indicesPlatformTaxRecords)
        val _existingPlatformTaxRecords: TableInfo = read(connection, "platform_tax_records")
        if (!_infoPlatformTaxRecords.equals(_existingPlatformTaxRecords)) {
          return ValidationResult(false, """
              |platform_tax_records(com.jalrano.m3.pay.db.PlatformTaxRecordEntity).
              | Expected:
              |""".trimMargin() + _infoPlatformTaxRecords + """
              |
              | Found:
              |""".trimMargin() + _existingPlatformTaxRecords)
        }
        return ValidationResult(true, null)
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "m3_transactions",
        "platform_revenue", "trade_attestations", "users", "shop_items", "platform_tax_records")
  }

  public override fun clearAllTables() {
    super.performClear(false, "m3_transactions", "platform_revenue", "trade_attestations", "users",
        "shop_items", "platform_tax_records")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TransactionDao::class, TransactionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlatformRevenueDao::class, PlatformRevenueDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TradeAttestationDao::class, TradeAttestationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ShopItemDao::class, ShopItemDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlatformTaxRecordDao::class, PlatformTaxRecordDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun transactionDao(): TransactionDao = _transactionDao.value

  public override fun platformRevenueDao(): PlatformRevenueDao = _platformRevenueDao.value

  public override fun tradeAttestationDao(): TradeAttestationDao = _tradeAttestationDao.value

  public override fun userDao(): UserDao = _userDao.value

  public override fun shopItemDao(): ShopItemDao = _shopItemDao.value

  public override fun platformTaxRecordDao(): PlatformTaxRecordDao = _platformTaxRecordDao.value
}
