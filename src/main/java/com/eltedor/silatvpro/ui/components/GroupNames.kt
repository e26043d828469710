package com.eltedor.silatvpro.ui.components

/**
 * "TR| SPOR HD" → "SPOR HD": group-title'ın son '|' sonrası kısmı, baştaki simgeler atılarak.
 * Without a '|' the whole name is used; if nothing is left, the trimmed name comes back.
 */
fun cleanGroupDisplayName(group: String): String {
    val g = group.substringAfterLast('|').trim().ifBlank { group.trim() }
    val body = g.dropWhile { !it.isLetterOrDigit() }.trim()
    return body.ifBlank { g }
}
