package com.jalrano.account

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

/**
 * 拉起数字人民币（e-CNY）钱包 App，用于缴纳服务费时粘贴平台对公钱包号转账。
 * 本机未安装（包管理器给不出启动入口）时返回 AppNotFound。
 */
object EcnyLauncher {
    /** 数字人民币 App 的包名 */
    const val ECNY_PACKAGE = "cn.gov.pbc.dcep"

    sealed interface LaunchResult {
        data object Launched : LaunchResult
        data object AppNotFound : LaunchResult
    }

    fun launch(activity: Activity): LaunchResult {
        val intent = activity.packageManager.getLaunchIntentForPackage(ECNY_PACKAGE)
            ?: return LaunchResult.AppNotFound
        return try {
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            LaunchResult.Launched
        } catch (e: ActivityNotFoundException) {
            LaunchResult.AppNotFound
        }
    }
}
