/*
 * Shop layout options, each with a display label, a description and an advanced flag.
 */
package com.jalrano.profile

enum class ShopTemplate(val label: String, val description: String, val advanced: Boolean) {
    SIMPLE("极简图文", "一张图 + 一段话，适合手艺人与摊主", false),
    MENU("餐饮菜单", "菜品分组 + 价格列表，适合餐饮小店", true),
    SHELVES("多规格货架", "多商品多规格上架，适合零售商户", true)
}
