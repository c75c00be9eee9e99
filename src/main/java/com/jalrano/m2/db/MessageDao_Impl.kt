package com.jalrano.m2.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Runs on the `messages` table that M2Database_Impl creates (the DAO's @Query text says
 * `message`, which exists in no schema).
 */
@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "DEPRECATION",
  "NAME_SHADOWING",
  "REDUNDANT_PROJECTION",
  "RemoveRedundantQualifierName",
)
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>
  init {
    this.__db = __db
    // Binding id 0 becomes NULL through nullif, so SQLite assigns a fresh rowid, which
    // insertAndReturnId hands back.
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `messages` (`id`,`peer_ref`,`type`,`text`,`timestamp_ms`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.peerRef)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.text)
        statement.bindLong(5, entity.timestampMs)
      }
    }
  }

  public override suspend fun insert(message: MessageEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insertAndReturnId(_connection, message)
  }

  public override suspend fun getMessagesByPeer(peerRef: String): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE peer_ref = ? ORDER BY timestamp_ms ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerRef)
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeMessagesByPeer(peerRef: String): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE peer_ref = ? ORDER BY timestamp_ms ASC"
    // The query reruns whenever the messages table changes, emitting a fresh list each time.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerRef)
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMessagesByPeer(peerRef: String) {
    val _sql: String = "DELETE FROM messages WHERE peer_ref = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerRef)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateType(id: Long, type: String) {
    val _sql: String = "UPDATE messages SET type = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllPeers(): List<String> {
    val _sql: String = "SELECT DISTINCT peer_ref FROM messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /** Columns are looked up by name, so the SELECT * column order does not matter. */
  private fun readAll(_stmt: SQLiteStatement): List<MessageEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfPeerRef: Int = getColumnIndexOrThrow(_stmt, "peer_ref")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
    val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
    val _result: MutableList<MessageEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(
        MessageEntity(
          _stmt.getLong(_columnIndexOfId),
          _stmt.getText(_columnIndexOfPeerRef),
          _stmt.getText(_columnIndexOfType),
          _stmt.getText(_columnIndexOfText),
          _stmt.getLong(_columnIndexOfTimestampMs),
        )
      )
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
