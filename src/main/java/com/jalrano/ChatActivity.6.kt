package com.jalrano

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalrano.m2.payload.OrderDecisionPayload
import com.jalrano.m2.payload.P2pMessage
import com.jalrano.m2.payload.P2pMessageCodec
import com.jalrano.m2.payload.P2pPayload
import com.jalrano.m2.payload.P2pSigningPayload
import com.jalrano.m2.ui.MessageAdapter
import com.jalrano.m2.ui.MessageItem
import com.jalrano.m3.pay.db.TradeAttestationEntity
import com.jalrano.m3.pay.db.fenToYuan
import com.jalrano.m3.pay.ui.PaymentBottomSheet
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity(), PaymentBottomSheet.Host {

    companion object

    private lateinit var messageAdapter: MessageAdapter

    /** 对端 peerRef。 */
    private var remotePeerRef: String? = null
    /** 本机 peerRef。 */
    private var selfPeerRef: String? = null

    /** 待应答订单（key=orderId），仅存内存。 */
    private val pendingOrders = ConcurrentHashMap<String, PendingOrder>()

    // =========================================================
    //  M3：签收协议 —— DB 持久化
    // =========================================================

    /** 把请求与应答的双签材料写入 attestations 表；任一方 peerRef 缺失则跳过。 */
    private fun persistAttestation(
        orderId: String,
        order: PendingOrder,
        agreedAtMs: Long,
        acceptSigB64: String,
        acceptPayloadJson: String,
        selfIsSeller: Boolean
    ) {
        lifecycleScope.launch {
            val self = selfPeerRef ?: return@launch
            val remote = remotePeerRef ?: return@launch
            val ents = (application as VaidApplication).attestations()
            ents.insertIgnore(TradeAttestationEntity(
                orderId = orderId,
                sellerSpk = if (selfIsSeller) remote else self,
                buyerSpk = if (selfIsSeller) self else remote,
                amountFen = order.amountFen,
                goodsDesc = order.note,
                agreedAtMs = agreedAtMs,
                requestTimestampMs = order.requestAtMs,
                requestSigB64 = order.requestSigB64,
                requestPayloadJson = order.requestPayloadJson,
                acceptSigB64 = acceptSigB64,
                acceptPayloadJson = acceptPayloadJson
            ))
        }
    }

    /** 本机对订单卡做出接受/拒绝：签名应答并经 P2P 发回对端；接受时落双签存证。 */
    suspend fun respondToOrder(item: MessageItem.Order, accepted: Boolean) {
        val link = directLinkOrHint() ?: return
        // 查不到来单上下文（如 App 重启后内存丢失）时无法应答，仅提示。
        val pending = pendingOrders[item.orderId] ?: run {
            addSystemMessage("⚠️ 订单上下文已失效（App 可能重启过），无法应答")
            return
        }
        val response = OrderDecisionPayload(
            orderId = item.orderId,
            accepted = accepted,
        )
        val (message, acceptPayloadJson) = signAndWrap(response) ?: run {
            addSystemMessage("❌ 签名失败，应答未发出")
            return
        }
        val send = link.send(message)
        if (send.isFailure) {
            addSystemMessage(sendFailureText(send, "应答"))
            return
        }
        runOnUiThread { messageAdapter.markOrderDecided(item.orderId) }
        if (accepted) {
            val amountFen = pending.amountFen
            persistAttestation(item.orderId, pending, message.timestampMs,
                Base64.getEncoder().encodeToString(message.signature!!),
                acceptPayloadJson, selfIsSeller = true)  // 我是卖方，自己签的 accept
            addSystemMessage("✅ 已接受订单（¥${fenToYuan(amountFen).toPlainString()}），等待买家付款。双签确权已存档")
        } else {
            addSystemMessage("已拒绝该订单")
        }
    }

    /** 对端（卖方）回了 [com.jalrano.m2.payload.OrderDecisionPayload]，我这边收到决策，把订单卡置为已决策。 */
    suspend fun onOrderDecisionReceived(payload: OrderDecisionPayload, message: P2pMessage) {
        runOnUiThread { messageAdapter.markOrderDecided(payload.orderId) }
        val pending = pendingOrders[payload.orderId]
        if (!payload.accepted) {
            addSystemMessage("❌ 对方拒绝了订单${payload.reason?.let { "：$it" } ?: ""}")
            return
        }
        if (pending == null) {
            addSystemMessage("⚠️ 订单已被接受，但本机上下文已失效（App 可能重启过），请重新发起")
            return
        }

        // 对端签名存在时落双签存证
        val acceptSig = message.signature
        if (acceptSig != null) {
            persistAttestation(payload.orderId, pending, message.timestampMs,
                Base64.getEncoder().encodeToString(acceptSig),
                P2pMessageCodec.payloadCanonicalJson(payload), selfIsSeller = false)
        }
        // 对方接受 → 拉起付款小窗，收款方为 remotePeerRef
        val amountYuan = fenToYuan(pending.amountFen)
        addSystemMessage("✅ 卖家已接受订单（¥${amountYuan.toPlainString()}），双签确权已存档，正在拉起支付…")
        runOnUiThread {
            val remote = remotePeerRef ?: return@runOnUiThread
            val displayName = peerDisplayName()
            val selfId = selfPeerRef ?: "local-demo-buyer"
            PaymentBottomSheet.newInstance(
                peerDisplayName = displayName,
                amountYuan = amountYuan,
                fromPhoneCardRef = selfId,
                toPhoneCardRef = remote,
                orderId = payload.orderId,
            ).show(supportFragmentManager, "payment_sheet")
        }
    }

    /** 用本机身份签名 payload 的规范签名串，封成 P2pMessage；同时返回所签的 payload 规范 JSON。
     *  任一方 peerRef 缺失或签名失败时返回 null。 */
    private suspend fun signAndWrap(payload: P2pPayload): Pair<P2pMessage, String>? {
        val self = selfPeerRef ?: return null
        val remote = remotePeerRef ?: return null
        val ts = System.currentTimeMillis()
        val acceptPayloadJson = P2pMessageCodec.payloadCanonicalJson(payload)
        val canonical = P2pSigningPayload.build(
            type = payload.type,
            fromAddress = self,
            toAddress = remote,
            payloadJson = acceptPayloadJson,
            timestampMs = ts,
        )
        val sig = runCatching { (application as VaidApplication).identity().sign(canonical) }
            .getOrNull() ?: return null
        return P2pMessage(type = payload.type, fromAddress = self, timestampMs = ts, payload = payload, signature = sig) to acceptPayloadJson
    }
}
