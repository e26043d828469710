/*
 * Parses a separator-delimited domain list into include and exclude arrays, and decides whether a
 * host matches it. parse validates and lowercases each entry, and matches scores every entry
 * through matchLen. matchLen checks plain entries as dot-bounded suffixes and `.*` entries against
 * the host minus its public suffix.
 */
package com.eltedor.silatvpro.provider.filter

import com.eltedor.silatvpro.provider.AdBlockDomains

/**
 * Kuralın alan kısıtı (`a.com,~b.a.com`): en uzun eşleşen giriş kazanır, eşit uzunlukta hariç tutma önceliklidir;
 * hiçbir giriş eşleşmezse yalnız dahil listesi boşken eşleşir. `ad.*` girişleri kayıt edilebilir alanın son eki
 * çıkarılmış host köküyle karşılaştırılır.
 */
class DomainConstraint(
    private val include: Array<String>,
    private val exclude: Array<String>,
) {
    internal val includes: Array<String> get() = include

    fun matches(host: String?): Boolean {
        // A null host matches only a constraint with no includes.
        if (host == null) return include.isEmpty()
        var bestLen = -1
        var bestIncluded = false
        for (p in include) {
            val l = matchLen(p, host)
            // The strict comparison keeps the first of several equally long includes.
            if (l > bestLen) { bestLen = l; bestIncluded = true }
        }
        for (p in exclude) {
            val l = matchLen(p, host)
            // Example: include a.com, exclude b.a.com, host x.b.a.com gives include 5 and exclude
            // 7, so the host is rejected. The l >= 0 guard keeps a non-matching exclude from
            // replacing the -1 start.
            if (l >= bestLen && l >= 0) { bestLen = l; bestIncluded = false }
        }
        return if (bestLen >= 0) bestIncluded else include.isEmpty()
    }

    fun isEmpty(): Boolean = include.isEmpty() && exclude.isEmpty()

    companion object {
        /** Eşleşen girişin uzunluğu; eşleşme yoksa -1. */
        internal fun matchLen(entry: String, host: String): Int {
            return if (entry.endsWith(".*")) {
                val stem = entry.substring(0, entry.length - 2)
                val reg = AdBlockDomains.registrableDomain(host) ?: return -1
                // If registrableDomain gives "site.co.uk" for "m.site.co.uk", suffix is ".co.uk"
                // and hostStem is "m.site", so entry "site.*" matches with length 4.
                val s = reg.indexOf('.').takeIf { it > 0 } ?: return -1
                val suffix = reg.substring(s)
                val hostStem = host.removeSuffix(suffix)
                if (hostStem == stem || hostStem.endsWith(".$stem")) stem.length else -1
            } else {
                // The leading dot enforces a label boundary, so "ba.com" does not match entry
                // "a.com".
                if (host == entry || host.endsWith(".$entry")) entry.length else -1
            }
        }

        fun parse(value: String, separator: Char): DomainConstraint? {
            val inc = ArrayList<String>()
            val exc = ArrayList<String>()
            for (raw in value.split(separator)) {
                var d = raw.trim().lowercase()
                if (d.isEmpty()) continue
                val negated = d.startsWith("~")
                if (negated) d = d.substring(1)
                // One bad entry rejects the whole list, not just that entry.
                if (d.startsWith("/")) return null // regex'e dayalı alan kısıtını çalıştırmayız
                if (!isDomainEntry(d)) return null
                if (negated) exc.add(d) else inc.add(d)
            }
            // A blank value or one made only of separators yields null.
            if (inc.isEmpty() && exc.isEmpty()) return null
            return DomainConstraint(inc.toTypedArray(), exc.toTypedArray())
        }

        // Yalnız küçük harf, rakam, '-', '.' ve '_' içeren, noktayla başlayıp bitmeyen alan adları geçer.
        private fun isDomainEntry(d: String): Boolean {
            val base = if (d.endsWith(".*")) d.substring(0, d.length - 2) else d
            if (base.isEmpty() || base.length > 253) return false
            return base.none { it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '.' && it != '_' } &&
                !base.startsWith(".") && !base.endsWith(".")
        }
    }
}
