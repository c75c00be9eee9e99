package com.jalrano.m3.pay.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 交易見證記錄：保存請求簽與接受簽及各自的載荷。
 */
@Entity(tableName = "trade_attestations")
data class TradeAttestationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val orderId: String,
    val buyerRef: String,
    val sellerRef: String,
    val amountFen: Long,
    val note: String?,
    val agreedAtMs: Long,
    val requestAtMs: Long,
    val requestSigB64: String,
    val requestPayloadJson: String,
    val acceptSigB64: String,
    val acceptPayloadJson: String,
)
