package com.jalrano.m2.payload

/**
 * `IMAGE_MSG` payload (cleartext JSON): `{ transferId, fileName, sizeBytes,
 * caption? }`. Metadata only. The `transferId` must be non-blank, at most 64
 * characters, and consist of letters, digits and `-`; `sizeBytes` must be positive.
 */
data class ImageMessagePayload(
    val transferId: String,
    val fileName: String,
    val sizeBytes: Long,
    val caption: String? = null,
) : P2pPayload {
    override val type: P2pMessageType = P2pMessageType.IMAGE_MSG

    internal fun toJson(): JsonValue.Obj {
        val m = linkedMapOf<String, JsonValue>(
            "transferId" to JsonValue.Str(transferId),
            "fileName" to JsonValue.Str(fileName),
            "sizeBytes" to JsonValue.Num(sizeBytes),
        )
        caption?.let { m["caption"] = JsonValue.Str(it) }
        return JsonValue.Obj(m)
    }

    companion object {
        internal fun fromJson(o: JsonValue.Obj): ImageMessagePayload? {
            // Any failed check returns null: "ab-12" passes, "ab_12" and "a/b" fail;
            // isLetterOrDigit also admits non-ASCII letters.
            val id = o.str("transferId")
                ?.takeIf { it.isNotBlank() && it.length <= 64 }
                ?.takeIf { s -> s.all { it.isLetterOrDigit() || it == '-' } }
                ?: return null
            val name = o.str("fileName") ?: return null
            // num() also takes a numeric string, so "5000" reads as 5000; zero, negatives and
            // non-numeric text reject the payload.
            val size = o.num("sizeBytes")?.takeIf { it > 0 } ?: return null
            return ImageMessagePayload(id, name, size, o.str("caption"))
        }
    }
}
