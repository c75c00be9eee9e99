package com.jalrano.m2.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LocalIdentityDao_Impl(
  __db: RoomDatabase,
) : LocalIdentityDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLocalIdentityEntity: EntityInsertAdapter<LocalIdentityEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLocalIdentityEntity = object : EntityInsertAdapter<LocalIdentityEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `local_identity` (`id`,`peer_ref`,`public_key`,`created_at_ms`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalIdentityEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.peerRef)
        statement.bindBlob(3, entity.publicKey)
        statement.bindLong(4, entity.createdAtMs)
      }
    }
  }

  public override suspend fun upsert(entity: LocalIdentityEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfLocalIdentityEntity.insert(_connection, entity)
  }

  public override suspend fun get(): LocalIdentityEntity? {
    val _sql: String = "SELECT * FROM local_identity WHERE id = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeerRef: Int = getColumnIndexOrThrow(_stmt, "peer_ref")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "public_key")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _result: LocalIdentityEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpPeerRef: String
          _tmpPeerRef = _stmt.getText(_columnIndexOfPeerRef)
          val _tmpPublicKey: ByteArray
          _tmpPublicKey = _stmt.getBlob(_columnIndexOfPublicKey)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          _result = LocalIdentityEntity(_tmpId,_tmpPeerRef,_tmpPublicKey,_tmpCreatedAtMs)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM local_identity"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
