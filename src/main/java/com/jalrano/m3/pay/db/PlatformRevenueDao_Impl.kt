/*
 * Implements PlatformRevenueDao on a RoomDatabase. An insert adapter, built once in init, writes
 * platform_revenue rows. Each read method prepares its SQL on a connection, steps through the rows
 * and maps each one to a PlatformRevenueEntity. Every method runs inside performSuspending: the
 * insert as a write in a transaction, the reads as read-only. Each read closes its statement in a
 * finally block, so a thrown exception still releases it. Row lists come back newest first by
 * transaction_time_ms, and the total is the sum of platform_fee_fen.
 */
package com.jalrano.m3.pay.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "ObjectPropertyName")
class PlatformRevenueDao_Impl(
  __db: RoomDatabase,
) : PlatformRevenueDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPlatformRevenueEntity: EntityInsertAdapter<PlatformRevenueEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPlatformRevenueEntity = object :
        EntityInsertAdapter<PlatformRevenueEntity>() {
      // nullif(?, 0) turns the default id 0 into NULL, so SQLite assigns a fresh rowid; a nonzero
      // id is kept as given. OR IGNORE drops a row that breaks a constraint, such as a reused id,
      // instead of failing the call.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `platform_revenue` (`id`,`order_id`,`platform_fee_fen`,`transaction_time_ms`) VALUES (nullif(?, 0),?,?,?)"

      // Bind positions are 1-based and must follow the column list in createQuery: id, order_id,
      // platform_fee_fen, transaction_time_ms.
      protected override fun bind(statement: SQLiteStatement, entity: PlatformRevenueEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.orderId)
        statement.bindLong(3, entity.platformFeeFen)
        statement.bindLong(4, entity.transactionTimeMs)
      }
    }
  }

  /**
   * Returns the id of the inserted row; when the row is ignored, Room reports -1 instead of
   * throwing.
   */
  public override suspend fun insertIgnore(entity: PlatformRevenueEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPlatformRevenueEntity.insertAndReturnId(_connection, entity)
    _result
  }

  public override suspend fun getAll(): List<PlatformRevenueEntity> {
    val _sql: String = "SELECT * FROM platform_revenue ORDER BY transaction_time_ms DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once, before the loop. A column missing from the result
        // throws here instead of filling the wrong fields.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
        val _columnIndexOfPlatformFeeFen: Int = getColumnIndexOrThrow(_stmt, "platform_fee_fen")
        val _columnIndexOfTransactionTimeMs: Int = getColumnIndexOrThrow(_stmt, "transaction_time_ms")
        val _result: MutableList<PlatformRevenueEntity> = mutableListOf()
        // Each step() advances one row; on an empty table the loop never runs and an empty list is
        // returned.
        while (_stmt.step()) {
          val _item: PlatformRevenueEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpPlatformFeeFen: Long
          _tmpPlatformFeeFen = _stmt.getLong(_columnIndexOfPlatformFeeFen)
          val _tmpTransactionTimeMs: Long
          _tmpTransactionTimeMs = _stmt.getLong(_columnIndexOfTransactionTimeMs)
          _item = PlatformRevenueEntity(_tmpId,_tmpOrderId,_tmpPlatformFeeFen,_tmpTransactionTimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun totalRevenueFen(): Long {
    // COALESCE maps the NULL that SUM gives over no rows to 0, so an empty table totals 0; fees of
    // 300 and 200 give 500.
    val _sql: String = "SELECT COALESCE(SUM(platform_fee_fen), 0) FROM platform_revenue"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // An aggregate without GROUP BY yields exactly one row, so the else branch only guards a
        // statement that produces none.
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getBetween(fromMs: Long, toMs: Long): List<PlatformRevenueEntity> {
    // The range is closed and newest first: fromMs = 1000, toMs = 2000 keeps 1000..2000, so
    // adjacent windows share a row stamped at their common end. If fromMs > toMs the result is
    // empty.
    val _sql: String = "SELECT * FROM platform_revenue WHERE transaction_time_ms >= ? AND transaction_time_ms <= ? ORDER BY transaction_time_ms DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The two bounds fill the placeholders in order: fromMs for the lower limit, toMs for the
        // upper.
        _stmt.bindLong(1, fromMs)
        _stmt.bindLong(2, toMs)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
        val _columnIndexOfPlatformFeeFen: Int = getColumnIndexOrThrow(_stmt, "platform_fee_fen")
        val _columnIndexOfTransactionTimeMs: Int = getColumnIndexOrThrow(_stmt, "transaction_time_ms")
        val _result: MutableList<PlatformRevenueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlatformRevenueEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpPlatformFeeFen: Long
          _tmpPlatformFeeFen = _stmt.getLong(_columnIndexOfPlatformFeeFen)
          val _tmpTransactionTimeMs: Long
          _tmpTransactionTimeMs = _stmt.getLong(_columnIndexOfTransactionTimeMs)
          _item = PlatformRevenueEntity(_tmpId,_tmpOrderId,_tmpPlatformFeeFen,_tmpTransactionTimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps to Long or String, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
