/*
 * Stand-in for the e-CNY cashier app, an outside Android app that answers the intent action
 * cn.ecny.action.PAY which the delivery map (VaidDeliveryMapFragment, through VaidPaymentRouter)
 * starts for a result. install() puts a cashier activity for that action into the device's package
 * manager, so the app's resolveActivity finds it; answer() plays the cashier on the started intent:
 * it reads the order and the amount and answers unpaid (RESULT_CANCELED). Only a test may set [paid];
 * then it answers RESULT_OK with the order id and a transaction hash of the order, amount and fee map.
 */
package com.jalrano.stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.jalrano.m8.delivery.VaidPaymentRouter
import java.security.MessageDigest
import org.robolectric.Shadows.shadowOf

object EcnyCashierApp {
    const val PACKAGE = "cn.ecny.cashier"
    const val ACTION_PAY = "cn.ecny.action.PAY"
    private val CASHIER = ComponentName(PACKAGE, "$PACKAGE.PayActivity")

    /** The cashier's answer: unpaid, unless a test sets it. */
    @Volatile
    var paid = false

    /** One payment the cashier was opened for. */
    data class Payment(val orderId: String, val amountFen: Long, val paid: Boolean)

    val payments = mutableListOf<Payment>()

    /** Installs the cashier: a package with an activity that handles [ACTION_PAY]. */
    fun install(context: Context) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        pm.addActivityIfNotPresent(CASHIER)
        pm.addIntentFilterForActivity(CASHIER, IntentFilter(ACTION_PAY).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** Answers the pay intent [launch]: the result code and data the cashier returns. */
    fun answer(launch: Intent): Pair<Int, Intent> {
        require(launch.action == ACTION_PAY) { "not a pay intent: $launch" }
        val orderId = launch.getStringExtra(VaidPaymentRouter.EXTRA_ORDER_ID).orEmpty()
        val amountFen = launch.getLongExtra(VaidPaymentRouter.EXTRA_AMOUNT_FEN, 0L)
        val payment = Payment(orderId, amountFen, paid && orderId.isNotEmpty() && amountFen > 0).also { payments += it }
        val data = Intent().putExtra(VaidPaymentRouter.EXTRA_ORDER_ID, orderId)
        if (!payment.paid) return Activity.RESULT_CANCELED to data
        val fields = launch.extras!!.keySet().sorted().joinToString("|") { "$it=${launch.extras!!.get(it)}" }
        val hash = MessageDigest.getInstance("SHA-256").digest(fields.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return Activity.RESULT_OK to data.putExtra(VaidPaymentRouter.EXTRA_TXN_HASH, hash)
    }
}
