/*
 * Decides whether a plaintext may use the fallback relay. Oversized input is rejected first; the
 * rest is decoded as UTF-8 by P2pMessageCodec, and only text messages, delivery acks with an ack
 * payload, and avatar-free profile updates are allowed, all reported as a Verdict.
 */
package com.jalrano.relay

import com.jalrano.m2.payload.DeliveryAckPayload
import com.jalrano.m2.payload.P2pMessageCodec
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.ProfilePayload

/**
 * 降级通道载荷白名单 / 体量上限。
 *
 * 未上白名单或超上限的载荷一律拒绝。
 *
 * 放行的类型只有三种：TEXT_MESSAGE / DELIVERY_ACK / PROFILE_UPDATE。
 * PROFILE_UPDATE 只放行**不含头像**的；含头像的必须直连。
 */
object RelayPolicy {

    /** 降级通道允许的最大明文字节数。超过即拒绝。 */
    const val MAX_RELAY_BYTES = 1024

    sealed interface Verdict {
        data object Allowed : Verdict
        data class Blocked(val reason: String) : Verdict
    }

    /** 对一段拟走降级通道的明文下判定。 */
    fun check(plaintext: ByteArray): Verdict {
        // Size is checked before decoding, so a 1025-byte input is blocked unparsed, while exactly
        // 1024 bytes passes.
        if (plaintext.size > MAX_RELAY_BYTES) {
            return Verdict.Blocked("超出降级上限（${plaintext.size}B > ${MAX_RELAY_BYTES}B）")
        }
        val msg = P2pMessageCodec.decode(String(plaintext, Charsets.UTF_8))
            ?: return Verdict.Blocked("不是可识别的业务消息")
        return when (msg.type) {
            P2pMessageType.TEXT_MESSAGE -> Verdict.Allowed
            P2pMessageType.DELIVERY_ACK ->
                if (msg.payload is DeliveryAckPayload) Verdict.Allowed
                else Verdict.Blocked("回执载荷不符")
            P2pMessageType.PROFILE_UPDATE ->
                // 仅不含头像的资料更新放行走降级。
                if ((msg.payload as? ProfilePayload)?.hasAvatar == false)
                    // A non-profile payload makes the safe cast null, which is not equal to false,
                    // so it is blocked.
                    Verdict.Allowed
                else Verdict.Blocked("头像只走直连")
            else -> Verdict.Blocked("${msg.type.wire} 只走直连")
        }
    }
}
