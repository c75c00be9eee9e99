/*
 * Declares the Room queries on shop_items. The all-items and by-category listings return only rows
 * with active = 1, while the owner lookup also returns deactivated rows. deactivate clears the
 * flag instead of deleting the row, so count still includes inactive rows.
 */
package com.jalrano.m3.pay.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ShopItemDao {

    /** 获取所有活跃商品，按创建时间倒序 */
    @Query("SELECT * FROM shop_items WHERE active = 1 ORDER BY created_at_ms DESC")
    suspend fun getAllActive(): List<ShopItemEntity>

    /** 按分类查活跃商品 */
    @Query("SELECT * FROM shop_items WHERE active = 1 AND category = :category")
    suspend fun getActiveByCategory(category: String): List<ShopItemEntity>

    /** 按卖家查所有商品（含下架） */
    @Query("SELECT * FROM shop_items WHERE owner_ref = :ownerRef ORDER BY created_at_ms DESC")
    suspend fun getByOwner(ownerRef: String): List<ShopItemEntity>

    /** 插入新商品 */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(item: ShopItemEntity): Long

    /** 下架商品 */
    @Query("UPDATE shop_items SET active = 0 WHERE id = :id")
    suspend fun deactivate(id: Long)

    /** 商品总数 */
    @Query("SELECT COUNT(*) FROM shop_items")
    suspend fun count(): Long
}
