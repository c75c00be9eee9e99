package com.jalrano.m2.payload

/**
 * JSON text for [JsonValue]: objects, strings, Long numbers, booleans and null, nothing more
 * (no arrays, no fractions). Encoding keeps the map's insertion order and adds no whitespace,
 * so one value always gives the same text. Parsing is strict and returns null on anything else.
 */
internal object M2Json {

    fun encode(v: JsonValue): String = StringBuilder().also { write(it, v) }.toString()

    fun parse(s: String): JsonValue? {
        val p = Parser(s)
        val v = p.value() ?: return null
        p.skipWs()
        return if (p.pos == s.length) v else null
    }

    private fun write(sb: StringBuilder, v: JsonValue) {
        when (v) {
            is JsonValue.Str -> writeString(sb, v.value)
            is JsonValue.Num -> sb.append(v.value)
            is JsonValue.Bool -> sb.append(v.value)
            JsonValue.Null -> sb.append("null")
            is JsonValue.Obj -> {
                sb.append('{')
                var first = true
                for ((k, f) in v.fields) {
                    if (!first) sb.append(',')
                    first = false
                    writeString(sb, k)
                    sb.append(':')
                    write(sb, f)
                }
                sb.append('}')
            }
        }
    }

    private fun writeString(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }

    private class Parser(val s: String) {
        var pos = 0

        fun skipWs() {
            while (pos < s.length && s[pos] in " \t\r\n") pos++
        }

        fun value(): JsonValue? {
            skipWs()
            if (pos >= s.length) return null
            return when (s[pos]) {
                '{' -> obj()
                '"' -> string()?.let { JsonValue.Str(it) }
                't' -> literal("true", JsonValue.Bool(true))
                'f' -> literal("false", JsonValue.Bool(false))
                'n' -> literal("null", JsonValue.Null)
                else -> number()
            }
        }

        private fun literal(word: String, v: JsonValue): JsonValue? =
            if (s.startsWith(word, pos)) { pos += word.length; v } else null

        private fun obj(): JsonValue.Obj? {
            pos++ // '{'
            val fields = LinkedHashMap<String, JsonValue>()
            skipWs()
            if (pos < s.length && s[pos] == '}') { pos++; return JsonValue.Obj(fields) }
            while (true) {
                skipWs()
                if (pos >= s.length || s[pos] != '"') return null
                val key = string() ?: return null
                skipWs()
                if (pos >= s.length || s[pos] != ':') return null
                pos++
                fields[key] = value() ?: return null
                skipWs()
                if (pos >= s.length) return null
                when (s[pos++]) {
                    ',' -> continue
                    '}' -> return JsonValue.Obj(fields)
                    else -> return null
                }
            }
        }

        private fun string(): String? {
            pos++ // opening quote
            val sb = StringBuilder()
            while (pos < s.length) {
                val c = s[pos++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (pos >= s.length) return null
                        when (s[pos++]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'u' -> {
                                if (pos + 4 > s.length) return null
                                sb.append(s.substring(pos, pos + 4).toIntOrNull(16)?.toChar() ?: return null)
                                pos += 4
                            }
                            else -> return null
                        }
                    }
                    c < ' ' -> return null
                    else -> sb.append(c)
                }
            }
            return null
        }

        /** Integers only; a fraction or exponent is not modelled and fails the parse. */
        private fun number(): JsonValue.Num? {
            val start = pos
            if (pos < s.length && s[pos] == '-') pos++
            while (pos < s.length && s[pos].isDigit()) pos++
            return s.substring(start, pos).toLongOrNull()?.let { JsonValue.Num(it) }
        }
    }
}
