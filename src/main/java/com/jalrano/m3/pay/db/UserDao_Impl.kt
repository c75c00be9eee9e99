/*
 * Stores and reads peer user rows in the users table through a RoomDatabase, converting each row
 * to and from UserEntity. The insert adapter built in init binds an entity's six fields to the
 * insert placeholders in column order. Each query method prepares its SQL, binds arguments by
 * position, steps the statement and closes it in a finally block. Reads run through
 * performSuspending as read-only without a transaction, and writes run as writable inside a
 * transaction. Booleans are stored as 1 or 0 and absent strings as SQL NULL, and reads reverse
 * both conversions.
 */
package com.jalrano.m3.pay.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class UserDao_Impl(
  __db: RoomDatabase,
) : UserDao {
  /**
   * Every method hands this database to performSuspending, which supplies the connection its
   * statement runs on.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insertIgnore for every insert.
   */
  private val __insertAdapterOfUserEntity: EntityInsertAdapter<UserEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfUserEntity = object : EntityInsertAdapter<UserEntity>() {
      // The six placeholders follow the column list, so bind must use indices 1 to 6 in that same
      // order, or values would land in the wrong columns.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `users` (`peer_ref`,`is_seller_active`,`credit_score`,`invitation_code`,`invited_by`,`wallet_address`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        statement.bindText(1, entity.peerRef)
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        val _tmp: Long = if (entity.isSellerActive) 1L else 0L
        statement.bindLong(2, _tmp)
        statement.bindLong(3, entity.creditScore.toLong())
        val _tmpInvitationCode: String? = entity.invitationCode
        // A null field is bound as SQL NULL rather than as text, so get and getBelowCredit read it
        // back as null.
        if (_tmpInvitationCode == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpInvitationCode)
        }
        val _tmpInvitedBy: String? = entity.invitedBy
        if (_tmpInvitedBy == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpInvitedBy)
        }
        val _tmpWalletAddress: String? = entity.walletAddress
        if (_tmpWalletAddress == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpWalletAddress)
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction and returns whatever row id the adapter reports for this
   * insert. A duplicate peerRef leaves the existing row untouched.
   */
  public override suspend fun insertIgnore(user: UserEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserEntity.insertAndReturnId(_connection, user)
  }

  /**
   * Returns null when no row has this peerRef. Because peer_ref is the primary key, at most one
   * row can match, and LIMIT 1 stops after it.
   */
  public override suspend fun get(peerRef: String): UserEntity? {
    val _sql: String = "SELECT * FROM users WHERE peer_ref = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerRef)
        // Column positions are looked up by name because SELECT * fixes no column order, and the
        // lookup throws if a column is missing.
        val _columnIndexOfPeerRef: Int = getColumnIndexOrThrow(_stmt, "peer_ref")
        val _columnIndexOfIsSellerActive: Int = getColumnIndexOrThrow(_stmt, "is_seller_active")
        val _columnIndexOfCreditScore: Int = getColumnIndexOrThrow(_stmt, "credit_score")
        val _columnIndexOfInvitationCode: Int = getColumnIndexOrThrow(_stmt, "invitation_code")
        val _columnIndexOfInvitedBy: Int = getColumnIndexOrThrow(_stmt, "invited_by")
        val _columnIndexOfWalletAddress: Int = getColumnIndexOrThrow(_stmt, "wallet_address")
        val _result: UserEntity?
        if (_stmt.step()) {
          val _tmpPeerRef: String
          _tmpPeerRef = _stmt.getText(_columnIndexOfPeerRef)
          val _tmpIsSellerActive: Boolean
          val _tmp: Int
          // Any nonzero value counts as true, so a stored 1 gives true and a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfIsSellerActive).toInt()
          _tmpIsSellerActive = _tmp != 0
          val _tmpCreditScore: Int
          // The stored Long is narrowed to Int, which holds the 0 to 100 score range.
          _tmpCreditScore = _stmt.getLong(_columnIndexOfCreditScore).toInt()
          val _tmpInvitationCode: String?
          if (_stmt.isNull(_columnIndexOfInvitationCode)) {
            _tmpInvitationCode = null
          } else {
            _tmpInvitationCode = _stmt.getText(_columnIndexOfInvitationCode)
          }
          val _tmpInvitedBy: String?
          if (_stmt.isNull(_columnIndexOfInvitedBy)) {
            _tmpInvitedBy = null
          } else {
            _tmpInvitedBy = _stmt.getText(_columnIndexOfInvitedBy)
          }
          val _tmpWalletAddress: String?
          if (_stmt.isNull(_columnIndexOfWalletAddress)) {
            _tmpWalletAddress = null
          } else {
            _tmpWalletAddress = _stmt.getText(_columnIndexOfWalletAddress)
          }
          _result = UserEntity(_tmpPeerRef,_tmpIsSellerActive,_tmpCreditScore,_tmpInvitationCode,_tmpInvitedBy,_tmpWalletAddress)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The comparison is strict, so with a threshold of 50 a score of 49 is returned and a score of
   * 50 is not. The result is an empty list when no row qualifies.
   */
  public override suspend fun getBelowCredit(threshold: Int): List<UserEntity> {
    val _sql: String = "SELECT * FROM users WHERE credit_score < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, threshold.toLong())
        val _columnIndexOfPeerRef: Int = getColumnIndexOrThrow(_stmt, "peer_ref")
        val _columnIndexOfIsSellerActive: Int = getColumnIndexOrThrow(_stmt, "is_seller_active")
        val _columnIndexOfCreditScore: Int = getColumnIndexOrThrow(_stmt, "credit_score")
        val _columnIndexOfInvitationCode: Int = getColumnIndexOrThrow(_stmt, "invitation_code")
        val _columnIndexOfInvitedBy: Int = getColumnIndexOrThrow(_stmt, "invited_by")
        val _columnIndexOfWalletAddress: Int = getColumnIndexOrThrow(_stmt, "wallet_address")
        val _result: MutableList<UserEntity> = mutableListOf()
        // Each step moves to the next matching row, and one UserEntity is added per row until the
        // rows run out.
        while (_stmt.step()) {
          val _item: UserEntity
          val _tmpPeerRef: String
          _tmpPeerRef = _stmt.getText(_columnIndexOfPeerRef)
          val _tmpIsSellerActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSellerActive).toInt()
          _tmpIsSellerActive = _tmp != 0
          val _tmpCreditScore: Int
          _tmpCreditScore = _stmt.getLong(_columnIndexOfCreditScore).toInt()
          val _tmpInvitationCode: String?
          if (_stmt.isNull(_columnIndexOfInvitationCode)) {
            _tmpInvitationCode = null
          } else {
            _tmpInvitationCode = _stmt.getText(_columnIndexOfInvitationCode)
          }
          val _tmpInvitedBy: String?
          if (_stmt.isNull(_columnIndexOfInvitedBy)) {
            _tmpInvitedBy = null
          } else {
            _tmpInvitedBy = _stmt.getText(_columnIndexOfInvitedBy)
          }
          val _tmpWalletAddress: String?
          if (_stmt.isNull(_columnIndexOfWalletAddress)) {
            _tmpWalletAddress = null
          } else {
            _tmpWalletAddress = _stmt.getText(_columnIndexOfWalletAddress)
          }
          _item = UserEntity(_tmpPeerRef,_tmpIsSellerActive,_tmpCreditScore,_tmpInvitationCode,_tmpInvitedBy,_tmpWalletAddress)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * If no row has this peerRef, the update matches nothing and no error is raised.
   */
  public override suspend fun setSellerActive(peerRef: String, active: Boolean) {
    val _sql: String = "UPDATE users SET is_seller_active = ? WHERE peer_ref = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The flag is stored as 1 or 0, matching how get reads it back.
        val _tmp: Long = if (active) 1L else 0L
        _stmt.bindLong(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, peerRef)
        // Stepping once runs the update, and the number of changed rows is not checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * MAX keeps the score from going below 0. For example, a score of 30 with a penalty of 50 gives
   * MAX(0, -20), which is 0.
   */
  public override suspend fun markDefault(peerRef: String, penalty: Int) {
    val _sql: String = "UPDATE users SET credit_score = MAX(0, credit_score - ?) WHERE peer_ref = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The penalty fills the first placeholder and peerRef the second, in the order they appear
        // in the SQL.
        _stmt.bindLong(_argIndex, penalty.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, peerRef)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rewardFulfillment(peerRef: String, reward: Int) {
    // The score rises by the reward but is capped at 100. For example, 90 plus 25 becomes 100.
    // This keeps the score within the [0, 100] range that UserEntity documents. A fulfillment
    // also reactivates the seller.
    val _sql: String = "UPDATE users SET credit_score = MIN(100, credit_score + ?), is_seller_active = 1 WHERE peer_ref = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The reward fills the first placeholder and peerRef the second, matching their order in
        // the SQL.
        _stmt.bindLong(_argIndex, reward.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, peerRef)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both columns are written in one statement and replace any earlier values, so passing a null
   * invitedBy clears invited_by.
   */
  public override suspend fun setInvitation(peerRef: String, code: String, invitedBy: String?) {
    val _sql: String = "UPDATE users SET invitation_code = ?, invited_by = ? WHERE peer_ref = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, code)
        _argIndex = 2
        // A null invitedBy is bound as SQL NULL, while code and peerRef are never null here.
        if (invitedBy == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, invitedBy)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, peerRef)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces any address already bound for this peer. As with the other updates, an unknown
   * peerRef changes nothing.
   */
  public override suspend fun setWalletAddress(peerRef: String, address: String) {
    val _sql: String = "UPDATE users SET wallet_address = ? WHERE peer_ref = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, address)
        _argIndex = 2
        _stmt.bindText(_argIndex, peerRef)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to TEXT or INTEGER and needs no type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
