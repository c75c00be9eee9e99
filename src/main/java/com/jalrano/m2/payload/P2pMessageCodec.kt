/*
 * Converts a P2pMessage to a compact JSON text and back, with the keys v, type, senderPeerRef,
 * timestamp, payload and an optional Base64 sig. Both directions cap the UTF-encoded text at 1100
 * bytes and refuse a message whose type requires a signature but carries none. Encoding signals
 * any failure with null. Decoding checks the fields in a fixed order and reports the first problem
 * as a Result failure.
 */
package com.jalrano.m2.payload

import com.jalrano.m1.contract.PeerRef
import java.util.Base64

object P2pMessageCodec {

    fun encode(msg: P2pMessage): String? {
        // Checked before building anything, so an unsigned message that needs a signature is never
        // serialized; decodeDetailed applies the same rule on the receiving side.
        if (msg.requiresSignature && msg.signature == null) return null

        val obj = mutableMapOf<String, JsonValue>()
        obj["v"] = JsonValue.Num(msg.version.toLong())
        obj["type"] = JsonValue.Str(msg.type.wire)
        obj["senderPeerRef"] = JsonValue.Str(msg.senderPeerRef.value)
        obj["timestamp"] = JsonValue.Num(msg.timestampMs)
        obj["payload"] = encodePayload(msg.payload)
        // With no signature the sig key is left out entirely rather than written as null.
        msg.signature?.let { obj["sig"] = JsonValue.Str(encodeBase64(it)) }

        val json = M2Json.encode(JsonValue.Obj(obj))
        val bytes = json.toByteArray()
        // The limit counts encoded bytes, not characters, so non-ASCII text fills it faster.
        // Callers get the same null here as for a missing signature.
        return if (bytes.size > 1100) null else json
    }

    /**
     * Uses the same encodePayload step as encode, so the payload is turned into JSON exactly as it
     * is inside a full message.
     */
    fun payloadCanonicalJson(payload: P2pPayload): String = M2Json.encode(encodePayload(payload))

    /**
     * Each listed payload class supplies its own toJson; a new payload class needs a branch here.
     */
    private fun encodePayload(p: P2pPayload): JsonValue.Obj = when (p) {
        is TextMessagePayload -> p.toJson()
        is ProductBcastPayload -> p.toJson()
        is ProductQueryPayload -> p.toJson()
        is ProductReplyPayload -> p.toJson()
        is OrderRequestPayload -> p.toJson()
        is OrderDecisionPayload -> p.toJson()
        is PaymentReceiptPayload -> p.toJson()
        is ImageMessagePayload -> p.toJson()
        is ProfilePayload -> p.toJson()
        is DeliveryAckPayload -> p.toJson()
    }

    sealed interface DecodeResult {
        data class Ok(val message: P2pMessage) : DecodeResult
        data class Bad(val reason: String) : DecodeResult
    }

    fun decode(text: String): P2pMessage? = decodeDetailed(text).getOrNull()

    fun decodeDetailed(text: String): Result<P2pMessage> {
        val bytes = text.toByteArray()
        // Size is checked before parsing, so oversized input never reaches the parser.
        if (bytes.size > 1100) return Result.failure(IllegalArgumentException("消息超过上限 1100B"))
        val root = M2Json.parse(text) as? JsonValue.Obj ?: return Result.failure(IllegalArgumentException("JSON 解析失败"))
        val version = root.num("v") ?: return Result.failure(IllegalArgumentException("缺少 v"))
        // Only versions above 1 are rejected; 0 or negative values pass and are narrowed with
        // toInt below.
        if (version > 1L) return Result.failure(IllegalArgumentException("协议版本过高：$version > 1"))
        // A missing type and an unrecognized one both fail here, because fromWire returns null for
        // either.
        val type = P2pMessageType.fromWire(root.str("type")) ?: return Result.failure(IllegalArgumentException("未知消息类型：${root.str("type")}"))
        val sender = root.str("senderPeerRef") ?: return Result.failure(IllegalArgumentException("缺少 senderPeerRef"))
        if (!PeerRef.isValidShape(sender)) return Result.failure(IllegalArgumentException("senderPeerRef 格式非法"))
        val ts = root.num("timestamp") ?: return Result.failure(IllegalArgumentException("缺少 timestamp"))
        val payloadNode = root.obj("payload") ?: return Result.failure(IllegalArgumentException("缺少 payload"))
        val payload = P2pPayload.decode(type, payloadNode) ?: return Result.failure(IllegalArgumentException("载荷解析失败：${type.wire}"))
        // Malformed Base64 yields a null signature rather than an error, so it fails only if this
        // type requires a signature.
        val sig = root.str("sig")?.let { decodeBase64(it) }
        val msg = P2pMessage(
            type = type,
            senderPeerRef = PeerRef(sender),
            timestampMs = ts,
            payload = payload,
            signature = sig,
            version = version.toInt(),
        )
        if (msg.requiresSignature && msg.signature == null) {
            return Result.failure(IllegalArgumentException("${type.wire} 必须带签名"))
        }
        return Result.success(msg)
    }

    private fun encodeBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * Returns null when the Base64 decoder throws.
     */
    private fun decodeBase64(s: String): ByteArray? {
        return try {
            Base64.getDecoder().decode(s)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
