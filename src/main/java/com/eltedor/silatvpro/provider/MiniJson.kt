/*
 * Parses JSON text into plain Kotlin values with one cursor-based recursive-descent [Reader].
 * [Reader.value] looks at a single character to choose obj, arr, str, word or num. Each of these
 * moves the shared pos past what it consumed and leaves it on the next character. Every error goes
 * through fail, which adds the current position to the message.
 */
package com.eltedor.silatvpro.provider

/**
 * Small strict JSON reader. Objects become ordered `Map<String, Any?>`, arrays `List<Any?>`,
 * integers `Long` (a fraction or exponent gives `Double`), plus `String`, `Boolean` and null.
 * Any syntax error, or text after the value, throws [JsonException].
 */
object MiniJson {

    class JsonException(message: String) : Exception(message)

    private const val MAX_DEPTH = 64

    /** A document that is only `null` carries nothing any caller reads, so it is refused too. */
    fun parse(text: String): Any {
        val r = Reader(text)
        r.skipWs()
        val v = r.value(0)
        r.skipWs()
        // After the value only whitespace may remain, so "{}x" and "1 2" are refused.
        if (r.pos != text.length) throw JsonException("Değerden sonra fazladan metin (konum ${r.pos}).")
        return v ?: throw JsonException("Belge yalnızca null.")
    }

    private class Reader(val s: String) {
        var pos = 0

        fun fail(msg: String): Nothing = throw JsonException("$msg (konum $pos).")

        fun skipWs() {
            // Only the four JSON whitespace characters are skipped.
            while (pos < s.length && (s[pos] == ' ' || s[pos] == '\t' || s[pos] == '\n' || s[pos] == '\r')) pos++
        }

        fun value(depth: Int): Any? {
            // The top value has depth 0 and each container's members have one more, so nesting
            // deeper than 64 fails before the recursion can use up the stack.
            if (depth > MAX_DEPTH) fail("İç içe geçme çok derin")
            if (pos >= s.length) fail("Beklenmeyen son")
            return when (val c = s[pos]) {
                '{' -> obj(depth)
                '[' -> arr(depth)
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c in '0'..'9') num() else fail("Beklenmeyen karakter '$c'")
            }
        }

        fun word(w: String, v: Any?): Any? {
            // Matches the whole word, so "tru" and "nul" fail here; "trueish" passes here and then
            // fails at the caller on the extra letters.
            if (!s.startsWith(w, pos)) fail("Geçersiz değer")
            pos += w.length
            return v
        }

        fun obj(depth: Int): Map<String, Any?> {
            pos++
            val m = LinkedHashMap<String, Any?>()
            skipWs()
            // An immediately closing brace gives an empty map. After that every member needs a
            // quoted key, so a trailing comma, as in {"a":1,}, fails at the key check.
            if (pos < s.length && s[pos] == '}') { pos++; return m }
            while (true) {
                skipWs()
                if (pos >= s.length || s[pos] != '"') fail("Anahtar bekleniyordu")
                val k = str()
                skipWs()
                if (pos >= s.length || s[pos] != ':') fail("':' bekleniyordu")
                pos++
                skipWs()
                // A repeated key overwrites the value, but in a LinkedHashMap it keeps the
                // position of the first occurrence.
                m[k] = value(depth + 1)
                skipWs()
                if (pos >= s.length) fail("Beklenmeyen son")
                // pos is stepped back before failing, so the reported position points at the
                // unexpected character.
                when (s[pos++]) {
                    ',' -> continue
                    '}' -> return m
                    else -> { pos--; fail("',' ya da '}' bekleniyordu") }
                }
            }
        }

        fun arr(depth: Int): List<Any?> {
            pos++
            val l = ArrayList<Any?>()
            skipWs()
            // A trailing comma in an array, as in [1,], makes value meet ']' and fail there.
            if (pos < s.length && s[pos] == ']') { pos++; return l }
            while (true) {
                skipWs()
                l += value(depth + 1)
                skipWs()
                if (pos >= s.length) fail("Beklenmeyen son")
                when (s[pos++]) {
                    ',' -> continue
                    ']' -> return l
                    else -> { pos--; fail("',' ya da ']' bekleniyordu") }
                }
            }
        }

        fun str(): String {
            pos++
            val sb = StringBuilder()
            while (true) {
                if (pos >= s.length) fail("Kapanmamış metin")
                val c = s[pos++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (pos >= s.length) fail("Kapanmamış metin")
                        when (val e = s[pos++]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                if (pos + 4 > s.length) fail("Eksik \\u kaçışı")
                                val hex = s.substring(pos, pos + 4)
                                sb.append(hex.toIntOrNull(16)?.toChar() ?: fail("Geçersiz \\u kaçışı"))
                                pos += 4
                            }
                            else -> fail("Geçersiz kaçış '\\$e'")
                        }
                    }
                    // Raw characters below U+0020 must be escaped in JSON; everything else,
                    // non-ASCII included, is copied as is.
                    c < ' ' -> fail("Metinde denetim karakteri")
                    else -> sb.append(c)
                }
            }
        }

        fun num(): Any {
            val start = pos
            if (s[pos] == '-') pos++
            if (pos >= s.length || s[pos] !in '0'..'9') fail("Geçersiz sayı")
            // A leading zero ends the integer part, so "012" stops after the 0 and the leftover
            // "12" fails at the caller.
            if (s[pos] == '0') pos++ else while (pos < s.length && s[pos] in '0'..'9') pos++
            var integral = true
            if (pos < s.length && s[pos] == '.') {
                integral = false
                pos++
                if (pos >= s.length || s[pos] !in '0'..'9') fail("Geçersiz sayı")
                while (pos < s.length && s[pos] in '0'..'9') pos++
            }
            if (pos < s.length && (s[pos] == 'e' || s[pos] == 'E')) {
                integral = false
                pos++
                if (pos < s.length && (s[pos] == '+' || s[pos] == '-')) pos++
                if (pos >= s.length || s[pos] !in '0'..'9') fail("Geçersiz sayı")
                while (pos < s.length && s[pos] in '0'..'9') pos++
            }
            // For example, "-12" gives Long -12, while "2.50" and "1e3" give Double 2.5 and
            // 1000.0.
            val t = s.substring(start, pos)
            // An integer too large for Long is kept as a Double rather than failing the document.
            return if (integral) t.toLongOrNull() ?: t.toDouble() else t.toDouble()
        }
    }
}
