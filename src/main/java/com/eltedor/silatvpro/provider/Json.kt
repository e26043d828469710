package com.eltedor.silatvpro.provider

// Plain-call accessors over MiniJson output. The extension forms live in JsonExt.kt: both compile
// to the same JVM signature, so they cannot share a file.

/** The value as a JSON object with string keys, or null. */
@Suppress("UNCHECKED_CAST")
fun jsonObj(v: Any?): Map<String, Any?>? =
    (v as? Map<*, *>)?.takeIf { m -> m.keys.all { it is String } } as Map<String, Any?>?

/** The value as a JSON array, or null. */
fun jsonArr(v: Any?): List<Any?>? = v as? List<Any?>

/** A string value, or the first string of an array (some APIs send one or many). */
fun jsonFirstString(v: Any?): String? = when (v) {
    is String -> v
    is List<*> -> v.firstOrNull { it is String } as String?
    else -> null
}

/** JSON truthiness for flags: true, a non-zero number, or "true"/"1" as text. */
fun jsonTruthy(v: Any?): Boolean = when (v) {
    is Boolean -> v
    is Number -> v.toDouble() != 0.0
    is String -> v.equals("true", ignoreCase = true) || v == "1"
    else -> false
}
