package com.jalrano.m3.shop

import com.jalrano.m1.contract.PeerRef

/**
 * 应用内统一协议码：
 *  - `vaid://peer/<peerRef>`   名片码。
 *  - `vaid://shop/<peerRef>`   店铺码。
 *  - `vaid://pickup/<orderId>` 核销码。
 * 这里只做**类型识别**。
 */
object VaidLink {

    private const val SCHEME = "vaid://"
    private const val PATH_PEER = "peer/"
    private const val PATH_SHOP = "shop/"
    private const val PATH_PICKUP = "pickup/"

    /**
     * Matches only the lowercase hyphenated 8-4-4-4-12 hex form, which is why parse lowercases the
     * id before matching.
     */
    private val UUID_SHAPE = Regex(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
    )

    fun shopLink(peerRef: PeerRef): String = SCHEME + PATH_SHOP + peerRef.value

    fun peerLink(peerRef: PeerRef): String = SCHEME + PATH_PEER + peerRef.value

    /**
     * parse lowercases the id, so an orderId with uppercase letters comes back in lowercase form.
     */
    fun pickupLink(orderId: String): String = SCHEME + PATH_PICKUP + orderId

    /** 解析扫码内容。非 `vaid://` 或形状不合法 → [Parsed.Invalid]。 */
    fun parse(raw: String?): Parsed {
        if (raw == null) return Parsed.Invalid("空内容")
        val t = raw.trim()
        if (!t.startsWith(SCHEME)) return Parsed.Invalid("不是 vaid:// 链接")
        val body = t.removePrefix(SCHEME)
        return when {
            body.startsWith(PATH_SHOP) -> {
                val ref = body.removePrefix(PATH_SHOP).lowercase()
                if (PeerRef.isValidShape(ref)) Parsed.Shop(PeerRef(ref)) else Parsed.Invalid("店铺标识格式非法")
            }
            body.startsWith(PATH_PEER) -> {
                val ref = body.removePrefix(PATH_PEER).lowercase()
                if (PeerRef.isValidShape(ref)) Parsed.Peer(PeerRef(ref)) else Parsed.Invalid("名片码格式非法")
            }
            body.startsWith(PATH_PICKUP) -> {
                val id = body.removePrefix(PATH_PICKUP).lowercase()
                if (UUID_SHAPE.matches(id)) Parsed.Pickup(id) else Parsed.Invalid("核销码格式非法")
            }
            else -> Parsed.Invalid("未知链接类型")
        }
    }

    sealed class Parsed {
        /** 用户名片码。 */
        data class Peer(val peerRef: PeerRef) : Parsed()

        /** 店铺码。 */
        data class Shop(val peerRef: PeerRef) : Parsed()

        /** 核销码（订单 ID）。 */
        data class Pickup(val orderId: String) : Parsed()

        data class Invalid(val reason: String) : Parsed()
    }
}
