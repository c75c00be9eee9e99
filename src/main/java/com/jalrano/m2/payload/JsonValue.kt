package com.jalrano.m2.payload

/** Minimal JSON value model for the payload layer's strict decode. */
internal sealed interface JsonValue {
    data class Str(val value: String) : JsonValue
    /**
     * Numbers are held only as Long, so this model carries no fractional values.
     */
    data class Num(val value: Long) : JsonValue
    data class Bool(val value: Boolean) : JsonValue
    data class Obj(val fields: Map<String, JsonValue>) : JsonValue
    data object Null : JsonValue

    /**
     * Scalars become text: Num(5) gives "5", Bool(true) gives "true"; Null, a nested object, a
     * missing key or a non-Obj receiver give null.
     */
    fun str(key: String): String? = when (val f = (this as? JsonValue.Obj)?.fields?.get(key)) {
        is JsonValue.Str -> f.value
        is JsonValue.Num -> f.value.toString()
        is JsonValue.Bool -> f.value.toString()
        JsonValue.Null, null -> null
        is JsonValue.Obj -> null
    }

    fun num(key: String): Long? = when (val f = (this as? JsonValue.Obj)?.fields?.get(key)) {
        is JsonValue.Num -> f.value
        // A numeric string such as "5000" parses; "5000abc" or "" yield null.
        is JsonValue.Str -> f.value.toLongOrNull()
        else -> null
    }

    fun bool(key: String): Boolean? = when (val f = (this as? JsonValue.Obj)?.fields?.get(key)) {
        is JsonValue.Bool -> f.value
        // A string "true"/"false" (any case) is read as the bool it names.
        is JsonValue.Str -> when (f.value.lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }
        else -> null
    }

    fun obj(key: String): JsonValue.Obj? =
        (this as? JsonValue.Obj)?.fields?.get(key) as? JsonValue.Obj
}
