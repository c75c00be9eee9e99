package com.jalrano

/** 主界面底栏的四个标签。 */
enum class MeTab(val title: String) { HOME("vaid"), CONTACTS("通讯录"), DISCOVER("发现"), ME("我") }
