/*
 * Stores and reads payment transactions in the `m3_transactions` table through Room, implementing
 * `TransactionDao` over the `RoomDatabase` given to the constructor. Writes go through one of two
 * insert adapters that share the same column list and binding and differ only in their conflict
 * clause. Reads map every column back into a `TransactionEntity`. A sum query totals fees, and two
 * updates change a row's status or set its pickup time once. Each method is a suspend function
 * that runs its SQL inside `performSuspending`: queries ask for a read-only connection, and writes
 * run on a writable connection inside a transaction. Booleans are stored as 0/1 integers, and a
 * missing pickup time is stored as SQL NULL.
 */
package com.jalrano.m3.pay.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements `TransactionDao`. Every method hands its statement to `performSuspending` on the one
 * database handle stored at construction. Queries pass `(true, false)` for read-only with no
 * transaction, and writes pass `(false, true)`. Each statement is prepared and closed within that
 * single call, so no statement outlives a method.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class TransactionDao_Impl(
  __db: RoomDatabase,
) : TransactionDao {
  /**
   * The database handle every method passes to `performSuspending`. It is set once in `init` and
   * never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Plain insert. `OR ABORT` makes a constraint conflict fail the statement instead of skipping
   * it, so `insert` throws on a clash. `nullif(?, 0)` turns an id of 0 into NULL, leaving the key
   * for SQLite to choose when `id` is the table's integer key. For example, id 0 is written as
   * NULL, while id 42 is written as 42.
   */
  private val __insertAdapterOfTransactionEntity: EntityInsertAdapter<TransactionEntity> =
      object : EntityInsertAdapter<TransactionEntity>() {
        protected override fun createQuery(): String =
            "INSERT OR ABORT INTO `m3_transactions` (`id`,`order_id`,`buyer_wallet_hash`,`seller_wallet_hash`,`total_amount_fen`,`seller_net_fen`,`platform_fee_fen`,`timestamp_ms`,`status`,`is_payee`,`payment_type`,`is_real_transaction`,`picked_up_at_ms`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

        // Parameter positions 1 to 13 follow the column list in `createQuery` one for one. Adding
        // or moving a column means changing both in step, or values land in the wrong columns.
        protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
          statement.bindLong(1, entity.id)
          statement.bindText(2, entity.orderId)
          statement.bindText(3, entity.buyerWalletHash)
          statement.bindText(4, entity.sellerWalletHash)
          statement.bindLong(5, entity.totalAmountFen)
          statement.bindLong(6, entity.sellerNetFen)
          statement.bindLong(7, entity.platformFeeFen)
          statement.bindLong(8, entity.timestampMs)
          statement.bindText(9, entity.status)
          // SQLite has no boolean type, so true is written as 1 and false as 0. The readers below
          // treat any nonzero value as true.
          val _tmp: Int = if (entity.isPayee) 1 else 0
          statement.bindLong(10, _tmp.toLong())
          statement.bindText(11, entity.paymentType)
          val _tmp_1: Int = if (entity.isRealTransaction) 1 else 0
          statement.bindLong(12, _tmp_1.toLong())
          // A null pickup time must be bound as SQL NULL and not as 0, because `markPickedUp` only
          // updates rows where `picked_up_at_ms IS NULL`.
          val _tmpPickedUpAtMs: Long? = entity.pickedUpAtMs
          if (_tmpPickedUpAtMs == null) {
            statement.bindNull(13)
          } else {
            statement.bindLong(13, _tmpPickedUpAtMs)
          }
        }
      }

  /**
   * Same statement as the plain adapter except for `OR IGNORE`: a row that would break a
   * constraint is silently not written, and no error is raised.
   */
  private val __insertIgnoreAdapterOfTransactionEntity: EntityInsertAdapter<TransactionEntity> =
      object : EntityInsertAdapter<TransactionEntity>() {
        protected override fun createQuery(): String =
            "INSERT OR IGNORE INTO `m3_transactions` (`id`,`order_id`,`buyer_wallet_hash`,`seller_wallet_hash`,`total_amount_fen`,`seller_net_fen`,`platform_fee_fen`,`timestamp_ms`,`status`,`is_payee`,`payment_type`,`is_real_transaction`,`picked_up_at_ms`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

        // This binding must stay identical to the plain adapter's, since both statements list the
        // same columns in the same order.
        protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
          statement.bindLong(1, entity.id)
          statement.bindText(2, entity.orderId)
          statement.bindText(3, entity.buyerWalletHash)
          statement.bindText(4, entity.sellerWalletHash)
          statement.bindLong(5, entity.totalAmountFen)
          statement.bindLong(6, entity.sellerNetFen)
          statement.bindLong(7, entity.platformFeeFen)
          statement.bindLong(8, entity.timestampMs)
          statement.bindText(9, entity.status)
          val _tmp: Int = if (entity.isPayee) 1 else 0
          statement.bindLong(10, _tmp.toLong())
          statement.bindText(11, entity.paymentType)
          val _tmp_1: Int = if (entity.isRealTransaction) 1 else 0
          statement.bindLong(12, _tmp_1.toLong())
          val _tmpPickedUpAtMs: Long? = entity.pickedUpAtMs
          if (_tmpPickedUpAtMs == null) {
            statement.bindNull(13)
          } else {
            statement.bindLong(13, _tmpPickedUpAtMs)
          }
        }
      }

  init {
    this.__db = __db
  }

  /**
   * Inserts one row with `OR ABORT` in a write transaction. It returns the id that the adapter
   * reports for the row, so a caller passing id 0 gets back the key that SQLite chose.
   */
  public override suspend fun insert(entity: TransactionEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfTransactionEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Uses the same write path as `insert` but with the skip-on-conflict adapter, so a duplicate
   * does not raise an error.
   */
  public override suspend fun insertIgnore(entity: TransactionEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertIgnoreAdapterOfTransactionEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Returns every row, newest first by `timestamp_ms`. An empty table gives an empty list. Rows
   * with equal timestamps come back in no guaranteed order.
   */
  public override suspend fun getAll(): List<TransactionEntity> {
    val _sql: String = "SELECT * FROM m3_transactions ORDER BY timestamp_ms DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by column name once, before the row loop, so the column order
        // produced by `SELECT *` does not matter. A renamed or missing column throws here before
        // any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
        val _columnIndexOfBuyerWalletHash: Int = getColumnIndexOrThrow(_stmt, "buyer_wallet_hash")
        val _columnIndexOfSellerWalletHash: Int = getColumnIndexOrThrow(_stmt, "seller_wallet_hash")
        val _columnIndexOfTotalAmountFen: Int = getColumnIndexOrThrow(_stmt, "total_amount_fen")
        val _columnIndexOfSellerNetFen: Int = getColumnIndexOrThrow(_stmt, "seller_net_fen")
        val _columnIndexOfPlatformFeeFen: Int = getColumnIndexOrThrow(_stmt, "platform_fee_fen")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsPayee: Int = getColumnIndexOrThrow(_stmt, "is_payee")
        val _columnIndexOfPaymentType: Int = getColumnIndexOrThrow(_stmt, "payment_type")
        val _columnIndexOfIsRealTransaction: Int = getColumnIndexOrThrow(_stmt,
            "is_real_transaction")
        val _columnIndexOfPickedUpAtMs: Int = getColumnIndexOrThrow(_stmt, "picked_up_at_ms")
        val _result: MutableList<TransactionEntity> = mutableListOf()
        // Each `step()` moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpBuyerWalletHash: String
          _tmpBuyerWalletHash = _stmt.getText(_columnIndexOfBuyerWalletHash)
          val _tmpSellerWalletHash: String
          _tmpSellerWalletHash = _stmt.getText(_columnIndexOfSellerWalletHash)
          val _tmpTotalAmountFen: Long
          _tmpTotalAmountFen = _stmt.getLong(_columnIndexOfTotalAmountFen)
          val _tmpSellerNetFen: Long
          _tmpSellerNetFen = _stmt.getLong(_columnIndexOfSellerNetFen)
          val _tmpPlatformFeeFen: Long
          _tmpPlatformFeeFen = _stmt.getLong(_columnIndexOfPlatformFeeFen)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsPayee: Boolean
          val _tmp: Int
          // Reads the stored integer back as a boolean: 0 becomes false and any other value
          // becomes true. For example, 1 gives true.
          _tmp = _stmt.getLong(_columnIndexOfIsPayee).toInt()
          _tmpIsPayee = _tmp != 0
          val _tmpPaymentType: String
          _tmpPaymentType = _stmt.getText(_columnIndexOfPaymentType)
          val _tmpIsRealTransaction: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRealTransaction).toInt()
          _tmpIsRealTransaction = _tmp_1 != 0
          val _tmpPickedUpAtMs: Long?
          if (_stmt.isNull(_columnIndexOfPickedUpAtMs)) {
            _tmpPickedUpAtMs = null
          } else {
            _tmpPickedUpAtMs = _stmt.getLong(_columnIndexOfPickedUpAtMs)
          }
          // The arguments are positional, so their order must match the `TransactionEntity`
          // constructor. Two swapped `Long` or `String` values would still compile.
          _item = TransactionEntity(_tmpId,_tmpOrderId,_tmpBuyerWalletHash,_tmpSellerWalletHash,_tmpTotalAmountFen,_tmpSellerNetFen,_tmpPlatformFeeFen,_tmpTimestampMs,_tmpStatus,_tmpIsPayee,_tmpPaymentType,_tmpIsRealTransaction,_tmpPickedUpAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in `finally` releases the statement even when a column lookup or row read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one transaction by order id. If no row matches, it returns null. If several rows
   * share the id, `LIMIT 1` without `ORDER BY` returns one of them in no guaranteed order.
   */
  public override suspend fun getByOrderId(orderId: String): TransactionEntity? {
    val _sql: String = "SELECT * FROM m3_transactions WHERE order_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind positions are 1-based, so the single `?` in the WHERE clause is position 1.
        _stmt.bindText(_argIndex, orderId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
        val _columnIndexOfBuyerWalletHash: Int = getColumnIndexOrThrow(_stmt, "buyer_wallet_hash")
        val _columnIndexOfSellerWalletHash: Int = getColumnIndexOrThrow(_stmt, "seller_wallet_hash")
        val _columnIndexOfTotalAmountFen: Int = getColumnIndexOrThrow(_stmt, "total_amount_fen")
        val _columnIndexOfSellerNetFen: Int = getColumnIndexOrThrow(_stmt, "seller_net_fen")
        val _columnIndexOfPlatformFeeFen: Int = getColumnIndexOrThrow(_stmt, "platform_fee_fen")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsPayee: Int = getColumnIndexOrThrow(_stmt, "is_payee")
        val _columnIndexOfPaymentType: Int = getColumnIndexOrThrow(_stmt, "payment_type")
        val _columnIndexOfIsRealTransaction: Int = getColumnIndexOrThrow(_stmt,
            "is_real_transaction")
        val _columnIndexOfPickedUpAtMs: Int = getColumnIndexOrThrow(_stmt, "picked_up_at_ms")
        val _result: TransactionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpBuyerWalletHash: String
          _tmpBuyerWalletHash = _stmt.getText(_columnIndexOfBuyerWalletHash)
          val _tmpSellerWalletHash: String
          _tmpSellerWalletHash = _stmt.getText(_columnIndexOfSellerWalletHash)
          val _tmpTotalAmountFen: Long
          _tmpTotalAmountFen = _stmt.getLong(_columnIndexOfTotalAmountFen)
          val _tmpSellerNetFen: Long
          _tmpSellerNetFen = _stmt.getLong(_columnIndexOfSellerNetFen)
          val _tmpPlatformFeeFen: Long
          _tmpPlatformFeeFen = _stmt.getLong(_columnIndexOfPlatformFeeFen)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsPayee: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPayee).toInt()
          _tmpIsPayee = _tmp != 0
          val _tmpPaymentType: String
          _tmpPaymentType = _stmt.getText(_columnIndexOfPaymentType)
          val _tmpIsRealTransaction: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRealTransaction).toInt()
          _tmpIsRealTransaction = _tmp_1 != 0
          val _tmpPickedUpAtMs: Long?
          if (_stmt.isNull(_columnIndexOfPickedUpAtMs)) {
            _tmpPickedUpAtMs = null
          } else {
            _tmpPickedUpAtMs = _stmt.getLong(_columnIndexOfPickedUpAtMs)
          }
          _result = TransactionEntity(_tmpId,_tmpOrderId,_tmpBuyerWalletHash,_tmpSellerWalletHash,_tmpTotalAmountFen,_tmpSellerNetFen,_tmpPlatformFeeFen,_tmpTimestampMs,_tmpStatus,_tmpIsPayee,_tmpPaymentType,_tmpIsRealTransaction,_tmpPickedUpAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows whose status is exactly `RECEIPT_PENDING`, oldest first, so callers see the
   * longest-waiting receipts at the head of the list. Any other status text is excluded.
   */
  public override suspend fun getReceiptPending(): List<TransactionEntity> {
    val _sql: String = "SELECT * FROM m3_transactions WHERE status = 'RECEIPT_PENDING' ORDER BY timestamp_ms ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
        val _columnIndexOfBuyerWalletHash: Int = getColumnIndexOrThrow(_stmt, "buyer_wallet_hash")
        val _columnIndexOfSellerWalletHash: Int = getColumnIndexOrThrow(_stmt, "seller_wallet_hash")
        val _columnIndexOfTotalAmountFen: Int = getColumnIndexOrThrow(_stmt, "total_amount_fen")
        val _columnIndexOfSellerNetFen: Int = getColumnIndexOrThrow(_stmt, "seller_net_fen")
        val _columnIndexOfPlatformFeeFen: Int = getColumnIndexOrThrow(_stmt, "platform_fee_fen")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsPayee: Int = getColumnIndexOrThrow(_stmt, "is_payee")
        val _columnIndexOfPaymentType: Int = getColumnIndexOrThrow(_stmt, "payment_type")
        val _columnIndexOfIsRealTransaction: Int = getColumnIndexOrThrow(_stmt,
            "is_real_transaction")
        val _columnIndexOfPickedUpAtMs: Int = getColumnIndexOrThrow(_stmt, "picked_up_at_ms")
        val _result: MutableList<TransactionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpBuyerWalletHash: String
          _tmpBuyerWalletHash = _stmt.getText(_columnIndexOfBuyerWalletHash)
          val _tmpSellerWalletHash: String
          _tmpSellerWalletHash = _stmt.getText(_columnIndexOfSellerWalletHash)
          val _tmpTotalAmountFen: Long
          _tmpTotalAmountFen = _stmt.getLong(_columnIndexOfTotalAmountFen)
          val _tmpSellerNetFen: Long
          _tmpSellerNetFen = _stmt.getLong(_columnIndexOfSellerNetFen)
          val _tmpPlatformFeeFen: Long
          _tmpPlatformFeeFen = _stmt.getLong(_columnIndexOfPlatformFeeFen)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsPayee: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPayee).toInt()
          _tmpIsPayee = _tmp != 0
          val _tmpPaymentType: String
          _tmpPaymentType = _stmt.getText(_columnIndexOfPaymentType)
          val _tmpIsRealTransaction: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRealTransaction).toInt()
          _tmpIsRealTransaction = _tmp_1 != 0
          val _tmpPickedUpAtMs: Long?
          if (_stmt.isNull(_columnIndexOfPickedUpAtMs)) {
            _tmpPickedUpAtMs = null
          } else {
            _tmpPickedUpAtMs = _stmt.getLong(_columnIndexOfPickedUpAtMs)
          }
          _item = TransactionEntity(_tmpId,_tmpOrderId,_tmpBuyerWalletHash,_tmpSellerWalletHash,_tmpTotalAmountFen,_tmpSellerNetFen,_tmpPlatformFeeFen,_tmpTimestampMs,_tmpStatus,_tmpIsPayee,_tmpPaymentType,_tmpIsRealTransaction,_tmpPickedUpAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Totals `platform_fee_fen` over rows with status `SUCCESS` only. For example, fees of 150 and
   * 250 on `SUCCESS` rows plus 300 on a `RECEIPT_PENDING` row give 400. `SUM` over no rows yields
   * NULL, and `COALESCE` turns that into 0.
   */
  public override suspend fun totalPlatformFeeFen(): Long {
    val _sql: String = "SELECT COALESCE(SUM(platform_fee_fen), 0) FROM m3_transactions WHERE status = 'SUCCESS'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // An aggregate query always produces one row, so this branch is normally taken. The `else`
        // value of 0 only applies if no row arrives.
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

  /**
   * Sets the status text on every row with this order id, in a write transaction. An order id that
   * matches nothing changes nothing and raises no error. The caller cannot tell the two cases
   * apart, because no count is returned.
   */
  public override suspend fun updateStatus(orderId: String, status: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE m3_transactions SET status = ? WHERE order_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // `status` is bound to position 1 and `orderId` to position 2, following the order of the
      // `?` markers in the SQL. Swapping them would write the order id into `status`.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindText(_argIndex, orderId)
      // For an UPDATE, one `step()` runs the whole statement, and there are no rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Records the pickup time only when none is set yet, so the first call wins and later calls
   * leave the stored time unchanged. It returns the number of rows changed. For example, the first
   * call on a single unpicked row returns 1, and a repeat call returns 0, as does an unknown order
   * id.
   */
  public override suspend fun markPickedUp(orderId: String, atMs: Long): Int = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String =
        "UPDATE m3_transactions SET picked_up_at_ms = ? WHERE order_id = ? AND picked_up_at_ms IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, atMs)
      _argIndex = 2
      _stmt.bindText(_argIndex, orderId)
      _stmt.step()
      // This is read right after this UPDATE's `step()`, on the same connection and inside the
      // same transaction, so the count reflects this statement and not an earlier one.
      val _result: Int = getTotalChangedRows(_connection)
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns an empty list because every entity field here is a number, a string, a boolean or a
   * nullable `Long`, which the binding and reading code above handle directly without type
   * converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
