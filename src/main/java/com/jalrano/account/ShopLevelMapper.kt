package com.jalrano.account

/**
 * 账号 → 小店等级：按绑定钱包等级映射（四类 L1、三类 L2、二类 L3、一类 L4、对公 L5），
 * 未绑钱包为 L1；无账号（未登录）为 null。
 */
object ShopLevelMapper {
    sealed interface TemplateVerdict {
        data object Allowed : TemplateVerdict
        /** 高级模板需 L3 及以上 */
        data class Locked(val level: VaidShopLevel) : TemplateVerdict
    }

    fun shopLevelOf(account: UserAccount?): VaidShopLevel? {
        if (account == null) return null
        return when (account.walletLevel) {
            null, WalletLevel.CLASS_4 -> VaidShopLevel.L1
            WalletLevel.CLASS_3 -> VaidShopLevel.L2
            WalletLevel.CLASS_2 -> VaidShopLevel.L3
            WalletLevel.CLASS_1 -> VaidShopLevel.L4
            WalletLevel.CORPORATE -> VaidShopLevel.L5
        }
    }

    fun checkTemplate(level: VaidShopLevel, advanced: Boolean): TemplateVerdict =
        if (!advanced || level.advancedTemplates) TemplateVerdict.Allowed else TemplateVerdict.Locked(level)
}
