/*
 * Five bound-wallet tiers, stored in wallet_level as converter-produced text.
 */
package com.jalrano.account

/**
 * 绑定钱包的等级。
 */
enum class WalletLevel {
    CLASS_4,
    CLASS_3,
    CLASS_2,
    CLASS_1,
    CORPORATE,
}
