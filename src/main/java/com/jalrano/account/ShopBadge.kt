package com.jalrano.account

/** 小店徽章颜色（VaidShopLevel 用）。 */
enum class ShopBadge {
    GRAY,
    BLUE,
    PURPLE_GOLD,
    GOLD,
}
