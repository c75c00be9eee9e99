package com.jalrano.m2.payload

/**
 * `DELIVERY_ACK` payload (cleartext JSON): `{ "messageId": str }` (≤64 chars).
 *
 * Carries no [P2pPayload.amountMinorUnits].
 */
data class DeliveryAckPayload(val messageId: String) : P2pPayload {
    override val type: P2pMessageType = P2pMessageType.DELIVERY_ACK

    internal fun toJson(): JsonValue.Obj = JsonValue.Obj(
        linkedMapOf(
            "messageId" to JsonValue.Str(messageId),
        ),
    )

    companion object {
        internal fun fromJson(o: JsonValue.Obj): DeliveryAckPayload? {
            // Missing, blank, null, object-valued or over-64-character ids reject the whole
            // payload; a number or bool is kept as its text.
            val id = o.str("messageId")?.takeIf { it.isNotBlank() && it.length <= MAX_ID_CHARS }
                ?: return null
            return DeliveryAckPayload(id)
        }

        /** Upper bound on the length of an acknowledged message id. */
        const val MAX_ID_CHARS = 64
    }
}
