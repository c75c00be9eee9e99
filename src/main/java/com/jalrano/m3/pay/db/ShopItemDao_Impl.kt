/*
 * Implements ShopItemDao directly on a RoomDatabase. Every method hands a block to
 * performSuspending, which supplies a connection. The block prepares a statement, binds arguments
 * by 1-based position, steps through the results and closes the statement in a finally block. The
 * three listing methods turn each row into a ShopItemEntity by looking up column indices by name.
 * insert instead goes through one adapter built in init, which holds the INSERT text and the
 * field-to-placeholder binding. The class keeps no state beyond the database handle and that
 * adapter.
 */
package com.jalrano.m3.pay.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Only the constructor-supplied database is needed. All queries, including the insert adapter, run
 * through it.
 */
@Suppress("ELLIPSIS", "UNCHECKED_CAST", "LOCAL_VARIABLE_EARLY_DECLARATION_ACCESS")
public class ShopItemDao_Impl(
  __db: RoomDatabase,
) : ShopItemDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call, so the SQL text and binding logic live in
   * one place.
   */
  private val __insertAdapterOfShopItemEntity: EntityInsertAdapter<ShopItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfShopItemEntity = object : EntityInsertAdapter<ShopItemEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, so SQLite assigns the next rowid. For
      // example, an entity with id 0 gets a fresh id, while id 42 is inserted as 42 and aborts if
      // row 42 already exists.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `shop_items` (`id`,`owner_ref`,`title`,`category`,`price_fen`,`original_price_fen`,`delivery_price_fen`,`description`,`geohash`,`created_at_ms`,`active`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Each bind index must match the position of its column in the column list of createQuery,
      // counting from 1. Reordering either side without the other writes values into the wrong
      // columns.
      protected override fun bind(statement: SQLiteStatement, entity: ShopItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.ownerRef)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.category)
        statement.bindLong(5, entity.priceFen)
        statement.bindLong(6, entity.originalPriceFen)
        statement.bindLong(7, entity.deliveryPriceFen)
        // description is the only nullable field, so it needs an explicit NULL bind instead of
        // bindText.
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpDescription)
        }
        statement.bindText(9, entity.geohash)
        statement.bindLong(10, entity.createdAtMs)
        // SQLite has no boolean type, so the flag is stored as 1 or 0. This is the same encoding
        // the active = 1 filters in the listing queries rely on.
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(11, _tmp.toLong())
      }
    }
  }

  /**
   * The flags passed are isReadOnly = false and inTransaction = true. The result is the rowid that
   * insertAndReturnId reports, for example the newly assigned id when the entity carried id 0.
   */
  public override suspend fun insert(item: ShopItemEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfShopItemEntity.insertAndReturnId(_connection, item)
    _result
  }

  /**
   * The query has no ORDER BY, so the list order is not defined by the SQL. The statement is
   * opened read-only and without a transaction.
   */
  public override suspend fun getActiveByCategory(category: String): List<ShopItemEntity> {
    val _sql: String = "SELECT * FROM shop_items WHERE active = 1 AND category = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single placeholder is at index 1, and the category text is bound there before any
        // row is read.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, category)
        // Indices are resolved by column name once, before the loop, so the mapping does not
        // depend on the table's column order. A missing column throws here rather than per row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerRef: Int = getColumnIndexOrThrow(_stmt, "owner_ref")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfPriceFen: Int = getColumnIndexOrThrow(_stmt, "price_fen")
        val _columnIndexOfOriginalPriceFen: Int = getColumnIndexOrThrow(_stmt, "original_price_fen")
        val _columnIndexOfDeliveryPriceFen: Int = getColumnIndexOrThrow(_stmt, "delivery_price_fen")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfGeohash: Int = getColumnIndexOrThrow(_stmt, "geohash")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<ShopItemEntity> = mutableListOf()
        // step() returns true while a row is available. A category with no active items leaves the
        // loop at once and yields an empty list.
        while (_stmt.step()) {
          val _item: ShopItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOwnerRef: String
          _tmpOwnerRef = _stmt.getText(_columnIndexOfOwnerRef)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpPriceFen: Long
          _tmpPriceFen = _stmt.getLong(_columnIndexOfPriceFen)
          val _tmpOriginalPriceFen: Long
          _tmpOriginalPriceFen = _stmt.getLong(_columnIndexOfOriginalPriceFen)
          val _tmpDeliveryPriceFen: Long
          _tmpDeliveryPriceFen = _stmt.getLong(_columnIndexOfDeliveryPriceFen)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpGeohash: String
          _tmpGeohash = _stmt.getText(_columnIndexOfGeohash)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpActive: Boolean
          val _tmp: Int
          // The integer flag becomes a Boolean by comparing with zero: 1 gives true and 0 gives
          // false, and under the query's filter every row read here has 1.
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          // The constructor arguments are positional, so their order must match ShopItemEntity's
          // parameter order.
          _item = ShopItemEntity(_tmpId,_tmpOwnerRef,_tmpTitle,_tmpCategory,_tmpPriceFen,_tmpOriginalPriceFen,_tmpDeliveryPriceFen,_tmpDescription,_tmpGeohash,_tmpCreatedAtMs,_tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, column lookup or row
        // mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row mapping as the category query, but with no arguments, and orders rows by
   * created_at_ms DESC so the newest item comes first.
   */
  public override suspend fun getAllActive(): List<ShopItemEntity> {
    val _sql: String = "SELECT * FROM shop_items WHERE active = 1 ORDER BY created_at_ms DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerRef: Int = getColumnIndexOrThrow(_stmt, "owner_ref")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfPriceFen: Int = getColumnIndexOrThrow(_stmt, "price_fen")
        val _columnIndexOfOriginalPriceFen: Int = getColumnIndexOrThrow(_stmt, "original_price_fen")
        val _columnIndexOfDeliveryPriceFen: Int = getColumnIndexOrThrow(_stmt, "delivery_price_fen")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfGeohash: Int = getColumnIndexOrThrow(_stmt, "geohash")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<ShopItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ShopItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOwnerRef: String
          _tmpOwnerRef = _stmt.getText(_columnIndexOfOwnerRef)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpPriceFen: Long
          _tmpPriceFen = _stmt.getLong(_columnIndexOfPriceFen)
          val _tmpOriginalPriceFen: Long
          _tmpOriginalPriceFen = _stmt.getLong(_columnIndexOfOriginalPriceFen)
          val _tmpDeliveryPriceFen: Long
          _tmpDeliveryPriceFen = _stmt.getLong(_columnIndexOfDeliveryPriceFen)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpGeohash: String
          _tmpGeohash = _stmt.getText(_columnIndexOfGeohash)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _item = ShopItemEntity(_tmpId,_tmpOwnerRef,_tmpTitle,_tmpCategory,_tmpPriceFen,_tmpOriginalPriceFen,_tmpDeliveryPriceFen,_tmpDescription,_tmpGeohash,_tmpCreatedAtMs,_tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no active filter, so deactivated items are included. Rows are ordered newest
   * created_at_ms first.
   */
  public override suspend fun getByOwner(ownerRef: String): List<ShopItemEntity> {
    val _sql: String = "SELECT * FROM shop_items WHERE owner_ref = ? ORDER BY created_at_ms DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerRef)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerRef: Int = getColumnIndexOrThrow(_stmt, "owner_ref")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfPriceFen: Int = getColumnIndexOrThrow(_stmt, "price_fen")
        val _columnIndexOfOriginalPriceFen: Int = getColumnIndexOrThrow(_stmt, "original_price_fen")
        val _columnIndexOfDeliveryPriceFen: Int = getColumnIndexOrThrow(_stmt, "delivery_price_fen")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfGeohash: Int = getColumnIndexOrThrow(_stmt, "geohash")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<ShopItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ShopItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOwnerRef: String
          _tmpOwnerRef = _stmt.getText(_columnIndexOfOwnerRef)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpPriceFen: Long
          _tmpPriceFen = _stmt.getLong(_columnIndexOfPriceFen)
          val _tmpOriginalPriceFen: Long
          _tmpOriginalPriceFen = _stmt.getLong(_columnIndexOfOriginalPriceFen)
          val _tmpDeliveryPriceFen: Long
          _tmpDeliveryPriceFen = _stmt.getLong(_columnIndexOfDeliveryPriceFen)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpGeohash: String
          _tmpGeohash = _stmt.getText(_columnIndexOfGeohash)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _item = ShopItemEntity(_tmpId,_tmpOwnerRef,_tmpTitle,_tmpCategory,_tmpPriceFen,_tmpOriginalPriceFen,_tmpDeliveryPriceFen,_tmpDescription,_tmpGeohash,_tmpCreatedAtMs,_tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row in shop_items, active or not.
   */
  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM shop_items"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) yields exactly one row even on an empty table. In that case getLong(0) reads 0,
        // and the else branch only guards the case where no row comes back.
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The statement runs as a write inside a transaction. An id that matches no row changes nothing
   * and raises no error.
   */
  public override suspend fun deactivate(id: Long) {
    val _sql: String = "UPDATE shop_items SET active = 0 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A single step executes the UPDATE. Its Boolean result is not used, because an UPDATE
        // produces no result rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every field maps to a SQLite type directly and the Boolean
     * flag is converted inline, so no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
