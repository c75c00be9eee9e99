/*
 * Implements UserAccountDao on a RoomDatabase. Each method runs inside performSuspending: queries
 * are flagged read-only and writes run in a transaction. Inside, the method prepares a statement
 * on the supplied connection, binds arguments by 1-based index, steps it and closes it in finally.
 * Inserts use an EntityInsertAdapter built once in init, which binds all seven columns. The
 * walletLevel and status enums pass through M2Converters on both write and read. Updates return
 * getTotalChangedRows, so a result of 0 tells callers the guard failed or the row is missing.
 */
package com.jalrano.account

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.jalrano.m2.db.M2Converters
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class UserAccountDao_Impl(
  __db: RoomDatabase,
) : UserAccountDao {
  private val __db: RoomDatabase

  /**
   * One converter instance serves both the insert adapter and get, so enum text is written and
   * read back through the same conversions.
   */
  private val __m2Converters: M2Converters

  private val __insertAdapterOfUserAccount: EntityInsertAdapter<UserAccount>
  init {
    this.__db = __db
    this.__m2Converters = M2Converters()
    // Built once and reused for every insert. INSERT OR ABORT matches the interface's ABORT
    // strategy. Because id defaults to 0, a second insert hits the primary key and fails with a
    // constraint error instead of replacing the existing row.
    this.__insertAdapterOfUserAccount = object : EntityInsertAdapter<UserAccount>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `user_account` (`id`,`phone_encrypted`,`vaid_id`,`wallet_hash`,`wallet_level`,`status`,`create_time_ms`) VALUES (?,?,?,?,?,?,?)"

      // Placeholder numbers follow the column list in createQuery. Reordering one side without the
      // other writes values into the wrong columns, for example the vaid into phone_encrypted.
      protected override fun bind(statement: SQLiteStatement, entity: UserAccount) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.phoneNumberEncrypted)
        statement.bindText(3, entity.vaidId)
        val _tmpWalletHash: String? = entity.walletHash
        if (_tmpWalletHash == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpWalletHash)
        }
        val _tmpWalletLevel: WalletLevel? = entity.walletLevel
        // The converter's result, not the field itself, decides whether column 5 gets NULL or
        // text.
        val _tmp: String? = __m2Converters.walletLevelToString(_tmpWalletLevel)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp)
        }
        statement.bindText(6, __m2Converters.accountStatusToString(entity.status))
        statement.bindLong(7, entity.createTimeMs)
      }
    }
  }

  /**
   * Runs as a transactional write; the adapter binds and steps the statement on the supplied
   * connection.
   */
  public override suspend fun insert(account: UserAccount): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfUserAccount.insert(_connection, account)
  }

  public override suspend fun get(): UserAccount? {
    val _sql: String = "SELECT * FROM user_account WHERE id = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so the order that SELECT * returns does not matter. A
        // column absent from the table makes getColumnIndexOrThrow throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhoneNumberEncrypted: Int = getColumnIndexOrThrow(_stmt,
            "phone_encrypted")
        val _columnIndexOfVaidId: Int = getColumnIndexOrThrow(_stmt, "vaid_id")
        val _columnIndexOfWalletHash: Int = getColumnIndexOrThrow(_stmt, "wallet_hash")
        val _columnIndexOfWalletLevel: Int = getColumnIndexOrThrow(_stmt, "wallet_level")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreateTimeMs: Int = getColumnIndexOrThrow(_stmt, "create_time_ms")
        // With id = 0, at most one row matches. If step() returns false there is no account yet,
        // and the method returns null.
        val _result: UserAccount?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpPhoneNumberEncrypted: String
          // Phone and vaid are read with no null check, matching their non-null entity fields.
          _tmpPhoneNumberEncrypted = _stmt.getText(_columnIndexOfPhoneNumberEncrypted)
          val _tmpVaidId: String
          _tmpVaidId = _stmt.getText(_columnIndexOfVaidId)
          val _tmpWalletHash: String?
          if (_stmt.isNull(_columnIndexOfWalletHash)) {
            _tmpWalletHash = null
          } else {
            _tmpWalletHash = _stmt.getText(_columnIndexOfWalletHash)
          }
          val _tmpWalletLevel: WalletLevel?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfWalletLevel)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfWalletLevel)
          }
          _tmpWalletLevel = __m2Converters.stringToWalletLevel(_tmp)
          val _tmpStatus: AccountStatus
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          // Status has no null branch; its text is handed straight to the converter.
          _tmpStatus = __m2Converters.stringToAccountStatus(_tmp_1)
          val _tmpCreateTimeMs: Long
          _tmpCreateTimeMs = _stmt.getLong(_columnIndexOfCreateTimeMs)
          _result = UserAccount(_tmpId,_tmpPhoneNumberEncrypted,_tmpVaidId,_tmpWalletHash,_tmpWalletLevel,_tmpStatus,_tmpCreateTimeMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countByVaidId(vaidId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM user_account WHERE vaid_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, vaidId)
        val _result: Int
        // COUNT(*) yields exactly one row even when nothing matches, so the else branch is only a
        // fallback. If the stored row holds vaid X, countByVaidId(X) gives 1 and any other value
        // gives 0.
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

  public override suspend fun bindWalletAndVerify(walletHash: String, walletLevel: String): Int {
    val _sql: String =
        "UPDATE user_account SET wallet_hash = ?, wallet_level = ?, status = 'VERIFIED' WHERE id = 0 AND status != 'FROZEN'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, walletHash)
        _argIndex = 2
        _stmt.bindText(_argIndex, walletLevel)
        _stmt.step()
        // The change count is read from the connection after step(). When the row is FROZEN or
        // missing, the WHERE clause matches nothing and this returns 0; otherwise it returns 1.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activateByLogin(): Int {
    // An account already VERIFIED, SUSPENDED or FROZEN matches no row, so this returns 0 and
    // leaves status unchanged.
    val _sql: String = "UPDATE user_account SET status = 'VERIFIED' WHERE id = 0 AND status = 'GUEST'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun freeze(): Int {
    // There is no status guard, so any existing row becomes FROZEN and 1 is returned; 0 comes back
    // only when no account row exists.
    val _sql: String = "UPDATE user_account SET status = 'FROZEN' WHERE id = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only a VERIFIED row moves to SUSPENDED; from GUEST or FROZEN this returns 0.
   */
  public override suspend fun suspend(): Int {
    val _sql: String =
        "UPDATE user_account SET status = 'SUSPENDED' WHERE id = 0 AND status = 'VERIFIED'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun liftSuspension(): Int {
    val _sql: String =
        "UPDATE user_account SET status = 'VERIFIED' WHERE id = 0 AND status = 'SUSPENDED'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no externally supplied converters; this class constructs its own M2Converters in
     * init.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
