package com.eltedor.silatvpro.ui.components

/**
 * Pairs each item with a list key built from [key]. Lazy lists reject a repeated key, so a key
 * seen before gets "#2", "#3", ... appended; the first occurrence keeps the plain key.
 */
fun <T> List<T>.withStableKeys(key: (T) -> Any?): List<Pair<String, T>> {
    val used = HashSet<String>(size * 2)
    return map { item ->
        val base = key(item).toString()
        var k = base
        var n = 1
        while (!used.add(k)) k = "$base#${++n}"
        k to item
    }
}

/** The same as [List.withStableKeys], called with the list as the first argument. */
@JvmName("withStableKeysOf")
fun <T> withStableKeys(list: List<T>, key: (T) -> Any?): List<Pair<String, T>> = list.withStableKeys(key)
