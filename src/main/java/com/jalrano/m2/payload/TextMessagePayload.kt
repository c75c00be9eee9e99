package com.jalrano.m2.payload

/**
 * TEXT_MESSAGE: a free-form chat text. `text` carries the message body.
 * `messageId` is an optional sender-chosen id.
 */
data class TextMessagePayload(
    val text: String,
    val messageId: String? = null,
) : P2pPayload {
    override val type = P2pMessageType.TEXT_MESSAGE

    internal fun toJson(): JsonValue.Obj {
        val map = mutableMapOf<String, JsonValue>()
        map["text"] = JsonValue.Str(text)
        // An absent id leaves the key out, so it parses back as null.
        messageId?.let { map["messageId"] = JsonValue.Str(it) }
        return JsonValue.Obj(map)
    }

    companion object {
        internal fun fromJson(obj: JsonValue.Obj): TextMessagePayload? {
            // The text is not checked for length or blanks; an empty body is accepted.
            val text = obj.str("text") ?: return null
            val messageId = obj.str("messageId")
            return TextMessagePayload(text, messageId)
        }
    }
}
