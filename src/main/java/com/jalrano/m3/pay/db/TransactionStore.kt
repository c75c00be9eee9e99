/*
 * Converts yuan amounts held as BigDecimal into whole fen held as Long, and back. It also turns a
 * TransactionRecord into a TransactionEntity row. toEntity passes every amount through toFen, so a
 * fraction of a fen is rounded half up, and an amount outside the Long range throws
 * ArithmeticException.
 */
package com.jalrano.m3.pay.db

import com.jalrano.m3.pay.PaymentState
import com.jalrano.m3.pay.PaymentType
import com.jalrano.m3.pay.TransactionRecord

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/** 元 → 分（四舍五入，溢出时抛出异常） */
fun BigDecimal.toFen(): Long =
    movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()

/** 分 → 元（保留两位小数） */
fun Long.fenToYuan(): BigDecimal =
    BigDecimal(this).movePointLeft(2).setScale(2, RoundingMode.UNNECESSARY)

/**
 * For example, 12.345 yuan becomes 1234.5 and rounds to 1235 fen. id stays 0 so Room generates it,
 * and isPayee and pickedUpAtMs keep their defaults of false and null. isRealTransaction is true
 * only for SHOP_ORDER.
 */
fun TransactionRecord.toEntity(): TransactionEntity = TransactionEntity(
    orderId = orderId.toString(),
    buyerWalletHash = buyerWalletHash,
    sellerWalletHash = sellerWalletHash,
    totalAmountFen = totalAmount.toFen(),
    sellerNetFen = sellerNetAmount.toFen(),
    platformFeeFen = platformFee.toFen(),
    timestampMs = timestamp,
    status = when (status) {
        is PaymentState.Success -> "SUCCESS"
        is PaymentState.Failed -> "FAILED"
        // 其他状态使用其类名的大写形式
        else -> status::class.simpleName?.uppercase(Locale.ROOT) ?: "UNKNOWN"
    },
    paymentType = paymentType.name,
    isRealTransaction = paymentType == PaymentType.SHOP_ORDER,
)
