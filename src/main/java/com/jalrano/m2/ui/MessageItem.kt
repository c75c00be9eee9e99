/*
 * Models each kind of chat row as a subtype of one sealed class, so an exhaustive when can handle
 * text, image, transfer, receipt, order and system rows.
 */
package com.jalrano.m2.ui

sealed class MessageItem {
    /** [rowId] 本地存储消息行 id，可为空 */
    data class Outgoing(val text: String, val timestampMs: Long, val delivered: Boolean = true, val rowId: Long? = null) : MessageItem()
    data class Incoming(val text: String, val timestampMs: Long) : MessageItem()
    data class Image(val path: String, val timestampMs: Long, val outgoing: Boolean) : MessageItem()
    /** 转账消息（发送方与接收方共用，[outgoing] 区分方向） */
    data class Transfer(val amountText: String, val timestampMs: Long, val outgoing: Boolean) : MessageItem()
    /** 应答回执消息，[orderId] 为关联订单 id，可为空 */
    data class Receipt(
        val amountText: String,
        val summary: String,
        val timestampMs: Long,
        val outgoing: Boolean,
        val orderId: String? = null
    ) : MessageItem()
    /** 订单卡片消息 */
    data class Order(val orderId: String, val amountText: String, val note: String?, val timestampMs: Long, val outgoing: Boolean, val decided: Boolean) : MessageItem()
    /**
     * Unlike the other subtypes, system rows carry only text, with no timestamp or direction.
     */
    data class System(val text: String) : MessageItem()
}
