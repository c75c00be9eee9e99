package com.jalrano.m1.signal

import com.jalrano.m1.contract.ComplianceHandshakeHint
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SessionId
import com.jalrano.m1.contract.SignalingType
import java.util.Base64

/**
 * 信令帧的文本线格式（客户端与服务端共用）。
 *
 * 一帧一行：`KIND|字段|字段…`，字节与自由文本字段为 Base64，PeerRef 为 32 位 hex，时间为十进制毫秒。
 * 编码后超过 [MAX_FRAME_BYTES]（UTF-8）的帧不编码（返回 null），解码也拒绝。
 *
 * [SealedPayload]（RelayFrame 加密前的明文）为 UTF-8 的 `TYPE|body|hint`，hint 缺省时省略，
 * 否则为 `walletCommitment|sessionSalt|complianceVersion`，null 写作 `-`。
 */
object SignalCodec {

    /** 单帧上限（UTF-8 字节）。 */
    const val MAX_FRAME_BYTES: Int = 8192

    private const val SEP = "|"
    private const val NULL_FIELD = "-"

    /** 帧 → 文本；超限或字段非法时返回 null。 */
    fun encode(frame: WireFrame): String? {
        val fields: List<String> = when (frame) {
            is HelloFrame -> listOf(
                "HELLO", b64(frame.publicKeyRaw), b64(frame.dhPublicKeyRaw), b64(frame.signature),
                frame.sentAtMs.toString(), text(frame.algorithm),
            )
            is HelloAckFrame -> listOf("HELLO_ACK", frame.serverTimeMs.toString(), frame.sentAtMs.toString())
            is ErrorFrame -> listOf("ERROR", frame.code.name, frame.sentAtMs.toString(), text(frame.detail))
            is PeerKeyFrame -> listOf(
                "PEER_KEY", frame.to.value, frame.from.value, b64(frame.publicKeyRaw), b64(frame.dhPublicKeyRaw),
                frame.keyIssuedAtMs.toString(), b64(frame.signature), frame.sentAtMs.toString(), text(frame.algorithm),
            )
            is RelayFrame -> listOf(
                "RELAY", text(frame.sessionId.value), frame.from.value, frame.to.value, b64(frame.nonce),
                b64(frame.ciphertext), frame.sentAtMs.toString(),
            )
            is LookupFrame -> listOf("LOOKUP", frame.target.value, frame.sentAtMs.toString())
            is PresenceFrame -> listOf(
                "PRESENCE", frame.target.value, if (frame.online) "1" else "0", frame.sentAtMs.toString(),
            )
        }
        val encoded = fields.joinToString(SEP)
        return if (encoded.toByteArray(Charsets.UTF_8).size > MAX_FRAME_BYTES) null else encoded
    }

    /** 文本 → 帧；超限、未知类型或任一字段非法时返回 null（不抛异常）。 */
    fun decode(text: String): WireFrame? {
        if (text.toByteArray(Charsets.UTF_8).size > MAX_FRAME_BYTES) return null
        val f = text.split(SEP)
        return runCatching {
            when (f[0]) {
                "HELLO" -> {
                    expect(f, 6)
                    HelloFrame(bytes(f[1]), bytes(f[2]), bytes(f[3]), f[4].toLong(), string(f[5]))
                }
                "HELLO_ACK" -> {
                    expect(f, 3)
                    HelloAckFrame(f[1].toLong(), f[2].toLong())
                }
                "ERROR" -> {
                    expect(f, 4)
                    ErrorFrame(WireErrorCode.valueOf(f[1]), string(f[3]), f[2].toLong())
                }
                "PEER_KEY" -> {
                    expect(f, 9)
                    PeerKeyFrame(
                        to = ref(f[1]), from = ref(f[2]), publicKeyRaw = bytes(f[3]), dhPublicKeyRaw = bytes(f[4]),
                        keyIssuedAtMs = f[5].toLong(), signature = bytes(f[6]), sentAtMs = f[7].toLong(),
                        algorithm = string(f[8]),
                    )
                }
                "RELAY" -> {
                    expect(f, 7)
                    RelayFrame(SessionId(string(f[1])), ref(f[2]), ref(f[3]), bytes(f[4]), bytes(f[5]), f[6].toLong())
                }
                "LOOKUP" -> {
                    expect(f, 3)
                    LookupFrame(ref(f[1]), f[2].toLong())
                }
                "PRESENCE" -> {
                    expect(f, 4)
                    PresenceFrame(ref(f[1]), f[2] == "1", f[3].toLong())
                }
                else -> null
            }
        }.getOrNull()
    }

    /** 信令载荷 → 明文字节（随后由会话密钥封装）。 */
    fun encodeSealedPayload(payload: SealedPayload): ByteArray {
        val fields = mutableListOf(payload.type.name, b64(payload.body))
        payload.complianceHint?.let { hint ->
            fields += hint.walletCommitment?.let(::text) ?: NULL_FIELD
            fields += hint.sessionSalt?.let(::text) ?: NULL_FIELD
            fields += text(hint.complianceVersion)
        }
        return fields.joinToString(SEP).toByteArray(Charsets.UTF_8)
    }

    /** 明文字节 → 信令载荷；畸形时返回 null。 */
    fun decodeSealedPayload(bytes: ByteArray): SealedPayload? = runCatching {
        val f = bytes.toString(Charsets.UTF_8).split(SEP)
        require(f.size == 2 || f.size == 5)
        val hint = if (f.size == 5) {
            ComplianceHandshakeHint(
                walletCommitment = f[2].takeIf { it != NULL_FIELD }?.let(::string),
                sessionSalt = f[3].takeIf { it != NULL_FIELD }?.let(::string),
                complianceVersion = string(f[4]),
            )
        } else {
            null
        }
        SealedPayload(SignalingType.valueOf(f[0]), bytes(f[1]), hint)
    }.getOrNull()

    private fun expect(fields: List<String>, count: Int) = require(fields.size == count)

    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private fun bytes(field: String): ByteArray = Base64.getDecoder().decode(field)

    private fun text(value: String): String = b64(value.toByteArray(Charsets.UTF_8))

    private fun string(field: String): String = bytes(field).toString(Charsets.UTF_8)

    private fun ref(field: String): PeerRef {
        require(PeerRef.isValidShape(field))
        return PeerRef(field)
    }
}
