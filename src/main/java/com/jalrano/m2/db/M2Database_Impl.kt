/*
 * Implements the database declared by M2Database using Room. It holds one lazily built DAO per
 * entity group and creates the open delegate that Room uses to manage the schema. When the
 * database opens, Room calls createAllTables on a fresh file and turns on foreign keys in onOpen.
 * It also calls onValidateSchema after migrations and throws if any live table differs from the
 * expected layout. The invalidation tracker, clearAllTables and the DAO accessors all use the same
 * ten table names that the delegate creates, so adding a table means updating each of those lists
 * together.
 */
package com.jalrano.m2.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.jalrano.account.UserAccountDao
import com.jalrano.account.UserAccountDao_Impl
import com.jalrano.billing.ServiceFeeBillDao
import com.jalrano.billing.ServiceFeeBillDao_Impl

import kotlin.reflect.KClass

/**
 * Subclass of M2Database that Room instantiates. Every DAO it hands out is built with this
 * instance, so all DAOs share one connection pool, one transaction scope and one invalidation
 * tracker.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class M2Database_Impl : M2Database() {
  /**
   * Built on the first peerDao() call, not at construction. Kotlin's default lazy is synchronized,
   * so concurrent first calls still get one PeerDao_Impl, and each later call returns that same
   * object.
   */
  private val peerDaoLazy: Lazy<PeerDao> = lazy {
    PeerDao_Impl(this)
  }

  /**
   * Same lazy, single-instance pattern as peerDaoLazy; the DAO reads and writes the product table
   * through this database.
   */
  private val productDaoLazy: Lazy<ProductDao> = lazy {
    ProductDao_Impl(this)
  }

  /**
   * Lazy holder for the DAO over order_draft; nothing is created until orderDao() is first called.
   */
  private val orderDaoLazy: Lazy<OrderDao> = lazy {
    OrderDao_Impl(this)
  }

  /**
   * Lazy holder for the DAO over local_identity, created once on first access.
   */
  private val localIdentityDaoLazy: Lazy<LocalIdentityDao> = lazy {
    LocalIdentityDao_Impl(this)
  }

  /**
   * Lazy holder for the DAO over the messages table, created once on first access.
   */
  private val messageDaoLazy: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  /**
   * Lazy holder for the contact DAO, created once on first access.
   */
  private val contactDaoLazy: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  /**
   * The DAO type comes from another package but is still bound to this database, so its writes
   * take part in the same transactions and invalidation as the local DAOs.
   */
  private val userAccountDaoLazy: Lazy<UserAccountDao> = lazy {
    UserAccountDao_Impl(this)
  }

  /**
   * Lazy holder for the DAO over service_fee_bill; like the others it exists only after
   * serviceFeeBillDao() is first called.
   */
  private val serviceFeeBillDaoLazy: Lazy<ServiceFeeBillDao> = lazy {
    ServiceFeeBillDao_Impl(this)
  }

  /**
   * Gives Room the schema version, 6, and two identity hashes. Room compares the stored hash with
   * these to find a schema change that came without a version bump. Changing any table below
   * without bumping the version and hashes leaves the stored identity out of step with this code.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val `delegate`: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "e9b598fbd420e71621211dc914ffdd2d", "48b8a35d34d82a4611c57b8816c6e96f") {
      // Runs only on a database with no tables yet. IF NOT EXISTS makes every statement harmless
      // if it runs again. Parent tables such as peer and product are declared before the tables
      // that reference them.
      public override fun createAllTables(connection: SQLiteConnection) {
        // peer_ref is the text primary key that product and order_draft point to. The index on
        // last_contact_ms lets queries sort or range over that time without a full scan.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `peer` (`peer_ref` TEXT NOT NULL, `public_key` BLOB NOT NULL, `last_contact_ms` INTEGER NOT NULL, `trust_score` INTEGER NOT NULL, `alias` TEXT, `first_seen_ms` INTEGER NOT NULL, PRIMARY KEY(`peer_ref`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_peer_last_contact_ms` ON `peer` (`last_contact_ms`)")
        // owner_ref must match an existing peer.peer_ref while foreign keys are on. ON DELETE
        // CASCADE removes a peer's products when the peer row is deleted. Prices are whole
        // integers in minor units, and lat and lon are optional.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `product` (`id` TEXT NOT NULL, `origin_product_id` TEXT NOT NULL, `owner_ref` TEXT NOT NULL, `source` INTEGER NOT NULL, `category` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT, `price_minor_units` INTEGER NOT NULL, `currency` TEXT NOT NULL, `geohash` TEXT NOT NULL, `lat` REAL, `lon` REAL, `image_ref` TEXT, `status` INTEGER NOT NULL, `created_at_ms` INTEGER NOT NULL, `updated_at_ms` INTEGER NOT NULL, `expires_at_ms` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`owner_ref`) REFERENCES `peer`(`peer_ref`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The pair must be unique, not each column alone. Owner a can hold origin x once, and
        // owner b can also hold origin x. A second row for owner a with origin x is rejected.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_product_owner_ref_origin_product_id` ON `product` (`owner_ref`, `origin_product_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_product_geohash` ON `product` (`geohash`)")
        // Column order matters for SQLite's leftmost-prefix rule. Filtering on category, or on
        // category and status, can use this index, and price can then be read in order. A query on
        // status or price alone cannot use it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_product_category_status_price_minor_units` ON `product` (`category`, `status`, `price_minor_units`)")
        // All three references use ON DELETE RESTRICT. A product, buyer or seller with a draft
        // pointing at it cannot be deleted. Example: deleting a peer cascades to its products, but
        // if one of those products has a draft, the restrict fails and the whole delete is rolled
        // back.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `order_draft` (`id` TEXT NOT NULL, `product_id` TEXT NOT NULL, `buyer_ref` TEXT NOT NULL, `seller_ref` TEXT NOT NULL, `amount_minor_units` INTEGER NOT NULL, `currency` TEXT NOT NULL, `state` INTEGER NOT NULL, `signature_state` INTEGER NOT NULL, `note` TEXT, `proposed_at_ms` INTEGER, `decided_at_ms` INTEGER, `counterparty_sig` BLOB, `created_at_ms` INTEGER NOT NULL, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`product_id`) REFERENCES `product`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`buyer_ref`) REFERENCES `peer`(`peer_ref`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`seller_ref`) REFERENCES `peer`(`peer_ref`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // SQLite does not index foreign-key columns by itself. These three single-column indexes
        // keep the lookups needed for RESTRICT checks and for by-buyer, by-seller and by-product
        // queries from scanning the table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_order_draft_buyer_ref` ON `order_draft` (`buyer_ref`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_order_draft_seller_ref` ON `order_draft` (`seller_ref`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_order_draft_product_id` ON `order_draft` (`product_id`)")
        // Supports filtering drafts by state and ordering them by update time. The leftmost-prefix
        // rule means a query that only filters by updated_at_ms cannot use it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_order_draft_state_updated_at_ms` ON `order_draft` (`state`, `updated_at_ms`)")
        // The INTEGER primary key without AUTOINCREMENT is SQLite's rowid, so ids are whatever the
        // caller inserts, or the next rowid when none is given. The table references nothing else.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_identity` (`id` INTEGER NOT NULL, `peer_ref` TEXT NOT NULL, `public_key` BLOB NOT NULL, `created_at_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // AUTOINCREMENT makes SQLite keep the highest id ever issued, so ids of deleted messages
        // are never handed out again. Without it, a freed top id could be reused.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `peer_ref` TEXT NOT NULL, `type` TEXT NOT NULL, `text` TEXT NOT NULL, `timestamp_ms` INTEGER NOT NULL)")
        // The composite index already covers lookups by peer_ref alone through its leftmost
        // column. The second index on peer_ref duplicates that coverage, and both are still
        // checked by validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_peer_ref_timestamp_ms` ON `messages` (`peer_ref`, `timestamp_ms`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_peer_ref` ON `messages` (`peer_ref`)")
        // Keyed by peer_ref with no foreign key, so a contact row can exist whether or not a peer
        // row does, and deleting a peer leaves its contact in place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`peer_ref` TEXT NOT NULL, `remark` TEXT, `phone` TEXT, `memo` TEXT, `peer_nickname` TEXT, `peer_avatar_path` TEXT, `peer_avatar_hash` TEXT, `updated_ms` INTEGER NOT NULL, PRIMARY KEY(`peer_ref`))")
        // The composite primary key allows many tags per peer but rejects the same peer and tag
        // twice. Its leftmost column is peer_ref, so the separate tag index serves lookups by tag
        // alone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contact_tag` (`peer_ref` TEXT NOT NULL, `tag` TEXT NOT NULL, PRIMARY KEY(`peer_ref`, `tag`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_tag_tag` ON `contact_tag` (`tag`)")
        // Many photos per peer, with ids that are never reused because of AUTOINCREMENT. The index
        // on peer_ref serves listing one peer's photos.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contact_photo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `peer_ref` TEXT NOT NULL, `path` TEXT NOT NULL, `added_ms` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_photo_peer_ref` ON `contact_photo` (`peer_ref`)")
        // vaid_id is unique across all rows because of the index that follows. Inserting a second
        // account with the same vaid_id fails or replaces, depending on the DAO's conflict
        // strategy.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_account` (`id` INTEGER NOT NULL, `phone_encrypted` TEXT NOT NULL, `vaid_id` TEXT NOT NULL, `wallet_hash` TEXT, `wallet_level` TEXT, `status` TEXT NOT NULL, `create_time_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_user_account_vaid_id` ON `user_account` (`vaid_id`)")
        // bill_id is the primary key. order_id is unique through the index that follows, so each
        // order_id has at most one bill. order_id has no foreign key to order_draft. amount_fen is
        // an integer, and paid_ms and seal are optional.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_fee_bill` (`bill_id` TEXT NOT NULL, `order_id` TEXT NOT NULL, `amount_fen` INTEGER NOT NULL, `created_ms` INTEGER NOT NULL, `deadline_ms` INTEGER NOT NULL, `status` TEXT NOT NULL, `paid_ms` INTEGER, `seal` TEXT, PRIMARY KEY(`bill_id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_service_fee_bill_order_id` ON `service_fee_bill` (`order_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_fee_bill_status` ON `service_fee_bill` (`status`)")
        // Room's own bookkeeping table. It is not listed in dropAllTables, the invalidation
        // tracker or clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Writes the same identity hash that was passed to the delegate constructor. INSERT OR
        // REPLACE overwrites the single row instead of failing when it already exists.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e9b598fbd420e71621211dc914ffdd2d')")
      }

      // Room calls this when it discards the schema, then rebuilds it with createAllTables. Each
      // DROP uses IF EXISTS so a partly built database does not stop the sequence, and
      // room_master_table is left alone.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `peer`")
        connection.execSQL("DROP TABLE IF EXISTS `product`")
        connection.execSQL("DROP TABLE IF EXISTS `order_draft`")
        connection.execSQL("DROP TABLE IF EXISTS `local_identity`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `contact`")
        connection.execSQL("DROP TABLE IF EXISTS `contact_tag`")
        connection.execSQL("DROP TABLE IF EXISTS `contact_photo`")
        connection.execSQL("DROP TABLE IF EXISTS `user_account`")
        connection.execSQL("DROP TABLE IF EXISTS `service_fee_bill`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step by removing full-text sync triggers so migrations do not
      // fire them. The invalidation tracker has an empty shadow-table map, so this schema declares
      // no full-text tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Left empty: a new database gets only the tables and master row from createAllTables, with
      // no seed data.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Nothing runs after migrations beyond the schema check in onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Runs after creation or migration. For each of the ten tables in turn it builds the
      // expected TableInfo and reads the live one from SQLite with read. It returns a failure as
      // soon as one table differs, so later tables are not checked in that pass. Room then reports
      // the failure message with both layouts.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Keyed by column name, so the map's order does not matter; only the set of columns and
        // their properties are compared.
        val _columnsPeer: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, not-null flag, primary-key position, default
        // value and origin. Position 1 marks the first primary-key column, and 0 marks a column
        // outside the key.
        _columnsPeer.put("peer_ref", TableInfo.Column("peer_ref", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPeer.put("public_key", TableInfo.Column("public_key", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPeer.put("last_contact_ms", TableInfo.Column("last_contact_ms", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeer.put("trust_score", TableInfo.Column("trust_score", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPeer.put("alias", TableInfo.Column("alias", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPeer.put("first_seen_ms", TableInfo.Column("first_seen_ms", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set is still compared. A live peer table that had gained a foreign key would
        // not match.
        val _foreignKeysPeer: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPeer: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders. Name, uniqueness and
        // column list must all match the CREATE INDEX statement above for validation to pass.
        _indicesPeer.add(TableInfo.Index("index_peer_last_contact_ms", false,
            listOf("last_contact_ms"), listOf("ASC")))
        val _infoPeer: TableInfo = TableInfo("peer", _columnsPeer, _foreignKeysPeer, _indicesPeer)
        val _existingPeer: TableInfo = read(connection, "peer")
        // TableInfo equality compares the table name, columns, foreign keys and indices built
        // above against what SQLite reports for the live table.
        if (!_infoPeer.equals(_existingPeer)) {
          // The message names the table and its entity class, then prints the expected and found
          // layouts one after the other, which is what shows up in the thrown error.
          return RoomOpenDelegate.ValidationResult(false, """
              |peer(com.jalrano.m2.db.PeerEntity).
              | Expected:
              |""".trimMargin() + _infoPeer + """
              |
              | Found:
              |""".trimMargin() + _existingPeer)
        }
        val _columnsProduct: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProduct.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("origin_product_id", TableInfo.Column("origin_product_id", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("owner_ref", TableInfo.Column("owner_ref", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("source", TableInfo.Column("source", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("description", TableInfo.Column("description", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("price_minor_units", TableInfo.Column("price_minor_units", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("geohash", TableInfo.Column("geohash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("lat", TableInfo.Column("lat", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("lon", TableInfo.Column("lon", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("image_ref", TableInfo.Column("image_ref", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("status", TableInfo.Column("status", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("created_at_ms", TableInfo.Column("created_at_ms", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProduct.put("expires_at_ms", TableInfo.Column("expires_at_ms", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProduct: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are the referenced table, the on-delete action, the on-update
        // action, the local columns and the referenced columns. CASCADE and NO ACTION here must
        // match the DDL's ON DELETE CASCADE and ON UPDATE NO ACTION.
        _foreignKeysProduct.add(TableInfo.ForeignKey("peer", "CASCADE", "NO ACTION",
            listOf("owner_ref"), listOf("peer_ref")))
        val _indicesProduct: MutableSet<TableInfo.Index> = mutableSetOf()
        // true marks the index unique, and both columns are listed in the same order as the CREATE
        // UNIQUE INDEX statement.
        _indicesProduct.add(TableInfo.Index("index_product_owner_ref_origin_product_id", true,
            listOf("owner_ref", "origin_product_id"), listOf("ASC", "ASC")))
        _indicesProduct.add(TableInfo.Index("index_product_geohash", false, listOf("geohash"),
            listOf("ASC")))
        _indicesProduct.add(TableInfo.Index("index_product_category_status_price_minor_units",
            false, listOf("category", "status", "price_minor_units"), listOf("ASC", "ASC", "ASC")))
        val _infoProduct: TableInfo = TableInfo("product", _columnsProduct, _foreignKeysProduct,
            _indicesProduct)
        val _existingProduct: TableInfo = read(connection, "product")
        if (!_infoProduct.equals(_existingProduct)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |product(com.jalrano.m2.db.ProductEntity).
              | Expected:
              |""".trimMargin() + _infoProduct + """
              |
              | Found:
              |""".trimMargin() + _existingProduct)
        }
        val _columnsOrder: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOrder.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("product_id", TableInfo.Column("product_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("buyer_ref", TableInfo.Column("buyer_ref", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("seller_ref", TableInfo.Column("seller_ref", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("amount_minor_units", TableInfo.Column("amount_minor_units", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("state", TableInfo.Column("state", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("signature_state", TableInfo.Column("signature_state", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("note", TableInfo.Column("note", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("proposed_at_ms", TableInfo.Column("proposed_at_ms", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("decided_at_ms", TableInfo.Column("decided_at_ms", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("counterparty_sig", TableInfo.Column("counterparty_sig", "BLOB", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("created_at_ms", TableInfo.Column("created_at_ms", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrder.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOrder: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Three references are expected: product_id to product.id and both buyer_ref and
        // seller_ref to peer.peer_ref, all with RESTRICT on delete. Losing any one of them in a
        // migration fails validation.
        _foreignKeysOrder.add(TableInfo.ForeignKey("product", "RESTRICT", "NO ACTION",
            listOf("product_id"), listOf("id")))
        _foreignKeysOrder.add(TableInfo.ForeignKey("peer", "RESTRICT", "NO ACTION",
            listOf("buyer_ref"), listOf("peer_ref")))
        _foreignKeysOrder.add(TableInfo.ForeignKey("peer", "RESTRICT", "NO ACTION",
            listOf("seller_ref"), listOf("peer_ref")))
        val _indicesOrder: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOrder.add(TableInfo.Index("index_order_draft_buyer_ref", false, listOf("buyer_ref"),
            listOf("ASC")))
        _indicesOrder.add(TableInfo.Index("index_order_draft_seller_ref", false, listOf("seller_ref"),
            listOf("ASC")))
        _indicesOrder.add(TableInfo.Index("index_order_draft_product_id", false, listOf("product_id"),
            listOf("ASC")))
        _indicesOrder.add(TableInfo.Index("index_order_draft_state_updated_at_ms", false,
            listOf("state", "updated_at_ms"), listOf("ASC", "ASC")))
        val _infoOrder: TableInfo = TableInfo("order_draft", _columnsOrder, _foreignKeysOrder,
            _indicesOrder)
        val _existingOrder: TableInfo = read(connection, "order_draft")
        if (!_infoOrder.equals(_existingOrder)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |order_draft(com.jalrano.m2.db.OrderEntity).
              | Expected:
              |""".trimMargin() + _infoOrder + """
              |
              | Found:
              |""".trimMargin() + _existingOrder)
        }
        val _columnsLocalIdentity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is the whole primary key at position 1; the other three columns must be non-null to
        // match the table.
        _columnsLocalIdentity.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("peer_ref", TableInfo.Column("peer_ref", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("public_key", TableInfo.Column("public_key", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("created_at_ms", TableInfo.Column("created_at_ms", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalIdentity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalIdentity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalIdentity: TableInfo = TableInfo("local_identity", _columnsLocalIdentity,
            _foreignKeysLocalIdentity, _indicesLocalIdentity)
        val _existingLocalIdentity: TableInfo = read(connection, "local_identity")
        if (!_infoLocalIdentity.equals(_existingLocalIdentity)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |local_identity(com.jalrano.m2.db.LocalIdentityEntity).
              | Expected:
              |""".trimMargin() + _infoLocalIdentity + """
              |
              | Found:
              |""".trimMargin() + _existingLocalIdentity)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is the primary key at position 1. AUTOINCREMENT is not among the Column arguments, so
        // this check covers the key and the not-null flag only.
        _columnsMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("peer_ref", TableInfo.Column("peer_ref", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestamp_ms", TableInfo.Column("timestamp_ms", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_peer_ref_timestamp_ms", false,
            listOf("peer_ref", "timestamp_ms"), listOf("ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_peer_ref", false, listOf("peer_ref"),
            listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages,
            _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.jalrano.m2.db.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsContact: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // peer_ref alone forms the primary key, and every other column except updated_ms may be
        // null.
        _columnsContact.put("peer_ref", TableInfo.Column("peer_ref", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContact.put("remark", TableInfo.Column("remark", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContact.put("phone", TableInfo.Column("phone", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContact.put("memo", TableInfo.Column("memo", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContact.put("peer_nickname", TableInfo.Column("peer_nickname", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContact.put("peer_avatar_path", TableInfo.Column("peer_avatar_path", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContact.put("peer_avatar_hash", TableInfo.Column("peer_avatar_hash", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContact.put("updated_ms", TableInfo.Column("updated_ms", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContact: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContact: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContact: TableInfo = TableInfo("contact", _columnsContact, _foreignKeysContact,
            _indicesContact)
        val _existingContact: TableInfo = read(connection, "contact")
        if (!_infoContact.equals(_existingContact)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contact(com.jalrano.m2.db.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContact + """
              |
              | Found:
              |""".trimMargin() + _existingContact)
        }
        val _columnsContactTag: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContactTag.put("peer_ref", TableInfo.Column("peer_ref", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Position 2 places tag second in the composite key after peer_ref at position 1. Swapping
        // the positions would no longer match PRIMARY KEY(peer_ref, tag).
        _columnsContactTag.put("tag", TableInfo.Column("tag", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContactTag: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContactTag: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesContactTag.add(TableInfo.Index("index_contact_tag_tag", false, listOf("tag"),
            listOf("ASC")))
        val _infoContactTag: TableInfo = TableInfo("contact_tag", _columnsContactTag,
            _foreignKeysContactTag, _indicesContactTag)
        val _existingContactTag: TableInfo = read(connection, "contact_tag")
        if (!_infoContactTag.equals(_existingContactTag)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contact_tag(com.jalrano.m2.db.ContactTagEntity).
              | Expected:
              |""".trimMargin() + _infoContactTag + """
              |
              | Found:
              |""".trimMargin() + _existingContactTag)
        }
        val _columnsContactPhoto: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContactPhoto.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContactPhoto.put("peer_ref", TableInfo.Column("peer_ref", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContactPhoto.put("path", TableInfo.Column("path", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContactPhoto.put("added_ms", TableInfo.Column("added_ms", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContactPhoto: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContactPhoto: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesContactPhoto.add(TableInfo.Index("index_contact_photo_peer_ref", false,
            listOf("peer_ref"), listOf("ASC")))
        val _infoContactPhoto: TableInfo = TableInfo("contact_photo", _columnsContactPhoto,
            _foreignKeysContactPhoto, _indicesContactPhoto)
        val _existingContactPhoto: TableInfo = read(connection, "contact_photo")
        if (!_infoContactPhoto.equals(_existingContactPhoto)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contact_photo(com.jalrano.m2.db.ContactPhotoEntity).
              | Expected:
              |""".trimMargin() + _infoContactPhoto + """
              |
              | Found:
              |""".trimMargin() + _existingContactPhoto)
        }
        val _columnsUserAccount: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserAccount.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccount.put("phone_encrypted", TableInfo.Column("phone_encrypted", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccount.put("vaid_id", TableInfo.Column("vaid_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccount.put("wallet_hash", TableInfo.Column("wallet_hash", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccount.put("wallet_level", TableInfo.Column("wallet_level", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccount.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserAccount.put("create_time_ms", TableInfo.Column("create_time_ms", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserAccount: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserAccount: MutableSet<TableInfo.Index> = mutableSetOf()
        // The unique flag is true, so a live table whose vaid_id index was created without UNIQUE
        // fails validation.
        _indicesUserAccount.add(TableInfo.Index("index_user_account_vaid_id", true, listOf("vaid_id"),
            listOf("ASC")))
        val _infoUserAccount: TableInfo = TableInfo("user_account", _columnsUserAccount,
            _foreignKeysUserAccount, _indicesUserAccount)
        val _existingUserAccount: TableInfo = read(connection, "user_account")
        if (!_infoUserAccount.equals(_existingUserAccount)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_account(com.jalrano.account.UserAccount).
              | Expected:
              |""".trimMargin() + _infoUserAccount + """
              |
              | Found:
              |""".trimMargin() + _existingUserAccount)
        }
        val _columnsServiceFeeBill: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServiceFeeBill.put("bill_id", TableInfo.Column("bill_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceFeeBill.put("order_id", TableInfo.Column("order_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceFeeBill.put("amount_fen", TableInfo.Column("amount_fen", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceFeeBill.put("created_ms", TableInfo.Column("created_ms", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceFeeBill.put("deadline_ms", TableInfo.Column("deadline_ms", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceFeeBill.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceFeeBill.put("paid_ms", TableInfo.Column("paid_ms", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceFeeBill.put("seal", TableInfo.Column("seal", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServiceFeeBill: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesServiceFeeBill: MutableSet<TableInfo.Index> = mutableSetOf()
        // One unique and one plain index. The unique flag on order_id enforces one bill per
        // order_id.
        _indicesServiceFeeBill.add(TableInfo.Index("index_service_fee_bill_order_id", true,
            listOf("order_id"), listOf("ASC")))
        _indicesServiceFeeBill.add(TableInfo.Index("index_service_fee_bill_status", false,
            listOf("status"), listOf("ASC")))
        val _infoServiceFeeBill: TableInfo = TableInfo("service_fee_bill", _columnsServiceFeeBill,
            _foreignKeysServiceFeeBill, _indicesServiceFeeBill)
        val _existingServiceFeeBill: TableInfo = read(connection, "service_fee_bill")
        if (!_infoServiceFeeBill.equals(_existingServiceFeeBill)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |service_fee_bill(com.jalrano.billing.ServiceFeeBill).
              | Expected:
              |""".trimMargin() + _infoServiceFeeBill + """
              |
              | Found:
              |""".trimMargin() + _existingServiceFeeBill)
        }
        // Reached only when all ten tables matched; a null message signals success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return `delegate`
  }

  /**
   * Lists the ten tables whose writes Room watches so observable queries re-run after changes.
   * Both maps are empty because the schema declares no full-text shadow tables and no views. A new
   * table left out of this list would not trigger observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "peer", "product", "order_draft",
        "local_identity", "messages", "contact", "contact_tag", "contact_photo", "user_account",
        "service_fee_bill")
  }

  /**
   * Deletes every row but keeps the tables. The true argument tells Room the schema has foreign
   * keys. order_draft is listed first, so its RESTRICT references to product and peer are gone
   * before those parent tables are emptied.
   */
  public override fun clearAllTables() {
    super.performClear(true, "order_draft", "peer", "product", "local_identity", "messages",
        "contact", "contact_tag", "contact_photo", "user_account", "service_fee_bill")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs. Room checks these
   * against the converters supplied when the database is built and reports any that are missing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PeerDao::class, PeerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProductDao::class, ProductDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OrderDao::class, OrderDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LocalIdentityDao::class, LocalIdentityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserAccountDao::class, UserAccountDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ServiceFeeBillDao::class, ServiceFeeBillDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec has to be provided when building the database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so the step from any earlier version to 6 comes only from migrations
   * given to the builder, if any.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the same lazily created instance on every call for the life of this
   * database object.
   */
  public override fun peerDao(): PeerDao = peerDaoLazy.value

  public override fun productDao(): ProductDao = productDaoLazy.value

  public override fun orderDao(): OrderDao = orderDaoLazy.value

  public override fun localIdentityDao(): LocalIdentityDao = localIdentityDaoLazy.value

  public override fun messageDao(): MessageDao = messageDaoLazy.value

  public override fun contactDao(): ContactDao = contactDaoLazy.value

  public override fun userAccountDao(): UserAccountDao = userAccountDaoLazy.value

  /**
   * Last of the eight accessors; like the others it triggers creation on first use and caches the
   * result in its Lazy field.
   */
  public override fun serviceFeeBillDao(): ServiceFeeBillDao = serviceFeeBillDaoLazy.value
}
