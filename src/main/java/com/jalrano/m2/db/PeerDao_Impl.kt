/*
 * Implements PeerDao over a RoomDatabase by running hand-bound SQLite statements. Each suspend
 * method hands a block to performSuspending, which supplies a connection; writes are marked to run
 * in a transaction and reads are marked read-only. Each block prepares its statement, binds
 * arguments by position, steps it and closes it in a finally block. Rows become PeerEntity values
 * through column indices looked up by name. observeRecent instead returns a Flow that reruns its
 * query whenever the peer table changes.
 */
package com.jalrano.m2.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "DEPRECATION",
  "NAME_SHADOWING",
  "REDUNDANT_PROJECTION",
  "RemoveRedundantQualifierName",
)
/**
 * Every method goes through the single database handle passed here.
 */
public class PeerDao_Impl(
  __db: RoomDatabase,
) : PeerDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * One adapter is shared by all upsert calls, and its bind order must follow the column list in
   * createQuery.
   */
  private val __insertAdapterOfPeerEntity: EntityInsertAdapter<PeerEntity> = object :
      EntityInsertAdapter<PeerEntity>() {
    // INSERT OR REPLACE removes any row that clashes on a unique key and writes the new one in its
    // place, so first_seen_ms takes whatever the new entity carries.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `peer` (`peer_ref`,`public_key`,`last_contact_ms`,`trust_score`,`alias`,`first_seen_ms`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PeerEntity) {
      statement.bindText(1, entity.peerRef)
      statement.bindBlob(2, entity.publicKey)
      statement.bindLong(3, entity.lastContactMs)
      statement.bindLong(4, entity.trustScore.toLong())
      val _tmpAlias: String? = entity.alias
      // A null alias must be bound as SQL NULL rather than as text.
      if (_tmpAlias == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpAlias)
      }
      statement.bindLong(6, entity.firstSeenMs)
    }
  }

  /**
   * The flags mean: not read-only, and run inside a transaction.
   */
  public override suspend fun upsert(peer: PeerEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfPeerEntity.insert(_connection, peer)
  }

  /**
   * Read-only and without a transaction, since it only selects.
   */
  public override suspend fun findByRef(peerRef: String): PeerEntity? =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM peer WHERE peer_ref = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, peerRef)
      // Looking columns up by name keeps SELECT * working whatever the table's column order. A
      // missing column throws instead of reading the wrong field.
      val _columnIndexOfPeerRef: Int = getColumnIndexOrThrow(_stmt, "peer_ref")
      val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "public_key")
      val _columnIndexOfLastContactMs: Int = getColumnIndexOrThrow(_stmt, "last_contact_ms")
      val _columnIndexOfTrustScore: Int = getColumnIndexOrThrow(_stmt, "trust_score")
      val _columnIndexOfAlias: Int = getColumnIndexOrThrow(_stmt, "alias")
      val _columnIndexOfFirstSeenMs: Int = getColumnIndexOrThrow(_stmt, "first_seen_ms")
      val _result: PeerEntity?
      if (_stmt.step()) {
        val _tmpPeerRef: String
        _tmpPeerRef = _stmt.getText(_columnIndexOfPeerRef)
        val _tmpPublicKey: ByteArray
        _tmpPublicKey = _stmt.getBlob(_columnIndexOfPublicKey)
        val _tmpLastContactMs: Long
        _tmpLastContactMs = _stmt.getLong(_columnIndexOfLastContactMs)
        val _tmpTrustScore: Int
        _tmpTrustScore = _stmt.getLong(_columnIndexOfTrustScore).toInt()
        val _tmpAlias: String?
        if (_stmt.isNull(_columnIndexOfAlias)) {
          _tmpAlias = null
        } else {
          _tmpAlias = _stmt.getText(_columnIndexOfAlias)
        }
        val _tmpFirstSeenMs: Long
        _tmpFirstSeenMs = _stmt.getLong(_columnIndexOfFirstSeenMs)
        _result =
            PeerEntity(_tmpPeerRef,_tmpPublicKey,_tmpLastContactMs,_tmpTrustScore,_tmpAlias,_tmpFirstSeenMs)
      } else {
        _result = null
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  public override fun observeRecent(limit: Int): Flow<List<PeerEntity>> {
    val _sql: String = "SELECT * FROM peer ORDER BY last_contact_ms DESC LIMIT ?"
    // Passing the peer table name makes the flow rerun the query after any change to that table,
    // emitting a fresh list each time.
    return createFlow(__db, false, arrayOf("peer")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfPeerRef: Int = getColumnIndexOrThrow(_stmt, "peer_ref")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "public_key")
        val _columnIndexOfLastContactMs: Int = getColumnIndexOrThrow(_stmt, "last_contact_ms")
        val _columnIndexOfTrustScore: Int = getColumnIndexOrThrow(_stmt, "trust_score")
        val _columnIndexOfAlias: Int = getColumnIndexOrThrow(_stmt, "alias")
        val _columnIndexOfFirstSeenMs: Int = getColumnIndexOrThrow(_stmt, "first_seen_ms")
        val _result: MutableList<PeerEntity> = mutableListOf()
        // Rows arrive newest contact first; an empty table yields an empty list, not null.
        while (_stmt.step()) {
          val _item: PeerEntity
          val _tmpPeerRef: String
          _tmpPeerRef = _stmt.getText(_columnIndexOfPeerRef)
          val _tmpPublicKey: ByteArray
          _tmpPublicKey = _stmt.getBlob(_columnIndexOfPublicKey)
          val _tmpLastContactMs: Long
          _tmpLastContactMs = _stmt.getLong(_columnIndexOfLastContactMs)
          val _tmpTrustScore: Int
          _tmpTrustScore = _stmt.getLong(_columnIndexOfTrustScore).toInt()
          val _tmpAlias: String?
          if (_stmt.isNull(_columnIndexOfAlias)) {
            _tmpAlias = null
          } else {
            _tmpAlias = _stmt.getText(_columnIndexOfAlias)
          }
          val _tmpFirstSeenMs: Long
          _tmpFirstSeenMs = _stmt.getLong(_columnIndexOfFirstSeenMs)
          _item =
              PeerEntity(_tmpPeerRef,_tmpPublicKey,_tmpLastContactMs,_tmpTrustScore,_tmpAlias,_tmpFirstSeenMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM peer"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int
      // COUNT(*) returns one row even for an empty table, so the else branch only serves as a
      // fallback giving 0.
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

  /**
   * Binds the timestamp first and peer_ref second, matching placeholder order, then reads the
   * changed-row count from the same connection; an unknown peer_ref gives 0.
   */
  public override suspend fun touch(peerRef: String, atMs: Long): Int =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE peer SET last_contact_ms = ? WHERE peer_ref = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, atMs)
      _argIndex = 2
      _stmt.bindText(_argIndex, peerRef)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Placeholders run MAX(minScore, MIN(maxScore, trust_score + delta)) and then peer_ref, so the
   * four binds below must stay in that order. If minScore exceeds maxScore the result is always
   * minScore: with 10 and 5 and a sum of 7, MIN gives 5 and MAX gives 10.
   */
  public override suspend fun adjustTrust(
    peerRef: String,
    delta: Int,
    minScore: Int,
    maxScore: Int,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE peer
        |        SET trust_score = MAX(?, MIN(?, trust_score + ?))
        |        WHERE peer_ref = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, minScore.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, maxScore.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, delta.toLong())
      _argIndex = 4
      _stmt.bindText(_argIndex, peerRef)
      _stmt.step()
      // Returns the rows changed by the UPDATE; 0 means no peer has this peer_ref.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * This DAO binds only text, integer and blob columns, so it asks Room for no type converter
     * classes.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
