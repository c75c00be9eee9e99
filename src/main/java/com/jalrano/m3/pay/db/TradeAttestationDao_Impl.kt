/*
 * Implements TradeAttestationDao on a RoomDatabase: a single insert adapter, built in init, binds
 * twelve entity fields into an INSERT OR IGNORE statement, while both reads prepare their SQL,
 * resolve column positions by name and rebuild TradeAttestationEntity from each row in constructor
 * order. Every call goes through performSuspending, as a write inside a transaction for the insert
 * and as a read-only connection for the queries. Prepared statements are closed in finally blocks,
 * so a read that throws still releases its statement.
 */
package com.jalrano.m3.pay.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class TradeAttestationDao_Impl(
  __db: RoomDatabase,
) : TradeAttestationDao {
  /**
   * Database that every method hands to performSuspending to obtain a connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertIgnore call.
   */
  private val __insertAdapterOfTradeAttestationEntity: EntityInsertAdapter<TradeAttestationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTradeAttestationEntity = object : EntityInsertAdapter<TradeAttestationEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next rowid, while a nonzero
      // id is stored as given; OR IGNORE makes a row that breaks a constraint get skipped instead
      // of raising an error, for example an explicit id 7 that already exists.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `trade_attestations` (`id`,`order_id`,`buyer_ref`,`seller_ref`,`amount_fen`,`note`,`agreed_at_ms`,`request_at_ms`,`request_sig_b64`,`request_payload_json`,`accept_sig_b64`,`accept_payload_json`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions start at 1 and must follow the column order written in createQuery; moving
      // a column there without moving its bind here would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: TradeAttestationEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.orderId)
        statement.bindText(3, entity.buyerRef)
        statement.bindText(4, entity.sellerRef)
        statement.bindLong(5, entity.amountFen)
        val _tmpNote: String? = entity.note
        // note is the only nullable field, so it alone needs an explicit bindNull branch.
        if (_tmpNote == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNote)
        }
        statement.bindLong(7, entity.agreedAtMs)
        statement.bindLong(8, entity.requestAtMs)
        statement.bindText(9, entity.requestSigB64)
        statement.bindText(10, entity.requestPayloadJson)
        statement.bindText(11, entity.acceptSigB64)
        statement.bindText(12, entity.acceptPayloadJson)
      }
    }
  }

  /**
   * The flags request a writable connection inside a transaction.
   */
  public override suspend fun insertIgnore(entity: TradeAttestationEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTradeAttestationEntity.insertAndReturnId(_connection, entity)
    _result
  }

  public override suspend fun getByOrderId(orderId: String): TradeAttestationEntity? {
    val _sql: String = "SELECT * FROM trade_attestations WHERE order_id = ? LIMIT 1"
    // Read-only connection without a transaction, since the query changes nothing.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binds orderId to the single placeholder before any row is stepped.
        _stmt.bindText(1, orderId)
        // Each lookup throws if the result set lacks that column name, so a schema mismatch fails
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
        val _columnIndexOfBuyerRef: Int = getColumnIndexOrThrow(_stmt, "buyer_ref")
        val _columnIndexOfSellerRef: Int = getColumnIndexOrThrow(_stmt, "seller_ref")
        val _columnIndexOfAmountFen: Int = getColumnIndexOrThrow(_stmt, "amount_fen")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAgreedAtMs: Int = getColumnIndexOrThrow(_stmt, "agreed_at_ms")
        val _columnIndexOfRequestAtMs: Int = getColumnIndexOrThrow(_stmt, "request_at_ms")
        val _columnIndexOfRequestSigB64: Int = getColumnIndexOrThrow(_stmt, "request_sig_b64")
        val _columnIndexOfRequestPayloadJson: Int = getColumnIndexOrThrow(_stmt, "request_payload_json")
        val _columnIndexOfAcceptSigB64: Int = getColumnIndexOrThrow(_stmt, "accept_sig_b64")
        val _columnIndexOfAcceptPayloadJson: Int = getColumnIndexOrThrow(_stmt, "accept_payload_json")
        val _result: TradeAttestationEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpBuyerRef: String
          _tmpBuyerRef = _stmt.getText(_columnIndexOfBuyerRef)
          val _tmpSellerRef: String
          _tmpSellerRef = _stmt.getText(_columnIndexOfSellerRef)
          val _tmpAmountFen: Long
          _tmpAmountFen = _stmt.getLong(_columnIndexOfAmountFen)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAgreedAtMs: Long
          _tmpAgreedAtMs = _stmt.getLong(_columnIndexOfAgreedAtMs)
          val _tmpRequestAtMs: Long
          _tmpRequestAtMs = _stmt.getLong(_columnIndexOfRequestAtMs)
          val _tmpRequestSigB64: String
          _tmpRequestSigB64 = _stmt.getText(_columnIndexOfRequestSigB64)
          val _tmpRequestPayloadJson: String
          _tmpRequestPayloadJson = _stmt.getText(_columnIndexOfRequestPayloadJson)
          val _tmpAcceptSigB64: String
          _tmpAcceptSigB64 = _stmt.getText(_columnIndexOfAcceptSigB64)
          val _tmpAcceptPayloadJson: String
          _tmpAcceptPayloadJson = _stmt.getText(_columnIndexOfAcceptPayloadJson)
          // Arguments are positional and must match the TradeAttestationEntity constructor order.
          _result = TradeAttestationEntity(_tmpId,_tmpOrderId,_tmpBuyerRef,_tmpSellerRef,_tmpAmountFen,_tmpNote,_tmpAgreedAtMs,_tmpRequestAtMs,_tmpRequestSigB64,_tmpRequestPayloadJson,_tmpAcceptSigB64,_tmpAcceptPayloadJson)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing here runs whether the read returned or threw.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<TradeAttestationEntity> {
    val _sql: String = "SELECT * FROM trade_attestations ORDER BY agreed_at_ms DESC"
    // Same read-only mode as getByOrderId.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
        val _columnIndexOfBuyerRef: Int = getColumnIndexOrThrow(_stmt, "buyer_ref")
        val _columnIndexOfSellerRef: Int = getColumnIndexOrThrow(_stmt, "seller_ref")
        val _columnIndexOfAmountFen: Int = getColumnIndexOrThrow(_stmt, "amount_fen")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAgreedAtMs: Int = getColumnIndexOrThrow(_stmt, "agreed_at_ms")
        val _columnIndexOfRequestAtMs: Int = getColumnIndexOrThrow(_stmt, "request_at_ms")
        val _columnIndexOfRequestSigB64: Int = getColumnIndexOrThrow(_stmt, "request_sig_b64")
        val _columnIndexOfRequestPayloadJson: Int = getColumnIndexOrThrow(_stmt, "request_payload_json")
        val _columnIndexOfAcceptSigB64: Int = getColumnIndexOrThrow(_stmt, "accept_sig_b64")
        val _columnIndexOfAcceptPayloadJson: Int = getColumnIndexOrThrow(_stmt, "accept_payload_json")
        val _result: MutableList<TradeAttestationEntity> = mutableListOf()
        // Loops until step returns false; an empty table leaves the list empty rather than null,
        // and appending keeps the newest-first order set by ORDER BY.
        while (_stmt.step()) {
          val _item: TradeAttestationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpBuyerRef: String
          _tmpBuyerRef = _stmt.getText(_columnIndexOfBuyerRef)
          val _tmpSellerRef: String
          _tmpSellerRef = _stmt.getText(_columnIndexOfSellerRef)
          val _tmpAmountFen: Long
          _tmpAmountFen = _stmt.getLong(_columnIndexOfAmountFen)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAgreedAtMs: Long
          _tmpAgreedAtMs = _stmt.getLong(_columnIndexOfAgreedAtMs)
          val _tmpRequestAtMs: Long
          _tmpRequestAtMs = _stmt.getLong(_columnIndexOfRequestAtMs)
          val _tmpRequestSigB64: String
          _tmpRequestSigB64 = _stmt.getText(_columnIndexOfRequestSigB64)
          val _tmpRequestPayloadJson: String
          _tmpRequestPayloadJson = _stmt.getText(_columnIndexOfRequestPayloadJson)
          val _tmpAcceptSigB64: String
          _tmpAcceptSigB64 = _stmt.getText(_columnIndexOfAcceptSigB64)
          val _tmpAcceptPayloadJson: String
          _tmpAcceptPayloadJson = _stmt.getText(_columnIndexOfAcceptPayloadJson)
          _item = TradeAttestationEntity(_tmpId,_tmpOrderId,_tmpBuyerRef,_tmpSellerRef,_tmpAmountFen,_tmpNote,_tmpAgreedAtMs,_tmpRequestAtMs,_tmpRequestSigB64,_tmpRequestPayloadJson,_tmpAcceptSigB64,_tmpAcceptPayloadJson)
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
     * Returns an empty list because every column maps directly to Long or String, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
