/*
 * Seals a bill's identifying values with an HMAC-SHA256 key kept in the Android keystore, and
 * checks stored seals against them. seal builds the payload with payloadOf, runs it through the
 * Mac from macProvider and hex-encodes the result. verify recomputes that seal from a
 * ServiceFeeBill and compares it with the stored one.
 */
package com.jalrano.billing

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/**
 * 账单防篡改封签 —— 账单数值（billId+orderId+应缴+截止）用 Keystore 内 HMAC-SHA256 签封。
 * 密钥保存在 AndroidKeyStore 中，只改 Room 数据算不出合法封签。
 */
object BillSeal {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "vaid_bill_seal_v1"
    private const val ALGO = "HmacSHA256"

    /** 可替换的 Mac 来源；默认走 Keystore */
    var macProvider: () -> Mac = ::keystoreMac

    private fun keystoreMac(): Mac {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // The key is created under ALIAS on first use and reused afterwards. load(null) must run
        // first, or the store cannot be read.
        val key = (ks.getKey(ALIAS, null) as? SecretKey) ?: KeyGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KEYSTORE)
            .apply {
                init(
                    KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN).build()
                )
            }.generateKey()
        return Mac.getInstance(ALGO).apply { init(key) }
    }

    /**
     * Example: ("B1", "O9", 1250, 5000) gives "B1|O9|1250|5000". Status, createdMs and paidMs are
     * left out, so a status change keeps the seal valid.
     */
    fun payloadOf(billId: String, orderId: String, amountFen: Long, deadlineMs: Long): String =
        "$billId|$orderId|$amountFen|$deadlineMs"

    fun seal(billId: String, orderId: String, amountFen: Long, deadlineMs: Long): String =
        macProvider().doFinal(payloadOf(billId, orderId, amountFen, deadlineMs).toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun verify(bill: ServiceFeeBill): Boolean {
        // A bill with no seal fails. isEqual compares the two 64-character hex strings byte by
        // byte.
        val expected = bill.seal?.toByteArray() ?: return false
        val actual = seal(bill.billId, bill.orderId, bill.amountFen, bill.deadlineMs).toByteArray()
        return MessageDigest.isEqual(expected, actual)
    }
}
