/*
 * Implements PlatformTaxRecordDao on a RoomDatabase. An insert adapter built once in init writes
 * eight-column rows. Each read takes a connection from performSuspending, resolves column indexes
 * by name, maps rows to PlatformTaxRecordEntity and closes the statement in finally. Writes run in
 * a transaction and reads run read-only. Row order comes from id rather than timestamp_ms, so at
 * any moment the final element of getAllOrdered() is the same row that last() returns.
 */
package com.jalrano.m3.pay.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "ObjectPropertyName")
class PlatformTaxRecordDao_Impl(
  __db: RoomDatabase,
) : PlatformTaxRecordDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPlatformTaxRecordEntity: EntityInsertAdapter<PlatformTaxRecordEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPlatformTaxRecordEntity = object :
        EntityInsertAdapter<PlatformTaxRecordEntity>() {
      // nullif(?, 0) turns id 0 into NULL so SQLite generates the rowid. OR IGNORE skips a row
      // that violates a constraint instead of throwing.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `platform_tax_records` (`id`,`order_id`,`type`,`amount_fen`,`status`,`timestamp_ms`,`prev_hash`,`record_hash`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // The eight bind positions are 1-based and follow the column list in createQuery exactly.
      // prev_hash and record_hash are bound as text like the other string fields.
      protected override fun bind(statement: SQLiteStatement, entity: PlatformTaxRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.orderId)
        statement.bindText(3, entity.type)
        statement.bindLong(4, entity.amountFen)
        statement.bindText(5, entity.status)
        statement.bindLong(6, entity.timestampMs)
        statement.bindText(7, entity.prevHash)
        statement.bindText(8, entity.recordHash)
      }
    }
  }

  /**
   * Returns the new row id, or -1 from Room when OR IGNORE drops the row.
   */
  public override suspend fun insertIgnore(entity: PlatformTaxRecordEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPlatformTaxRecordEntity.insertAndReturnId(_connection, entity)
    _result
  }

  public override suspend fun last(): PlatformTaxRecordEntity? {
    // DESC with LIMIT 1 picks the single row with the highest id.
    val _sql: String = "SELECT * FROM platform_tax_records ORDER BY id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmountFen: Int = getColumnIndexOrThrow(_stmt, "amount_fen")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfPrevHash: Int = getColumnIndexOrThrow(_stmt, "prev_hash")
        val _columnIndexOfRecordHash: Int = getColumnIndexOrThrow(_stmt, "record_hash")
        // Stays null when step() finds no row, which happens only on an empty table.
        val _result: PlatformTaxRecordEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmountFen: Long
          _tmpAmountFen = _stmt.getLong(_columnIndexOfAmountFen)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpPrevHash: String
          _tmpPrevHash = _stmt.getText(_columnIndexOfPrevHash)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          _result = PlatformTaxRecordEntity(_tmpId,_tmpOrderId,_tmpType,_tmpAmountFen,_tmpStatus,_tmpTimestampMs,_tmpPrevHash,_tmpRecordHash)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllOrdered(): List<PlatformTaxRecordEntity> {
    // Loads every row into memory at once, lowest id first; an empty table yields an empty list.
    val _sql: String = "SELECT * FROM platform_tax_records ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmountFen: Int = getColumnIndexOrThrow(_stmt, "amount_fen")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfPrevHash: Int = getColumnIndexOrThrow(_stmt, "prev_hash")
        val _columnIndexOfRecordHash: Int = getColumnIndexOrThrow(_stmt, "record_hash")
        val _result: MutableList<PlatformTaxRecordEntity> = mutableListOf()
        // Each step() maps one row. All eight fields are read with the non-null getters.
        while (_stmt.step()) {
          val _item: PlatformTaxRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmountFen: Long
          _tmpAmountFen = _stmt.getLong(_columnIndexOfAmountFen)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpPrevHash: String
          _tmpPrevHash = _stmt.getText(_columnIndexOfPrevHash)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          _item = PlatformTaxRecordEntity(_tmpId,_tmpOrderId,_tmpType,_tmpAmountFen,_tmpStatus,_tmpTimestampMs,_tmpPrevHash,_tmpRecordHash)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun totalIssuedFen(): Long {
    // Only rows whose status equals 'ISSUED' exactly are counted, and SQLite compares text
    // case-sensitively by default. With ISSUED amounts of 100 and 250 and a row of 50 in another
    // status, the total is 350. With no ISSUED rows, COALESCE returns 0.
    val _sql: String = "SELECT COALESCE(SUM(amount_fen), 0) FROM platform_tax_records WHERE status = 'ISSUED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // The aggregate always produces one row, so the 0L branch only covers a statement that
        // returns none.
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

  public override suspend fun getBetween(fromMs: Long, toMs: Long): List<PlatformTaxRecordEntity> {
    // The window is half-open: fromMs = 1000 and toMs = 2000 keep 1000..1999. Adjacent windows
    // [1000,2000) and [2000,3000) therefore never share a row, and fromMs >= toMs returns an empty
    // list. Results follow id order, not time order.
    val _sql: String = "SELECT * FROM platform_tax_records WHERE timestamp_ms >= ? AND timestamp_ms < ? ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // fromMs fills the inclusive lower placeholder and toMs the exclusive upper one.
        _stmt.bindLong(1, fromMs)
        _stmt.bindLong(2, toMs)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmountFen: Int = getColumnIndexOrThrow(_stmt, "amount_fen")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfPrevHash: Int = getColumnIndexOrThrow(_stmt, "prev_hash")
        val _columnIndexOfRecordHash: Int = getColumnIndexOrThrow(_stmt, "record_hash")
        val _result: MutableList<PlatformTaxRecordEntity> = mutableListOf()
        // Rows outside the window never reach this loop, so an empty window returns an empty list.
        while (_stmt.step()) {
          val _item: PlatformTaxRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmountFen: Long
          _tmpAmountFen = _stmt.getLong(_columnIndexOfAmountFen)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpPrevHash: String
          _tmpPrevHash = _stmt.getText(_columnIndexOfPrevHash)
          val _tmpRecordHash: String
          _tmpRecordHash = _stmt.getText(_columnIndexOfRecordHash)
          _item = PlatformTaxRecordEntity(_tmpId,_tmpOrderId,_tmpType,_tmpAmountFen,_tmpStatus,_tmpTimestampMs,_tmpPrevHash,_tmpRecordHash)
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
