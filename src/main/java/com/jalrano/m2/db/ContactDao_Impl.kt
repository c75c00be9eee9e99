/*
 * Implements ContactDao over a Room database with three tables: contact rows keyed by peer_ref,
 * their tags in contact_tag and their photos in contact_photo. Each one-shot read prepares a
 * statement on a connection obtained through performSuspending as read-only and outside a
 * transaction, maps columns by name into entities, and closes the statement in a finally block.
 * Each single-statement write runs on a writable connection inside a transaction. The three
 * multi-step operations run the interface's own default bodies inside one transaction, so their
 * statements commit or roll back together. observe instead returns a Flow that re-runs its query
 * whenever the contact table changes.
 */
package com.jalrano.m2.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  /**
   * Shared by every method; each call borrows a connection from it rather than holding one, so no
   * connection outlives a single operation.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every tag insert, so the SQL text and binding logic are
   * fixed for the life of this object.
   */
  private val __insertAdapterOfContactTagEntity: EntityInsertAdapter<ContactTagEntity>

  /**
   * Built once in init. Unlike the tag adapter it uses OR ABORT, so a constraint clash fails the
   * insert instead of being skipped.
   */
  private val __insertAdapterOfContactPhotoEntity: EntityInsertAdapter<ContactPhotoEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfContactTagEntity = object : EntityInsertAdapter<ContactTagEntity>() {
      // OR IGNORE makes a row that would break a table constraint get skipped without error. The
      // rest of the batch still goes in, so insertTags can be called with tags that may already
      // exist.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `contact_tag` (`peer_ref`,`tag`) VALUES (?,?)"

      // Binding positions are 1-based and follow the column list in createQuery: peer_ref first,
      // then tag. Reordering either side alone would swap the two values in every stored row.
      protected override fun bind(statement: SQLiteStatement, entity: ContactTagEntity) {
        statement.bindText(1, entity.peerRef)
        statement.bindText(2, entity.tag)
      }
    }
    this.__insertAdapterOfContactPhotoEntity = object : EntityInsertAdapter<ContactPhotoEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, leaving the key to the database. For
      // example, an entity with id 0 gets a fresh key, while id 7 is inserted as 7 and aborts if 7
      // is already taken.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `contact_photo` (`id`,`peer_ref`,`path`,`added_ms`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContactPhotoEntity) {
        // The raw id is always bound, including 0; the translation to NULL happens in the SQL
        // above, not here.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.peerRef)
        statement.bindText(3, entity.path)
        statement.bindLong(4, entity.addedMs)
      }
    }
  }

  /**
   * The whole list goes in on one writable connection inside a single transaction. If a row fails
   * for a reason OR IGNORE does not cover, none of the batch is kept; an empty list writes
   * nothing.
   */
  public override suspend fun insertTags(tags: List<ContactTagEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactTagEntity.insert(_connection, tags)
  }

  /**
   * Returns the row id SQLite reports for the insert, which is the key the database chose when the
   * entity's id was 0.
   */
  public override suspend fun addPhoto(photo: ContactPhotoEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactPhotoEntity.insertAndReturnId(_connection, photo)
  }

  public override suspend fun upsertRemarkFields(
    peerRef: String,
    remark: String?,
    phone: String?,
    memo: String?,
    nowMs: Long,
  ): Unit = performInTransactionSuspending(__db) {
    // The body is the interface's default implementation, called through super. Wrapping it here
    // puts all of its statements in one transaction, so another reader never sees a half-applied
    // change.
    super@ContactDao_Impl.upsertRemarkFields(peerRef, remark, phone, memo, nowMs)
  }

  public override suspend fun setPeerProfile(
    peerRef: String,
    nickname: String?,
    avatarPath: String?,
    avatarHash: String?,
    nowMs: Long,
  ): Unit = performInTransactionSuspending(__db) {
    // Same pattern as upsertRemarkFields: the interface's default body runs inside one
    // transaction, so its separate statements commit together or not at all.
    super@ContactDao_Impl.setPeerProfile(peerRef, nickname, avatarPath, avatarHash, nowMs)
  }

  public override suspend fun replaceTags(peerRef: String, tags: List<String>): Unit =
      performInTransactionSuspending(__db) {
    // Runs the default body in one transaction, so a failure partway through leaves the peer's
    // earlier tag set in place rather than a partial one.
    super@ContactDao_Impl.replaceTags(peerRef, tags)
  }

  /**
   * Returns null when no contact row has this peer_ref. At most one row is read even if the query
   * could match more, because the statement is stepped only once.
   */
  public override suspend fun get(peerRef: String): ContactEntity? {
    val _sql: String = "SELECT * FROM contact WHERE peer_ref = ?"
    // The flags ask for a read-only connection and no transaction, which fits a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter positions start at 1; this query has one, the peer_ref in the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerRef)
        // Because the query uses SELECT *, columns are found by name rather than by position. A
        // column missing from the table throws here, before any row is read.
        val _columnIndexOfPeerRef: Int = getColumnIndexOrThrow(_stmt, "peer_ref")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfPeerNickname: Int = getColumnIndexOrThrow(_stmt, "peer_nickname")
        val _columnIndexOfPeerAvatarPath: Int = getColumnIndexOrThrow(_stmt, "peer_avatar_path")
        val _columnIndexOfPeerAvatarHash: Int = getColumnIndexOrThrow(_stmt, "peer_avatar_hash")
        val _columnIndexOfUpdatedMs: Int = getColumnIndexOrThrow(_stmt, "updated_ms")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpPeerRef: String
          // peer_ref and updated_ms are read without a null check, so these two columns are
          // expected to always hold a value; the six optional columns are checked with isNull
          // first.
          _tmpPeerRef = _stmt.getText(_columnIndexOfPeerRef)
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpMemo: String?
          if (_stmt.isNull(_columnIndexOfMemo)) {
            _tmpMemo = null
          } else {
            _tmpMemo = _stmt.getText(_columnIndexOfMemo)
          }
          val _tmpPeerNickname: String?
          if (_stmt.isNull(_columnIndexOfPeerNickname)) {
            _tmpPeerNickname = null
          } else {
            _tmpPeerNickname = _stmt.getText(_columnIndexOfPeerNickname)
          }
          val _tmpPeerAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfPeerAvatarPath)) {
            _tmpPeerAvatarPath = null
          } else {
            _tmpPeerAvatarPath = _stmt.getText(_columnIndexOfPeerAvatarPath)
          }
          val _tmpPeerAvatarHash: String?
          if (_stmt.isNull(_columnIndexOfPeerAvatarHash)) {
            _tmpPeerAvatarHash = null
          } else {
            _tmpPeerAvatarHash = _stmt.getText(_columnIndexOfPeerAvatarHash)
          }
          // updated_ms is read as a Long with no null check.
          val _tmpUpdatedMs: Long
          _tmpUpdatedMs = _stmt.getLong(_columnIndexOfUpdatedMs)
          _result = ContactEntity(_tmpPeerRef,_tmpRemark,_tmpPhone,_tmpMemo,_tmpPeerNickname,_tmpPeerAvatarPath,_tmpPeerAvatarHash,_tmpUpdatedMs)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Unlike get, this does not suspend. The returned Flow runs the query when collected and again
   * each time the contact table is invalidated.
   */
  public override fun observe(peerRef: String): Flow<ContactEntity?> {
    val _sql: String = "SELECT * FROM contact WHERE peer_ref = ?"
    // Only "contact" is watched, so changes to contact_tag or contact_photo do not make this Flow
    // emit. The false flag keeps each re-run outside a transaction.
    return createFlow(__db, false, arrayOf("contact")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerRef)
        val _columnIndexOfPeerRef: Int = getColumnIndexOrThrow(_stmt, "peer_ref")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfPeerNickname: Int = getColumnIndexOrThrow(_stmt, "peer_nickname")
        val _columnIndexOfPeerAvatarPath: Int = getColumnIndexOrThrow(_stmt, "peer_avatar_path")
        val _columnIndexOfPeerAvatarHash: Int = getColumnIndexOrThrow(_stmt, "peer_avatar_hash")
        val _columnIndexOfUpdatedMs: Int = getColumnIndexOrThrow(_stmt, "updated_ms")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpPeerRef: String
          _tmpPeerRef = _stmt.getText(_columnIndexOfPeerRef)
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpMemo: String?
          if (_stmt.isNull(_columnIndexOfMemo)) {
            _tmpMemo = null
          } else {
            _tmpMemo = _stmt.getText(_columnIndexOfMemo)
          }
          val _tmpPeerNickname: String?
          if (_stmt.isNull(_columnIndexOfPeerNickname)) {
            _tmpPeerNickname = null
          } else {
            _tmpPeerNickname = _stmt.getText(_columnIndexOfPeerNickname)
          }
          val _tmpPeerAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfPeerAvatarPath)) {
            _tmpPeerAvatarPath = null
          } else {
            _tmpPeerAvatarPath = _stmt.getText(_columnIndexOfPeerAvatarPath)
          }
          val _tmpPeerAvatarHash: String?
          if (_stmt.isNull(_columnIndexOfPeerAvatarHash)) {
            _tmpPeerAvatarHash = null
          } else {
            _tmpPeerAvatarHash = _stmt.getText(_columnIndexOfPeerAvatarHash)
          }
          val _tmpUpdatedMs: Long
          _tmpUpdatedMs = _stmt.getLong(_columnIndexOfUpdatedMs)
          _result = ContactEntity(_tmpPeerRef,_tmpRemark,_tmpPhone,_tmpMemo,_tmpPeerNickname,_tmpPeerAvatarPath,_tmpPeerAvatarHash,_tmpUpdatedMs)
        } else {
          _result = null
        }
        // Emits null whenever the peer has no contact row, so collectors see a row vanish as a
        // null value.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no ORDER BY, so callers should not rely on the order of the returned list. An empty table
   * gives an empty list.
   */
  public override suspend fun getAll(): List<ContactEntity> {
    val _sql: String = "SELECT * FROM contact"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPeerRef: Int = getColumnIndexOrThrow(_stmt, "peer_ref")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfPeerNickname: Int = getColumnIndexOrThrow(_stmt, "peer_nickname")
        val _columnIndexOfPeerAvatarPath: Int = getColumnIndexOrThrow(_stmt, "peer_avatar_path")
        val _columnIndexOfPeerAvatarHash: Int = getColumnIndexOrThrow(_stmt, "peer_avatar_hash")
        val _columnIndexOfUpdatedMs: Int = getColumnIndexOrThrow(_stmt, "updated_ms")
        // One entity is added per stepped row, so the list length equals the number of contact
        // rows.
        val _result: MutableList<ContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpPeerRef: String
          _tmpPeerRef = _stmt.getText(_columnIndexOfPeerRef)
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpMemo: String?
          if (_stmt.isNull(_columnIndexOfMemo)) {
            _tmpMemo = null
          } else {
            _tmpMemo = _stmt.getText(_columnIndexOfMemo)
          }
          val _tmpPeerNickname: String?
          if (_stmt.isNull(_columnIndexOfPeerNickname)) {
            _tmpPeerNickname = null
          } else {
            _tmpPeerNickname = _stmt.getText(_columnIndexOfPeerNickname)
          }
          val _tmpPeerAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfPeerAvatarPath)) {
            _tmpPeerAvatarPath = null
          } else {
            _tmpPeerAvatarPath = _stmt.getText(_columnIndexOfPeerAvatarPath)
          }
          val _tmpPeerAvatarHash: String?
          if (_stmt.isNull(_columnIndexOfPeerAvatarHash)) {
            _tmpPeerAvatarHash = null
          } else {
            _tmpPeerAvatarHash = _stmt.getText(_columnIndexOfPeerAvatarHash)
          }
          val _tmpUpdatedMs: Long
          _tmpUpdatedMs = _stmt.getLong(_columnIndexOfUpdatedMs)
          _item = ContactEntity(_tmpPeerRef,_tmpRemark,_tmpPhone,_tmpMemo,_tmpPeerNickname,_tmpPeerAvatarPath,_tmpPeerAvatarHash,_tmpUpdatedMs)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * ORDER BY tag returns the peer's tags sorted by SQLite's default text comparison, so "Work"
   * sorts before "friend". A peer with no tags gives an empty list.
   */
  public override suspend fun tags(peerRef: String): List<String> {
    val _sql: String = "SELECT tag FROM contact_tag WHERE peer_ref = ? ORDER BY tag"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerRef)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so position 0 is used directly instead of a name
          // lookup.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * DISTINCT folds a tag shared by several peers into one entry. For example, "x" on two peers and
   * "y" on one gives ["x", "y"].
   */
  public override suspend fun allTags(): List<String> {
    val _sql: String = "SELECT DISTINCT tag FROM contact_tag ORDER BY tag"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Without DISTINCT or ORDER BY, a peer appears once per matching contact_tag row, in no fixed
   * order.
   */
  public override suspend fun peersWithTag(tag: String): List<String> {
    val _sql: String = "SELECT peer_ref FROM contact_tag WHERE tag = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tag)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun photos(peerRef: String): List<ContactPhotoEntity> {
    // added_ms gives oldest-first order, and id breaks ties. For example, two photos both added at
    // 5 with ids 9 and 4 come back as 4, then 9.
    val _sql: String = "SELECT * FROM contact_photo WHERE peer_ref = ? ORDER BY added_ms ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerRef)
        // All four columns are looked up by name and read without null checks, so each is expected
        // to be non-null.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeerRef: Int = getColumnIndexOrThrow(_stmt, "peer_ref")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfAddedMs: Int = getColumnIndexOrThrow(_stmt, "added_ms")
        val _result: MutableList<ContactPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactPhotoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPeerRef: String
          _tmpPeerRef = _stmt.getText(_columnIndexOfPeerRef)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpAddedMs: Long
          _tmpAddedMs = _stmt.getLong(_columnIndexOfAddedMs)
          _item = ContactPhotoEntity(_tmpId,_tmpPeerRef,_tmpPath,_tmpAddedMs)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Creates a bare contact row with only peer_ref and updated_ms set, so the remaining columns
   * take the table's defaults.
   */
  public override suspend fun ensureRow(peerRef: String, nowMs: Long): Unit {
    // OR IGNORE makes this a no-op when a row whose key conflicts already exists; that row keeps
    // its old updated_ms and fields.
    val _sql: String = "INSERT OR IGNORE INTO contact (peer_ref, updated_ms) VALUES (?, ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerRef)
        _argIndex = 2
        _stmt.bindLong(_argIndex, nowMs)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites all three fields and the timestamp at once. Passing null for a field stores NULL
   * and clears it. If no row has this peer_ref, nothing changes and no error is raised.
   */
  public override suspend fun updateRemarkFields(
    peerRef: String,
    remark: String?,
    phone: String?,
    memo: String?,
    nowMs: Long,
  ): Unit {
    val _sql: String = "UPDATE contact SET remark = ?, phone = ?, memo = ?, updated_ms = ? WHERE peer_ref = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null argument binds SQL NULL explicitly rather than leaving the old value, so callers
        // must pass the current value for any field they mean to keep.
        if (remark == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, remark)
        }
        _argIndex = 2
        if (phone == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, phone)
        }
        _argIndex = 3
        if (memo == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, memo)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, nowMs)
        // peer_ref is bound last because it sits in the WHERE clause, after the four SET
        // placeholders.
        _argIndex = 5
        _stmt.bindText(_argIndex, peerRef)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the peer's nickname, avatar path and avatar hash together with updated_ms. Nulls clear
   * the stored values, and an unknown peer_ref updates nothing.
   */
  public override suspend fun updatePeerProfile(
    peerRef: String,
    nickname: String?,
    avatarPath: String?,
    avatarHash: String?,
    nowMs: Long,
  ): Unit {
    // The remark, phone and memo columns are not touched here, so the two update methods change
    // disjoint fields and only share updated_ms.
    val _sql: String = "UPDATE contact SET peer_nickname = ?, peer_avatar_path = ?, peer_avatar_hash = ?, updated_ms = ? WHERE peer_ref = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (nickname == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, nickname)
        }
        _argIndex = 2
        if (avatarPath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, avatarPath)
        }
        _argIndex = 3
        if (avatarHash == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, avatarHash)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, nowMs)
        _argIndex = 5
        _stmt.bindText(_argIndex, peerRef)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every tag row for the peer. A peer with no tags, or an unknown one, is a no-op.
   */
  public override suspend fun clearTags(peerRef: String): Unit {
    val _sql: String = "DELETE FROM contact_tag WHERE peer_ref = ?"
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

  /**
   * Deletes by key alone, without checking which peer owns the photo. An unknown id deletes
   * nothing and raises no error.
   */
  public override suspend fun deletePhoto(id: Long): Unit {
    val _sql: String = "DELETE FROM contact_photo WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because none of these entities needs a custom type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
