/*
 * Consumes one chat's message flow from the peer link and turns each payload into UI updates on
 * ChatActivity. emit branches on the payload's runtime type and hands delivery acks, text, payment
 * receipts, order requests, order decisions and images to their own activity methods; any other
 * payload type is ignored. Text that carries an id is acknowledged back over the same link and
 * deduplicated through the application before display. Payment receipts are persisted before they
 * are rendered, and images are shown only after the received file checks out.
 */
package com.jalrano

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m2.payload.DeliveryAckPayload
import com.jalrano.m2.payload.ImageMessagePayload
import com.jalrano.m2.payload.OrderDecisionPayload
import com.jalrano.m2.payload.OrderRequestPayload
import com.jalrano.m2.payload.P2pMessage
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.PaymentReceiptPayload
import com.jalrano.m2.payload.TextMessagePayload
import com.jalrano.m3.guard.ContentGuard
import com.jalrano.m3.pay.db.fenToYuan

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收件方：从流中拿消息并根据负载类型分发给 UI 渲染。
 */
class ReceivingCollector(
    private val activity: ChatActivity,
    private val link: P2pMessageLink,
    private val app: VaidApplication,
    private val peer: String,
) : FlowCollector<P2pMessage> {

    override suspend fun emit(value: P2pMessage) {
        // Every rendered message below uses the sender's timestampMs from the message, not the
        // local clock.
        when (val p = value.payload) {
            // 送达回执：交给 onDelivered
            is DeliveryAckPayload -> activity.onDelivered(p.messageId)
            // 文本消息
            is TextMessagePayload -> {
                // Reply with a DELIVERY_ACK when the message carries an id.
                p.messageId?.let { id ->
                    link.send(
                        link.newMessage(P2pMessageType.DELIVERY_ACK, DeliveryAckPayload(id)),
                    )
                    // Already seen → skip the UI. The ack above still fires.
                    if (!app.markTextSeen(PeerRef(peer), id)) return
                }
                // Only text with no id, or with an id not seen before, reaches this check; a
                // Blocked verdict swaps in a placeholder so the original text is never displayed.
                if (ContentGuard.checkInbound(p.text) is ContentGuard.Verdict.Blocked) {
                    activity.addIncomingMessage("⚠️ [该消息包含违规内容，已被本机拦截]", value.timestampMs)
                } else {
                    activity.addIncomingMessage(p.text, value.timestampMs)
                }
            }
            // 回执消息 or 转账成功消息. 按 kind 区分渲染
            is PaymentReceiptPayload -> {
                // Any kind other than exactly "TRANSFER" is treated as an order receipt.
                val isTransfer = p.kind == "TRANSFER"
                // Both kinds are persisted before rendering, with isTransfer passed so the stored
                // transaction records which kind it was.
                activity.persistPayeeTransaction(p, value.timestampMs, isTransfer)
                // Transfers display the gross amountMinorUnits, while receipts show the seller's
                // net amount with a plus sign and the orderId for viewing the voucher.
                if (isTransfer) {
                    activity.addTransferMessage(
                        "¥${p.amountMinorUnits.fenToYuan().toPlainString()}",
                        value.timestampMs,
                        outgoing = false,
                    )
                } else {
                    activity.addReceiptMessage(
                        "+¥${p.sellerNetMinorUnits.fenToYuan().toPlainString()}",
                        "全额直达商户 | 点击查看凭证",
                        value.timestampMs,
                        outgoing = false,
                        p.orderId,
                    )
                }
            }
            is OrderRequestPayload     -> activity.onOrderRequestReceived(p, value)
            is OrderDecisionPayload    -> activity.onOrderDecisionReceived(p, value)
            // 图片消息：文件已完整接收才渲染，否则提示对方重发。
            is ImageMessagePayload -> {
                // Finds where the file for this transferId and fileName was saved, because the
                // payload only describes the image.
                val files = (activity.application as VaidApplication).files()
                val target = files.receivedFile(p.transferId, p.fileName)
                // The image renders only when that path is a regular file whose length equals the
                // announced sizeBytes; a missing or partial file produces a system notice instead.
                if (target.isFile && target.length() == p.sizeBytes) {
                    activity.addImageMessage(target.absolutePath, value.timestampMs, outgoing = false)
                } else {
                    activity.addSystemMessage("⚠️ 图片未接收完整（${p.fileName}），请让对方重发")
                }
            }
            // 资料与商品消息由会话里的其他收件方处理（RouteLink / ShopQueryCollector）
            else -> Unit
        }
    }
}
