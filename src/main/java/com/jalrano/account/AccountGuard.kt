package com.jalrano.account

/**
 * 当前账号状态的来源。登录页与「我」页在读到账号后设置 provider，TradeGate 据此过闸。
 * 未设置时视为 GUEST。
 */
object AccountGuard {
    @Volatile
    private var statusProvider: () -> AccountStatus = { AccountStatus.GUEST }

    fun setCurrentStatusProvider(provider: () -> AccountStatus) {
        statusProvider = provider
    }

    fun currentStatus(): AccountStatus = statusProvider()
}
