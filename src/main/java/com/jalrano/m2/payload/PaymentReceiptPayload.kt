/*
 * Represents a buyer-to-seller payment receipt and converts it to and from the JSON object that
 * P2pPayload.decode uses for PAYMENT_RECEIPT. toJson always writes the three amounts and kind, and
 * writes note only when it is non-null. fromJson returns null unless the amounts are non-negative,
 * the total is positive and equals net plus fee, and a transfer receipt carries no fee.
 */
package com.jalrano.m2.payload

/**
 * Buyer -> seller receipt.
 *
 * [sellerNetMinorUnits] + [platformFeeMinorUnits] must sum to
 * [amountMinorUnits] — the decoder rejects shapes that violate it.
 */
data class PaymentReceiptPayload(
    val orderId: String,
    override val amountMinorUnits: Long,
    val sellerNetMinorUnits: Long,
    val platformFeeMinorUnits: Long,
    val note: String? = null,
    /** `TRANSFER` = 转账回执（平台费须为 0）；默认 `SHOP_ORDER`。 */
    val kind: String = KIND_SHOP_ORDER,
) : P2pPayload {

    override val type: P2pMessageType get() = P2pMessageType.PAYMENT_RECEIPT

    internal fun toJson(): JsonValue.Obj = JsonValue.Obj(
        buildMap {
            put("orderId", JsonValue.Str(orderId))
            put("amountMinorUnits", JsonValue.Num(amountMinorUnits))
            put("sellerNetMinorUnits", JsonValue.Num(sellerNetMinorUnits))
            put("platformFeeMinorUnits", JsonValue.Num(platformFeeMinorUnits))
            note?.let { put("note", JsonValue.Str(it)) }
            put("kind", JsonValue.Str(kind))
        },
    )

    companion object {
        const val KIND_SHOP_ORDER: String = "SHOP_ORDER"
        const val KIND_TRANSFER: String = "TRANSFER"

        internal fun fromJson(o: JsonValue.Obj): PaymentReceiptPayload? {
            // A missing or blank orderId rejects the whole receipt.
            val orderId = o.str("orderId")?.takeIf { it.isNotBlank() } ?: return null
            val amount = o.num("amountMinorUnits") ?: return null
            val sellerNet = o.num("sellerNetMinorUnits") ?: return null
            val platformFee = o.num("platformFeeMinorUnits") ?: return null
            if (amount <= 0L || sellerNet < 0L || platformFee < 0L) return null
            // Example: amount 1000 with net 970 and fee 30 passes, while net 980 with fee 30 sums
            // to 1010 and is rejected.
            if (sellerNet + platformFee != amount) return null
            // Any kind other than TRANSFER, including a missing or unrecognised one, becomes
            // SHOP_ORDER instead of causing a rejection.
            val kind = when (o.str("kind")) {
                KIND_TRANSFER -> KIND_TRANSFER
                else -> KIND_SHOP_ORDER
            }
            if (kind == KIND_TRANSFER && platformFee != 0L) return null
            return PaymentReceiptPayload(
                orderId = orderId,
                amountMinorUnits = amount,
                sellerNetMinorUnits = sellerNet,
                platformFeeMinorUnits = platformFee,
                note = o.str("note"),
                kind = kind,
            )
        }
    }
}
