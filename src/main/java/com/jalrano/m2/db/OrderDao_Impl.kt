package com.jalrano.m2.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  private val __db: RoomDatabase

  private val __m2Converters: M2Converters = M2Converters()

  private val __insertAdapterOfOrderEntity: EntityInsertAdapter<OrderEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOrderEntity = object : EntityInsertAdapter<OrderEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `order_draft` (`id`,`product_id`,`buyer_ref`,`seller_ref`,`amount_minor_units`,`currency`,`state`,`signature_state`,`note`,`proposed_at_ms`,`decided_at_ms`,`counterparty_sig`,`created_at_ms`,`updated_at_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OrderEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.productId)
        statement.bindText(3, entity.buyerRef)
        statement.bindText(4, entity.sellerRef)
        statement.bindLong(5, entity.amountMinorUnits)
        statement.bindText(6, entity.currency)
        statement.bindLong(7, __m2Converters.stateToInt(entity.state).toLong())
        statement.bindLong(8, __m2Converters.sigStateToInt(entity.signatureState).toLong())
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpNote)
        }
        val _tmpProposedAtMs: Long? = entity.proposedAtMs
        if (_tmpProposedAtMs == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpProposedAtMs)
        }
        val _tmpDecidedAtMs: Long? = entity.decidedAtMs
        if (_tmpDecidedAtMs == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpDecidedAtMs)
        }
        val _tmpCounterpartySig: ByteArray? = entity.counterpartySig
        if (_tmpCounterpartySig == null) {
          statement.bindNull(12)
        } else {
          statement.bindBlob(12, _tmpCounterpartySig)
        }
        statement.bindLong(13, entity.createdAtMs)
        statement.bindLong(14, entity.updatedAtMs)
      }
    }
  }

  public override suspend fun upsert(order: OrderEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfOrderEntity.insert(_connection, order)
  }

  public override suspend fun findById(id: String): OrderEntity? {
    val _sql: String = "SELECT * FROM order_draft WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "product_id")
        val _columnIndexOfBuyerRef: Int = getColumnIndexOrThrow(_stmt, "buyer_ref")
        val _columnIndexOfSellerRef: Int = getColumnIndexOrThrow(_stmt, "seller_ref")
        val _columnIndexOfAmountMinorUnits: Int = getColumnIndexOrThrow(_stmt, "amount_minor_units")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSignatureState: Int = getColumnIndexOrThrow(_stmt, "signature_state")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfProposedAtMs: Int = getColumnIndexOrThrow(_stmt, "proposed_at_ms")
        val _columnIndexOfDecidedAtMs: Int = getColumnIndexOrThrow(_stmt, "decided_at_ms")
        val _columnIndexOfCounterpartySig: Int = getColumnIndexOrThrow(_stmt, "counterparty_sig")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: OrderEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpBuyerRef: String
          _tmpBuyerRef = _stmt.getText(_columnIndexOfBuyerRef)
          val _tmpSellerRef: String
          _tmpSellerRef = _stmt.getText(_columnIndexOfSellerRef)
          val _tmpAmountMinorUnits: Long
          _tmpAmountMinorUnits = _stmt.getLong(_columnIndexOfAmountMinorUnits)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfState).toInt()
          val _tmpState: OrderState
          _tmpState = __m2Converters.intToState(_tmp)
          val _tmpSigStateCode: Int
          _tmpSigStateCode = _stmt.getLong(_columnIndexOfSignatureState).toInt()
          val _tmpSignatureState: SignatureState
          _tmpSignatureState = __m2Converters.intToSigState(_tmpSigStateCode)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpProposedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfProposedAtMs)) {
            _tmpProposedAtMs = null
          } else {
            _tmpProposedAtMs = _stmt.getLong(_columnIndexOfProposedAtMs)
          }
          val _tmpDecidedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDecidedAtMs)) {
            _tmpDecidedAtMs = null
          } else {
            _tmpDecidedAtMs = _stmt.getLong(_columnIndexOfDecidedAtMs)
          }
          val _tmpCounterpartySig: ByteArray?
          if (_stmt.isNull(_columnIndexOfCounterpartySig)) {
            _tmpCounterpartySig = null
          } else {
            _tmpCounterpartySig = _stmt.getBlob(_columnIndexOfCounterpartySig)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result =
              OrderEntity(_tmpId,_tmpProductId,_tmpBuyerRef,_tmpSellerRef,_tmpAmountMinorUnits,_tmpCurrency,_tmpState,_tmpSignatureState,_tmpNote,_tmpProposedAtMs,_tmpDecidedAtMs,_tmpCounterpartySig,_tmpCreatedAtMs,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeMine(peerRef: String, limit: Int): Flow<List<OrderEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM order_draft
        |        WHERE buyer_ref = ? OR seller_ref = ?
        |        ORDER BY updated_at_ms DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("order_draft")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerRef)
        _argIndex = 2
        _stmt.bindText(_argIndex, peerRef)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "product_id")
        val _columnIndexOfBuyerRef: Int = getColumnIndexOrThrow(_stmt, "buyer_ref")
        val _columnIndexOfSellerRef: Int = getColumnIndexOrThrow(_stmt, "seller_ref")
        val _columnIndexOfAmountMinorUnits: Int = getColumnIndexOrThrow(_stmt, "amount_minor_units")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSignatureState: Int = getColumnIndexOrThrow(_stmt, "signature_state")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfProposedAtMs: Int = getColumnIndexOrThrow(_stmt, "proposed_at_ms")
        val _columnIndexOfDecidedAtMs: Int = getColumnIndexOrThrow(_stmt, "decided_at_ms")
        val _columnIndexOfCounterpartySig: Int = getColumnIndexOrThrow(_stmt, "counterparty_sig")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<OrderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OrderEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpBuyerRef: String
          _tmpBuyerRef = _stmt.getText(_columnIndexOfBuyerRef)
          val _tmpSellerRef: String
          _tmpSellerRef = _stmt.getText(_columnIndexOfSellerRef)
          val _tmpAmountMinorUnits: Long
          _tmpAmountMinorUnits = _stmt.getLong(_columnIndexOfAmountMinorUnits)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfState).toInt()
          val _tmpState: OrderState
          _tmpState = __m2Converters.intToState(_tmp)
          val _tmpSigStateCode: Int
          _tmpSigStateCode = _stmt.getLong(_columnIndexOfSignatureState).toInt()
          val _tmpSignatureState: SignatureState
          _tmpSignatureState = __m2Converters.intToSigState(_tmpSigStateCode)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpProposedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfProposedAtMs)) {
            _tmpProposedAtMs = null
          } else {
            _tmpProposedAtMs = _stmt.getLong(_columnIndexOfProposedAtMs)
          }
          val _tmpDecidedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDecidedAtMs)) {
            _tmpDecidedAtMs = null
          } else {
            _tmpDecidedAtMs = _stmt.getLong(_columnIndexOfDecidedAtMs)
          }
          val _tmpCounterpartySig: ByteArray?
          if (_stmt.isNull(_columnIndexOfCounterpartySig)) {
            _tmpCounterpartySig = null
          } else {
            _tmpCounterpartySig = _stmt.getBlob(_columnIndexOfCounterpartySig)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item =
              OrderEntity(_tmpId,_tmpProductId,_tmpBuyerRef,_tmpSellerRef,_tmpAmountMinorUnits,_tmpCurrency,_tmpState,_tmpSignatureState,_tmpNote,_tmpProposedAtMs,_tmpDecidedAtMs,_tmpCounterpartySig,_tmpCreatedAtMs,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findByState(
    peerRef: String,
    state: Int,
    limit: Int,
  ): List<OrderEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM order_draft
        |        WHERE (buyer_ref = ? OR seller_ref = ?) AND state = ?
        |        ORDER BY updated_at_ms DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerRef)
        _argIndex = 2
        _stmt.bindText(_argIndex, peerRef)
        _argIndex = 3
        _stmt.bindLong(_argIndex, state.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "product_id")
        val _columnIndexOfBuyerRef: Int = getColumnIndexOrThrow(_stmt, "buyer_ref")
        val _columnIndexOfSellerRef: Int = getColumnIndexOrThrow(_stmt, "seller_ref")
        val _columnIndexOfAmountMinorUnits: Int = getColumnIndexOrThrow(_stmt, "amount_minor_units")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSignatureState: Int = getColumnIndexOrThrow(_stmt, "signature_state")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfProposedAtMs: Int = getColumnIndexOrThrow(_stmt, "proposed_at_ms")
        val _columnIndexOfDecidedAtMs: Int = getColumnIndexOrThrow(_stmt, "decided_at_ms")
        val _columnIndexOfCounterpartySig: Int = getColumnIndexOrThrow(_stmt, "counterparty_sig")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<OrderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OrderEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpBuyerRef: String
          _tmpBuyerRef = _stmt.getText(_columnIndexOfBuyerRef)
          val _tmpSellerRef: String
          _tmpSellerRef = _stmt.getText(_columnIndexOfSellerRef)
          val _tmpAmountMinorUnits: Long
          _tmpAmountMinorUnits = _stmt.getLong(_columnIndexOfAmountMinorUnits)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfState).toInt()
          val _tmpState: OrderState
          _tmpState = __m2Converters.intToState(_tmp)
          val _tmpSigStateCode: Int
          _tmpSigStateCode = _stmt.getLong(_columnIndexOfSignatureState).toInt()
          val _tmpSignatureState: SignatureState
          _tmpSignatureState = __m2Converters.intToSigState(_tmpSigStateCode)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpProposedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfProposedAtMs)) {
            _tmpProposedAtMs = null
          } else {
            _tmpProposedAtMs = _stmt.getLong(_columnIndexOfProposedAtMs)
          }
          val _tmpDecidedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDecidedAtMs)) {
            _tmpDecidedAtMs = null
          } else {
            _tmpDecidedAtMs = _stmt.getLong(_columnIndexOfDecidedAtMs)
          }
          val _tmpCounterpartySig: ByteArray?
          if (_stmt.isNull(_columnIndexOfCounterpartySig)) {
            _tmpCounterpartySig = null
          } else {
            _tmpCounterpartySig = _stmt.getBlob(_columnIndexOfCounterpartySig)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item =
              OrderEntity(_tmpId,_tmpProductId,_tmpBuyerRef,_tmpSellerRef,_tmpAmountMinorUnits,_tmpCurrency,_tmpState,_tmpSignatureState,_tmpNote,_tmpProposedAtMs,_tmpDecidedAtMs,_tmpCounterpartySig,_tmpCreatedAtMs,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countByStates(states: List<Int>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT COUNT(*) FROM order_draft WHERE state IN (")
    val _inputSize: Int = states.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Int in states) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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

  public override suspend fun transition(
    id: String,
    expectedState: Int,
    newState: Int,
    decidedAtMs: Long?,
    updatedAtMs: Long,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE order_draft
        |        SET state = ?, decided_at_ms = ?, updated_at_ms = ?
        |        WHERE id = ? AND state = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, newState.toLong())
        _argIndex = 2
        if (decidedAtMs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, decidedAtMs)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, updatedAtMs)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _argIndex = 5
        _stmt.bindLong(_argIndex, expectedState.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateSignature(
    id: String,
    sigState: Int,
    sig: ByteArray?,
    updatedAtMs: Long,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE order_draft
        |        SET signature_state = ?, counterparty_sig = ?, updated_at_ms = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sigState.toLong())
        _argIndex = 2
        if (sig == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindBlob(_argIndex, sig)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, updatedAtMs)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteDraft(id: String, draftState: Int): Int {
    val _sql: String = "DELETE FROM order_draft WHERE id = ? AND state = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, draftState.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
