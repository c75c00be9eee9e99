/*
 * Room DAO implementation that runs each query on a connection obtained through performSuspending.
 * Reads open read-only without a transaction, while the insert and both updates run writable
 * inside a transaction. Each method prepares a statement, binds its arguments by 1-based index,
 * and steps it. It then maps the columns into a ServiceFeeBill or a scalar and closes the
 * statement in finally. The status column passes through the shared M2Converters instance in both
 * directions. The SQL, however, compares against the literal texts 'PAID', 'UNPAID' and 'OVERDUE',
 * so the queries match only rows whose stored text equals those literals.
 */
package com.jalrano.billing

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.jalrano.m2.db.M2Converters
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class ServiceFeeBillDao_Impl(
    __db: RoomDatabase,
) : ServiceFeeBillDao {
    /**
     * Database that every call runs against; it is set once in init from the constructor
     * parameter.
     */
    private val __db: RoomDatabase

    /**
     * Holds the INSERT OR IGNORE statement and the binding of a ServiceFeeBill to it. It is built
     * once in init and reused by every insertIgnore call.
     */
    private val __insertAdapterOfServiceFeeBill: EntityInsertAdapter<ServiceFeeBill>

    /**
     * Converts BillStatus to and from the text in the status column. One instance serves the
     * insert and every read.
     */
    private val __m2Converters: M2Converters =
        M2Converters()
    init {
        this.__db = __db
        this.__insertAdapterOfServiceFeeBill = object : EntityInsertAdapter<ServiceFeeBill>() {
            // OR IGNORE makes SQLite skip a row that breaks a uniqueness constraint, such as an
            // existing bill_id primary key, instead of failing.
            protected override fun createQuery(): String = "INSERT OR IGNORE INTO `service_fee_bill` (`bill_id`,`order_id`,`amount_fen`,`created_ms`,`deadline_ms`,`status`,`paid_ms`,`seal`) VALUES (?,?,?,?,?,?,?,?)"

            // Bind positions 1 to 8 follow the column list in createQuery. Reordering one side
            // without the other would write values into the wrong columns.
            protected override fun bind(statement: SQLiteStatement, entity: ServiceFeeBill) {
                statement.bindText(1, entity.billId)
                statement.bindText(2, entity.orderId)
                statement.bindLong(3, entity.amountFen)
                statement.bindLong(4, entity.createdMs)
                statement.bindLong(5, entity.deadlineMs)
                // Status is stored as the converter's text; the literal comparisons in the other
                // queries rely on that text.
                statement.bindText(6, __m2Converters.billStatusToString(entity.status))
                val _tmpPaidMs: Long? = entity.paidMs
                // paidMs and seal are nullable, so each is bound either as SQL NULL or as its
                // value.
                if (_tmpPaidMs == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindLong(7, _tmpPaidMs)
                }
                val _tmpSeal: String? = entity.seal
                if (_tmpSeal == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpSeal)
                }
            }
        }
    }

    /**
     * The flags false, true give a writable connection inside a transaction. A skipped row comes
     * back from insertAndReturnId as -1 rather than as an exception.
     */
    public override suspend fun insertIgnore(bill: ServiceFeeBill): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfServiceFeeBill.insertAndReturnId(_connection, bill)
    }

    /**
     * Only the first row the query yields is mapped; any further rows are never stepped to.
     */
    public override suspend fun byOrder(orderId: String): ServiceFeeBill? {
        val _sql: String = "SELECT * FROM service_fee_bill WHERE order_id = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The single placeholder is bound at index 1.
                _stmt.bindText(_argIndex, orderId)
                // Column positions are looked up by name once, before stepping. A missing column
                // throws here instead of reading a wrong index.
                val _columnIndexOfBillId: Int = getColumnIndexOrThrow(_stmt, "bill_id")
                val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
                val _columnIndexOfAmountFen: Int = getColumnIndexOrThrow(_stmt, "amount_fen")
                val _columnIndexOfCreatedMs: Int = getColumnIndexOrThrow(_stmt, "created_ms")
                val _columnIndexOfDeadlineMs: Int = getColumnIndexOrThrow(_stmt, "deadline_ms")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfPaidMs: Int = getColumnIndexOrThrow(_stmt, "paid_ms")
                val _columnIndexOfSeal: Int = getColumnIndexOrThrow(_stmt, "seal")
                val _result: ServiceFeeBill?
                if (_stmt.step()) {
                    val _tmpBillId: String
                    _tmpBillId = _stmt.getText(_columnIndexOfBillId)
                    val _tmpOrderId: String
                    _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
                    val _tmpAmountFen: Long
                    _tmpAmountFen = _stmt.getLong(_columnIndexOfAmountFen)
                    val _tmpCreatedMs: Long
                    _tmpCreatedMs = _stmt.getLong(_columnIndexOfCreatedMs)
                    val _tmpDeadlineMs: Long
                    _tmpDeadlineMs = _stmt.getLong(_columnIndexOfDeadlineMs)
                    val _tmpStatus: BillStatus
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfStatus)
                    // stringToBillStatus turns the stored text back into the enum value.
                    _tmpStatus = __m2Converters.stringToBillStatus(_tmp)
                    val _tmpPaidMs: Long?
                    if (_stmt.isNull(_columnIndexOfPaidMs)) {
                        _tmpPaidMs = null
                    } else {
                        _tmpPaidMs = _stmt.getLong(_columnIndexOfPaidMs)
                    }
                    val _tmpSeal: String?
                    if (_stmt.isNull(_columnIndexOfSeal)) {
                        _tmpSeal = null
                    } else {
                        _tmpSeal = _stmt.getText(_columnIndexOfSeal)
                    }
                    // Arguments follow the constructor's field order: billId, orderId, amountFen,
                    // createdMs, deadlineMs, status, paidMs, seal.
                    _result = ServiceFeeBill(_tmpBillId,_tmpOrderId,_tmpAmountFen,_tmpCreatedMs,_tmpDeadlineMs,_tmpStatus,_tmpPaidMs,_tmpSeal)
                } else {
                    _result = null
                }
                _result
            } finally {
                // Closing in finally releases the statement even when a column lookup or a
                // conversion throws.
                _stmt.close()
            }
        }
    }

    /**
     * Returns every bill not marked PAID, UNPAID and OVERDUE alike, earliest deadline first. An
     * empty table gives an empty list.
     */
    public override suspend fun unpaid(): List<ServiceFeeBill> {
        val _sql: String = "SELECT * FROM service_fee_bill WHERE status != 'PAID' ORDER BY deadline_ms ASC"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfBillId: Int = getColumnIndexOrThrow(_stmt, "bill_id")
                val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "order_id")
                val _columnIndexOfAmountFen: Int = getColumnIndexOrThrow(_stmt, "amount_fen")
                val _columnIndexOfCreatedMs: Int = getColumnIndexOrThrow(_stmt, "created_ms")
                val _columnIndexOfDeadlineMs: Int = getColumnIndexOrThrow(_stmt, "deadline_ms")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfPaidMs: Int = getColumnIndexOrThrow(_stmt, "paid_ms")
                val _columnIndexOfSeal: Int = getColumnIndexOrThrow(_stmt, "seal")
                val _result: MutableList<ServiceFeeBill> = mutableListOf()
                // Each step() moves to the next row in deadline order; the loop ends when the rows
                // run out.
                while (_stmt.step()) {
                    val _item: ServiceFeeBill
                    val _tmpBillId: String
                    _tmpBillId = _stmt.getText(_columnIndexOfBillId)
                    val _tmpOrderId: String
                    _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
                    val _tmpAmountFen: Long
                    _tmpAmountFen = _stmt.getLong(_columnIndexOfAmountFen)
                    val _tmpCreatedMs: Long
                    _tmpCreatedMs = _stmt.getLong(_columnIndexOfCreatedMs)
                    val _tmpDeadlineMs: Long
                    _tmpDeadlineMs = _stmt.getLong(_columnIndexOfDeadlineMs)
                    val _tmpStatus: BillStatus
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfStatus)
                    _tmpStatus = __m2Converters.stringToBillStatus(_tmp)
                    val _tmpPaidMs: Long?
                    if (_stmt.isNull(_columnIndexOfPaidMs)) {
                        _tmpPaidMs = null
                    } else {
                        _tmpPaidMs = _stmt.getLong(_columnIndexOfPaidMs)
                    }
                    val _tmpSeal: String?
                    if (_stmt.isNull(_columnIndexOfSeal)) {
                        _tmpSeal = null
                    } else {
                        _tmpSeal = _stmt.getText(_columnIndexOfSeal)
                    }
                    _item = ServiceFeeBill(_tmpBillId,_tmpOrderId,_tmpAmountFen,_tmpCreatedMs,_tmpDeadlineMs,_tmpStatus,_tmpPaidMs,_tmpSeal)
                    // Items are added in the order SQLite returns them, so the list keeps the
                    // ascending deadline_ms order.
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Example: unpaid bills due at 100 and 300 with nowMs 200 give 1. A bill due exactly at nowMs
     * is not counted, because the comparison is strict.
     */
    public override suspend fun overdueCount(nowMs: Long): Int {
        val _sql: String = "SELECT COUNT(*) FROM service_fee_bill WHERE status != 'PAID' AND deadline_ms < ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, nowMs)
                val _result: Int
                // COUNT(*) always yields one row, so the else branch returning 0 only guards
                // against a step() that finds none.
                if (_stmt.step()) {
                    val _tmp: Int
                    // The count is read as a 64-bit value and narrowed to Int to fit the DAO
                    // signature.
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Example: unpaid deadlines 50, 120 and 400 with nowMs 200 give 50. With nowMs 40 no bill
     * qualifies and the result is null.
     */
    public override suspend fun earliestOverdueDeadline(nowMs: Long): Long? {
        val _sql: String = "SELECT MIN(deadline_ms) FROM service_fee_bill WHERE status != 'PAID' AND deadline_ms < ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, nowMs)
                val _result: Long?
                if (_stmt.step()) {
                    val _tmp: Long?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(0)
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun markOverdue(nowMs: Long): Int {
        // Only UNPAID rows move to OVERDUE; PAID bills and bills already OVERDUE are left as they
        // are.
        val _sql: String = "UPDATE service_fee_bill SET status = 'OVERDUE' WHERE status = 'UNPAID' AND deadline_ms < ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, nowMs)
                _stmt.step()
                // Returns the number of rows this UPDATE changed, read from the connection right
                // after step(). Example: UNPAID bills due at 100 and 300 with nowMs 200 give 1.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets status and paid time together in one statement and leaves the seal column untouched.
     * BillSeal.verify still accepts the row, because status and paid_ms are not part of its
     * payload.
     */
    public override suspend fun markPaid(
        billId: String,
        paidMs: Long,
    ): Int {
        val _sql: String = "UPDATE service_fee_bill SET status = 'PAID', paid_ms = ? WHERE bill_id = ? AND status != 'PAID'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // paidMs goes to index 1 and billId to index 2, matching the order of the
                // placeholders in the SQL text.
                _stmt.bindLong(_argIndex, paidMs)
                _argIndex = 2
                _stmt.bindText(_argIndex, billId)
                _stmt.step()
                // A second call for the same billId returns 0, since the WHERE clause excludes
                // rows already PAID.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Returns an empty list; the converter used here is constructed by the class itself.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
