/*
 * Implements ProductDao on a Room database by binding Kotlin values to SQL statements and
 * rebuilding ProductEntity objects from result rows one column at a time. All writes of whole
 * entities go through a single insert adapter that replaces any conflicting row. Queries prepare a
 * statement, bind arguments in placeholder order, look up column positions by name, step through
 * the rows and close the statement in a finally block. The source and status fields are stored as
 * integers through one shared M2Converters instance, converted on the way in and out.
 * observeByOwner returns a Flow that re-runs its query whenever the product table changes; every
 * other method runs once inside performSuspending.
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

/**
 * Holds only the database and the stateless helpers built at construction, so calls share no
 * connection or statement between them; each method opens its own connection scope through
 * performSuspending or createFlow.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class ProductDao_Impl(
  private val __db: RoomDatabase,
) : ProductDao {
  /**
   * Maps ProductSource and ProductStatus to integers and back for every read and write here; rows
   * already stored depend on this mapping staying stable, since a changed mapping would
   * reinterpret existing integers.
   */
  private val __m2Converters: M2Converters = M2Converters()

  /**
   * Shared by upsert and upsertAll, so both single and batch writes use the same SQL and the same
   * binding order.
   */
  private val __insertAdapterOfProductEntity: EntityInsertAdapter<ProductEntity> = object :
      EntityInsertAdapter<ProductEntity>() {
    // With OR REPLACE, a row that conflicts on a unique or primary key is deleted and the new one
    // inserted, so the stored row is replaced whole rather than merged; a null field in the entity
    // overwrites an existing value. The seventeen placeholders pair by position with the bind
    // indices below.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `product` (`id`,`origin_product_id`,`owner_ref`,`source`,`category`,`title`,`description`,`price_minor_units`,`currency`,`geohash`,`lat`,`lon`,`image_ref`,`status`,`created_at_ms`,`updated_at_ms`,`expires_at_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Bind index N fills the Nth column in the INSERT list, so adding, removing or reordering a
    // column means changing the query and every index after it together.
    protected override fun bind(statement: SQLiteStatement, entity: ProductEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.originProductId)
      statement.bindText(3, entity.ownerRef)
      // The converter's Int is widened to Long for bindLong; findById and the other readers narrow
      // it back with toInt before calling intToSource.
      statement.bindLong(4, __m2Converters.sourceToInt(entity.source).toLong())
      statement.bindText(5, entity.category)
      statement.bindText(6, entity.title)
      // Nullable fields are read into a local once and bound with bindNull when absent, so the
      // column holds SQL NULL, which the readers detect with isNull.
      val _tmpDescription: String? = entity.description
      if (_tmpDescription == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpDescription)
      }
      // Price is bound as a 64-bit integer, so no floating-point rounding enters the stored amount
      // or the price comparison in matchIntentRange.
      statement.bindLong(8, entity.priceMinorUnits)
      statement.bindText(9, entity.currency)
      statement.bindText(10, entity.geohash)
      // Latitude and longitude are nullable independently, so a row may hold one coordinate
      // without the other.
      val _tmpLat: Double? = entity.lat
      if (_tmpLat == null) {
        statement.bindNull(11)
      } else {
        statement.bindDouble(11, _tmpLat)
      }
      val _tmpLon: Double? = entity.lon
      if (_tmpLon == null) {
        statement.bindNull(12)
      } else {
        statement.bindDouble(12, _tmpLon)
      }
      val _tmpImageRef: String? = entity.imageRef
      if (_tmpImageRef == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpImageRef)
      }
      // Status is stored as an integer; findByGeoRange and matchIntentRange filter on this raw
      // integer, so their callers must pass the same value statusToInt produces.
      statement.bindLong(14, __m2Converters.statusToInt(entity.status).toLong())
      statement.bindLong(15, entity.createdAtMs)
      statement.bindLong(16, entity.updatedAtMs)
      // A null expiry binds SQL NULL, which keeps the row out of deleteExpired for good, since its
      // filter requires a non-null value.
      val _tmpExpiresAtMs: Long? = entity.expiresAtMs
      if (_tmpExpiresAtMs == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, _tmpExpiresAtMs)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (flags false, true); an existing row with a
   * conflicting key is replaced, and observers of the product table are notified.
   */
  public override suspend fun upsert(product: ProductEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfProductEntity.insert(_connection, product)
  }

  /**
   * The whole list is written inside one transaction, so an exception from any element rolls back
   * the rows written before it; an empty list writes nothing. If two entries conflict on a key,
   * the later one wins because it replaces the row just written.
   */
  public override suspend fun upsertAll(products: List<ProductEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfProductEntity.insert(_connection, products)
  }

  /**
   * Returns the single row with this id, or null when none exists.
   */
  public override suspend fun findById(id: String): ProductEntity? {
    val _sql: String = "SELECT * FROM product WHERE id = ? LIMIT 1"
    // Read-only connection without a transaction (flags true, false); the block's value becomes
    // the method's result.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Column positions are looked up by name rather than assumed from SELECT *, so reordering
        // table columns needs no change here, while a renamed or missing column throws before any
        // row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOriginProductId: Int = getColumnIndexOrThrow(_stmt, "origin_product_id")
        val _columnIndexOfOwnerRef: Int = getColumnIndexOrThrow(_stmt, "owner_ref")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceMinorUnits: Int = getColumnIndexOrThrow(_stmt, "price_minor_units")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfGeohash: Int = getColumnIndexOrThrow(_stmt, "geohash")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfImageRef: Int = getColumnIndexOrThrow(_stmt, "image_ref")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_ms")
        // Stays null unless step finds a row; LIMIT 1 means at most one row is ever read.
        val _result: ProductEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOriginProductId: String
          _tmpOriginProductId = _stmt.getText(_columnIndexOfOriginProductId)
          val _tmpOwnerRef: String
          _tmpOwnerRef = _stmt.getText(_columnIndexOfOwnerRef)
          val _tmpSource: Int
          // The integer stored by sourceToInt is read as Long and narrowed to Int before
          // conversion back to ProductSource.
          _tmpSource = _stmt.getLong(_columnIndexOfSource).toInt()
          val _tmpSource_1: ProductSource
          _tmpSource_1 = __m2Converters.intToSource(_tmpSource)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // isNull is checked before getText so a SQL NULL becomes Kotlin null instead of being
          // read as text.
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpPriceMinorUnits: Long
          _tmpPriceMinorUnits = _stmt.getLong(_columnIndexOfPriceMinorUnits)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpGeohash: String
          _tmpGeohash = _stmt.getText(_columnIndexOfGeohash)
          val _tmpLat: Double?
          if (_stmt.isNull(_columnIndexOfLat)) {
            _tmpLat = null
          } else {
            _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          }
          val _tmpLon: Double?
          if (_stmt.isNull(_columnIndexOfLon)) {
            _tmpLon = null
          } else {
            _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          }
          val _tmpImageRef: String?
          if (_stmt.isNull(_columnIndexOfImageRef)) {
            _tmpImageRef = null
          } else {
            _tmpImageRef = _stmt.getText(_columnIndexOfImageRef)
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus_1: ProductStatus
          _tmpStatus_1 = __m2Converters.intToStatus(_tmpStatus)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpExpiresAtMs: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtMs)) {
            _tmpExpiresAtMs = null
          } else {
            _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          }
          // Arguments are positional and must follow ProductEntity's constructor order; two
          // adjacent fields of the same type, such as lat and lon, would compile even if swapped.
          _result = ProductEntity(_tmpId,_tmpOriginProductId,_tmpOwnerRef,_tmpSource_1,_tmpCategory,_tmpTitle,_tmpDescription,_tmpPriceMinorUnits,_tmpCurrency,_tmpGeohash,_tmpLat,_tmpLon,_tmpImageRef,_tmpStatus_1,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpExpiresAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a getter, a converter or the entity
        // constructor throws.
        _stmt.close()
      }
    }
  }

  /**
   * Looks a product up by the pair of owner reference and origin id; if several rows share that
   * pair, LIMIT 1 without ORDER BY returns whichever one SQLite reaches first.
   */
  public override suspend fun findByOrigin(ownerRef: String, originId: String): ProductEntity? {
    val _sql: String = "SELECT * FROM product WHERE owner_ref = ? AND origin_product_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerRef)
        // Argument indices follow the order of the question marks in the SQL, not the order of the
        // method's parameters.
        _argIndex = 2
        _stmt.bindText(_argIndex, originId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOriginProductId: Int = getColumnIndexOrThrow(_stmt, "origin_product_id")
        val _columnIndexOfOwnerRef: Int = getColumnIndexOrThrow(_stmt, "owner_ref")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceMinorUnits: Int = getColumnIndexOrThrow(_stmt, "price_minor_units")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfGeohash: Int = getColumnIndexOrThrow(_stmt, "geohash")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfImageRef: Int = getColumnIndexOrThrow(_stmt, "image_ref")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_ms")
        val _result: ProductEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOriginProductId: String
          _tmpOriginProductId = _stmt.getText(_columnIndexOfOriginProductId)
          val _tmpOwnerRef: String
          _tmpOwnerRef = _stmt.getText(_columnIndexOfOwnerRef)
          val _tmpSource: Int
          _tmpSource = _stmt.getLong(_columnIndexOfSource).toInt()
          val _tmpSource_1: ProductSource
          _tmpSource_1 = __m2Converters.intToSource(_tmpSource)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpPriceMinorUnits: Long
          _tmpPriceMinorUnits = _stmt.getLong(_columnIndexOfPriceMinorUnits)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpGeohash: String
          _tmpGeohash = _stmt.getText(_columnIndexOfGeohash)
          val _tmpLat: Double?
          if (_stmt.isNull(_columnIndexOfLat)) {
            _tmpLat = null
          } else {
            _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          }
          val _tmpLon: Double?
          if (_stmt.isNull(_columnIndexOfLon)) {
            _tmpLon = null
          } else {
            _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          }
          val _tmpImageRef: String?
          if (_stmt.isNull(_columnIndexOfImageRef)) {
            _tmpImageRef = null
          } else {
            _tmpImageRef = _stmt.getText(_columnIndexOfImageRef)
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus_1: ProductStatus
          _tmpStatus_1 = __m2Converters.intToStatus(_tmpStatus)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpExpiresAtMs: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtMs)) {
            _tmpExpiresAtMs = null
          } else {
            _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          }
          _result = ProductEntity(_tmpId,_tmpOriginProductId,_tmpOwnerRef,_tmpSource_1,_tmpCategory,_tmpTitle,_tmpDescription,_tmpPriceMinorUnits,_tmpCurrency,_tmpGeohash,_tmpLat,_tmpLon,_tmpImageRef,_tmpStatus_1,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpExpiresAtMs)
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
   * Selects products whose geohash lies in the half-open range from geoPrefix up to but excluding
   * geoUpper, compared as strings. For example, with geoPrefix "abc" and geoUpper "abd", a
   * byte-wise comparison matches "abc" and "abcxyz" but not "abd"; if geoUpper is not greater than
   * geoPrefix the range is empty.
   */
  public override suspend fun findByGeoRange(
    geoPrefix: String,
    geoUpper: String,
    status: Int,
    limit: Int,
  ): List<ProductEntity> {
    // trimMargin strips the leading margin and bars; the remaining leading and trailing blank
    // lines are only whitespace to SQLite.
    val _sql: String = """
        |
        |        SELECT * FROM product
        |        WHERE geohash >= ? AND geohash < ?
        |          AND status = ?
        |        ORDER BY updated_at_ms DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, geoPrefix)
        _argIndex = 2
        _stmt.bindText(_argIndex, geoUpper)
        _argIndex = 3
        // The status is bound as the caller's raw integer with no converter applied here, unlike
        // the insert path.
        _stmt.bindLong(_argIndex, status.toLong())
        _argIndex = 4
        // SQLite treats a negative LIMIT as no limit, so limit = -1 returns every matching row,
        // and 0 returns none.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOriginProductId: Int = getColumnIndexOrThrow(_stmt, "origin_product_id")
        val _columnIndexOfOwnerRef: Int = getColumnIndexOrThrow(_stmt, "owner_ref")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceMinorUnits: Int = getColumnIndexOrThrow(_stmt, "price_minor_units")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfGeohash: Int = getColumnIndexOrThrow(_stmt, "geohash")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfImageRef: Int = getColumnIndexOrThrow(_stmt, "image_ref")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_ms")
        // An empty list, not null, is returned when no row matches.
        val _result: MutableList<ProductEntity> = mutableListOf()
        // Each step yields one row in updated_at_ms descending order, newest first; updateStatus
        // refreshes that timestamp, so a status change moves a row toward the front.
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOriginProductId: String
          _tmpOriginProductId = _stmt.getText(_columnIndexOfOriginProductId)
          val _tmpOwnerRef: String
          _tmpOwnerRef = _stmt.getText(_columnIndexOfOwnerRef)
          val _tmpSource: Int
          _tmpSource = _stmt.getLong(_columnIndexOfSource).toInt()
          val _tmpSource_1: ProductSource
          _tmpSource_1 = __m2Converters.intToSource(_tmpSource)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpPriceMinorUnits: Long
          _tmpPriceMinorUnits = _stmt.getLong(_columnIndexOfPriceMinorUnits)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpGeohash: String
          _tmpGeohash = _stmt.getText(_columnIndexOfGeohash)
          val _tmpLat: Double?
          if (_stmt.isNull(_columnIndexOfLat)) {
            _tmpLat = null
          } else {
            _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          }
          val _tmpLon: Double?
          if (_stmt.isNull(_columnIndexOfLon)) {
            _tmpLon = null
          } else {
            _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          }
          val _tmpImageRef: String?
          if (_stmt.isNull(_columnIndexOfImageRef)) {
            _tmpImageRef = null
          } else {
            _tmpImageRef = _stmt.getText(_columnIndexOfImageRef)
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus_1: ProductStatus
          _tmpStatus_1 = __m2Converters.intToStatus(_tmpStatus)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpExpiresAtMs: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtMs)) {
            _tmpExpiresAtMs = null
          } else {
            _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          }
          _item = ProductEntity(_tmpId,_tmpOriginProductId,_tmpOwnerRef,_tmpSource_1,_tmpCategory,_tmpTitle,_tmpDescription,_tmpPriceMinorUnits,_tmpCurrency,_tmpGeohash,_tmpLat,_tmpLon,_tmpImageRef,_tmpStatus_1,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpExpiresAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds products in one category whose price is at most the given maximum, whose geohash falls
   * in the half-open range and whose status matches, cheapest first; equal prices have no defined
   * order among themselves.
   */
  public override suspend fun matchIntentRange(
    category: String,
    maxPriceMinorUnits: Long,
    geoPrefix: String,
    geoUpper: String,
    status: Int,
    limit: Int,
  ): List<ProductEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM product
        |        WHERE category = ?
        |          AND price_minor_units <= ?
        |          AND geohash >= ? AND geohash < ?
        |          AND status = ?
        |        ORDER BY price_minor_units ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, category)
        _argIndex = 2
        // The bound is inclusive: a maximum of 1000 matches a stored price of exactly 1000 but not
        // 1001.
        _stmt.bindLong(_argIndex, maxPriceMinorUnits)
        _argIndex = 3
        // Same half-open geohash range as findByGeoRange: geoPrefix is included, geoUpper is
        // excluded.
        _stmt.bindText(_argIndex, geoPrefix)
        _argIndex = 4
        _stmt.bindText(_argIndex, geoUpper)
        _argIndex = 5
        _stmt.bindLong(_argIndex, status.toLong())
        _argIndex = 6
        // Applied after sorting by price, so a limit of 5 keeps the five cheapest matches.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOriginProductId: Int = getColumnIndexOrThrow(_stmt, "origin_product_id")
        val _columnIndexOfOwnerRef: Int = getColumnIndexOrThrow(_stmt, "owner_ref")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceMinorUnits: Int = getColumnIndexOrThrow(_stmt, "price_minor_units")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfGeohash: Int = getColumnIndexOrThrow(_stmt, "geohash")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfImageRef: Int = getColumnIndexOrThrow(_stmt, "image_ref")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_ms")
        val _result: MutableList<ProductEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOriginProductId: String
          _tmpOriginProductId = _stmt.getText(_columnIndexOfOriginProductId)
          val _tmpOwnerRef: String
          _tmpOwnerRef = _stmt.getText(_columnIndexOfOwnerRef)
          val _tmpSource: Int
          _tmpSource = _stmt.getLong(_columnIndexOfSource).toInt()
          val _tmpSource_1: ProductSource
          _tmpSource_1 = __m2Converters.intToSource(_tmpSource)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpPriceMinorUnits: Long
          _tmpPriceMinorUnits = _stmt.getLong(_columnIndexOfPriceMinorUnits)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpGeohash: String
          _tmpGeohash = _stmt.getText(_columnIndexOfGeohash)
          val _tmpLat: Double?
          if (_stmt.isNull(_columnIndexOfLat)) {
            _tmpLat = null
          } else {
            _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          }
          val _tmpLon: Double?
          if (_stmt.isNull(_columnIndexOfLon)) {
            _tmpLon = null
          } else {
            _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          }
          val _tmpImageRef: String?
          if (_stmt.isNull(_columnIndexOfImageRef)) {
            _tmpImageRef = null
          } else {
            _tmpImageRef = _stmt.getText(_columnIndexOfImageRef)
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus_1: ProductStatus
          _tmpStatus_1 = __m2Converters.intToStatus(_tmpStatus)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpExpiresAtMs: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtMs)) {
            _tmpExpiresAtMs = null
          } else {
            _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          }
          _item = ProductEntity(_tmpId,_tmpOriginProductId,_tmpOwnerRef,_tmpSource_1,_tmpCategory,_tmpTitle,_tmpDescription,_tmpPriceMinorUnits,_tmpCurrency,_tmpGeohash,_tmpLat,_tmpLon,_tmpImageRef,_tmpStatus_1,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpExpiresAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of the owner's most recently updated products; each emission is a freshly built
   * list for the whole query.
   */
  public override fun observeByOwner(ownerRef: String, limit: Int): Flow<List<ProductEntity>> {
    val _sql: String = "SELECT * FROM product WHERE owner_ref = ? ORDER BY updated_at_ms DESC LIMIT ?"
    // The query runs when the Flow is collected and again each time the product table is
    // invalidated, including writes that touch only other owners' rows, so collectors may see
    // lists equal to the previous one.
    return createFlow(__db, false, arrayOf("product")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerRef)
        _argIndex = 2
        // The limit is bound on every re-run, so it stays fixed for the life of the Flow.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOriginProductId: Int = getColumnIndexOrThrow(_stmt, "origin_product_id")
        val _columnIndexOfOwnerRef: Int = getColumnIndexOrThrow(_stmt, "owner_ref")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceMinorUnits: Int = getColumnIndexOrThrow(_stmt, "price_minor_units")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfGeohash: Int = getColumnIndexOrThrow(_stmt, "geohash")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfImageRef: Int = getColumnIndexOrThrow(_stmt, "image_ref")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_ms")
        val _result: MutableList<ProductEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOriginProductId: String
          _tmpOriginProductId = _stmt.getText(_columnIndexOfOriginProductId)
          val _tmpOwnerRef: String
          _tmpOwnerRef = _stmt.getText(_columnIndexOfOwnerRef)
          val _tmpSource: Int
          _tmpSource = _stmt.getLong(_columnIndexOfSource).toInt()
          val _tmpSource_1: ProductSource
          _tmpSource_1 = __m2Converters.intToSource(_tmpSource)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpPriceMinorUnits: Long
          _tmpPriceMinorUnits = _stmt.getLong(_columnIndexOfPriceMinorUnits)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpGeohash: String
          _tmpGeohash = _stmt.getText(_columnIndexOfGeohash)
          val _tmpLat: Double?
          if (_stmt.isNull(_columnIndexOfLat)) {
            _tmpLat = null
          } else {
            _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          }
          val _tmpLon: Double?
          if (_stmt.isNull(_columnIndexOfLon)) {
            _tmpLon = null
          } else {
            _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          }
          val _tmpImageRef: String?
          if (_stmt.isNull(_columnIndexOfImageRef)) {
            _tmpImageRef = null
          } else {
            _tmpImageRef = _stmt.getText(_columnIndexOfImageRef)
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpStatus_1: ProductStatus
          _tmpStatus_1 = __m2Converters.intToStatus(_tmpStatus)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpExpiresAtMs: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtMs)) {
            _tmpExpiresAtMs = null
          } else {
            _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          }
          _item = ProductEntity(_tmpId,_tmpOriginProductId,_tmpOwnerRef,_tmpSource_1,_tmpCategory,_tmpTitle,_tmpDescription,_tmpPriceMinorUnits,_tmpCurrency,_tmpGeohash,_tmpLat,_tmpLon,_tmpImageRef,_tmpStatus_1,_tmpCreatedAtMs,_tmpUpdatedAtMs,_tmpExpiresAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the owner's rows; COUNT(*) always returns one row, so the zero fallback only applies if
   * step unexpectedly yields nothing.
   */
  public override suspend fun countByOwner(ownerRef: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM product WHERE owner_ref = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerRef)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Index 0 is the only column in the COUNT result; the count is narrowed from Long to
          // Int.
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
   * Sets a new status and stamps updated_at_ms with the caller's time, then returns how many rows
   * changed: zero when no row has this id.
   */
  public override suspend fun updateStatus(
    id: String,
    status: Int,
    atMs: Long,
  ): Int {
    val _sql: String = "UPDATE product SET status = ?, updated_at_ms = ? WHERE id = ?"
    // Writable connection inside a transaction, so table observers such as observeByOwner re-run
    // after the update.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, status.toLong())
        _argIndex = 2
        // The timestamp comes from the caller rather than the database clock, so it stays in the
        // same millisecond units that the stored timestamps use.
        _stmt.bindLong(_argIndex, atMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        // An UPDATE returns no rows; stepping once executes it.
        _stmt.step()
        // Reads the number of rows changed by the statement just executed on this connection,
        // which becomes the method's result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row whose expiry is at or before nowMs and returns how many were removed. With
   * nowMs = 1000, rows expiring at 999 or 1000 are deleted, 1001 is kept, and rows with a null
   * expiry are never deleted.
   */
  public override suspend fun deleteExpired(nowMs: Long): Int {
    val _sql: String = "DELETE FROM product WHERE expires_at_ms IS NOT NULL AND expires_at_ms <= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // nowMs must use the same clock and unit as the stored expires_at_ms values, since the
        // comparison is a plain integer one.
        _stmt.bindLong(_argIndex, nowMs)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Declares no converters that the database must supply, consistent with the converters instance
   * being built directly in this class.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
