/*
 * Stand-in for the e-CNY (digital RMB) wallet app, an outside Android app (package cn.gov.pbc.dcep)
 * that EcnyLauncher starts when a seller pays the platform's service-fee bills from the Me page.
 * install() puts the wallet's launcher entry into the device's package manager, so the app finds
 * it; open() plays the wallet on the started intent: it takes the payee wallet number the app left
 * on the clipboard and answers the transfer as unpaid. Only a test may set [paid].
 */
package com.jalrano.stubs

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

object EcnyWalletApp {
    const val PACKAGE = "cn.gov.pbc.dcep"
    private val MAIN = ComponentName(PACKAGE, "$PACKAGE.MainActivity")

    /** The wallet's answer for a transfer: unpaid, unless a test sets it. */
    @Volatile
    var paid = false

    /** One transfer the wallet was opened for: the payee wallet number and the answer. */
    data class Transfer(val payeeWallet: String, val paid: Boolean)

    /** Installs the wallet: a package with a MAIN/LAUNCHER activity. */
    fun install(context: Context) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        pm.addActivityIfNotPresent(MAIN)
        pm.addIntentFilterForActivity(MAIN, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Opens the wallet on [launch] (an intent the app started) and answers the transfer. */
    fun open(context: Context, launch: Intent): Transfer {
        require(launch.component?.packageName == PACKAGE || launch.`package` == PACKAGE) { "not the wallet: $launch" }
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip
        val payee = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString().orEmpty()
        return Transfer(payee, paid)
    }
}
