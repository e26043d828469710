package com.eltedor.silatvpro.provider.filter

import com.eltedor.silatvpro.provider.AdBlockDomains

/**
 * Cosmetik (element-gizleme) filtre motoru: `alanlar##seçici` kurallarını alan bazında dizinler ve bir host için
 * gizlenecek seçicileri verir. Alan kısıtsız `#@#` istisnaları her sitede geçerlidir.
 */
class CosmeticFilterEngine private constructor(
    private val siteIndex: HashMap<String, ArrayList<SiteRule>>,
    private val globalUnhide: Set<String>,
    val siteRuleCount: Int,
    val rejectedCount: Int,
) {
    // Host başına sonuçlar için erişim sıralı küçük LRU.
    private val cache = object : LinkedHashMap<String, List<String>>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>?): Boolean = size > 32
    }

    /**
     * [host] üzerinde gizlenecek seçiciler. [pageFlags] içinde 0xe bitlerinden biri varsa hiçbir şey gizlenmez.
     */
    fun selectorsFor(host: String?, pageFlags: Int = 0): List<String> {
        if (pageFlags and 0xe != 0) return emptyList()
        val h = host?.lowercase()?.trimEnd('.')?.takeIf { it.isNotEmpty() } ?: return emptyList()
        synchronized(cache) { cache[h] }?.let { return it }

        val active = LinkedHashSet<String>()
        val unhidden = HashSet<String>()
        for (key in keysFor(h)) {
            val rules = siteIndex[key] ?: continue
            for (r in rules) {
                if (!r.domains.matches(h)) continue
                if (r.exception) unhidden.add(r.selector) else active.add(r.selector)
            }
        }
        // Site istisnaları ve alan kısıtsız istisnalar burada düşer.
        val out = active.filter { it !in unhidden && it !in globalUnhide }.take(MAX_PER_PAGE)
        synchronized(cache) { cache[h] = out }
        return out
    }

    /**
     * Dizin anahtarları: host'un kendisi ve üst alanları, ardından kayıt edilebilir alanın son eki çıkarılmış
     * `kök.*` biçimli anahtarlar.
     */
    private fun keysFor(host: String): List<String> {
        val keys = ArrayList<String>(8)
        var i = 0
        while (true) {
            keys.add(host.substring(i))
            val dot = host.indexOf('.', i)
            if (dot < 0) break
            i = dot + 1
        }
        val reg = AdBlockDomains.registrableDomain(host)
        val firstDot = if (reg != null) reg.indexOf('.') else -1
        if (reg != null && firstDot > 0) {
            val suffix = reg.substring(firstDot)
            val stem = host.removeSuffix(suffix)
            var j = 0
            while (true) {
                keys.add("${stem.substring(j)}.*")
                val dot = stem.indexOf('.', j)
                if (dot < 0) break
                j = dot + 1
            }
        }
        return keys
    }

    private class SiteRule(val domains: DomainConstraint, val selector: String, val exception: Boolean)

    companion object {
        /** Bir sayfa için döndürülen en fazla seçici sayısı. */
        const val MAX_PER_PAGE: Int = 40

        /** Kabul edilen en uzun seçici. */
        const val MAX_SELECTOR: Int = 300

        val EMPTY: CosmeticFilterEngine by lazy { build(emptyList()) }

        // Prosedürel/uzantı sözdizimi; bu parçaları içeren seçiciler düz CSS olarak kullanılamaz.
        private val PROCEDURAL = listOf(
            ":style(", ":remove(", ":has-text(", ":has(", ":upward(",
            ":xpath(", ":matches-", ":min-text-length(", ":watch-attr(", ":others(", ":contains(", ":if(",
            ":if-not(", ":nth-ancestor(", ":shadow(", ":remove-attr(", ":remove-class(",
        )

        // Bu öğeleri hedefleyen seçiciler oynatıcıyı veya sayfanın tamamını gizleyebilir.
        private val MEDIA_OR_ROOT = setOf("video", "audio", "track", "source", "object", "embed", "html", "body")

        fun safeSelector(sel: String): Boolean {
            if (sel.isEmpty() || sel.length > MAX_SELECTOR) return false
            // Seçici bir stil bloğuna yazılacağı için bloğu bozabilecek karakterler reddedilir.
            if (sel.any { it == '\n' || it == '\r' || it == '@' || it == '\\' || it == '{' || it == '}' || it == ';' || it == '<' }) return false
            if ("/*" in sel || sel.startsWith("+js(") || sel.startsWith("^")) return false
            if (PROCEDURAL.any { it in sel }) return false
            if (targetsMediaOrRoot(sel)) return false
            return true
        }

        /** Üst düzey parçalardan birinin son bileşik seçicisi medya/kök öğesi ise (veya okunamıyorsa) true. */
        internal fun targetsMediaOrRoot(sel: String): Boolean {
            for (part in topLevelParts(sel)) {
                val last = part.split(' ', '>', '+', '~').lastOrNull { it.isNotBlank() }
                val tag = last?.trim()?.takeWhile { it.isLetterOrDigit() || it == '-' }?.lowercase()
                if (tag == null || tag in MEDIA_OR_ROOT) return true
            }
            return false
        }

        /** Gizleme satırının alan listesinde public suffix'in kendisi varsa true; istisna satırları hariç. */
        fun isTooBroadLine(line: String): Boolean {
            if ("#@#" in line) return false
            val at = line.indexOf("##")
            if (at <= 0) return false
            for (d in line.substring(0, at).split(',')) {
                val dom = d.trim().lowercase()
                if (dom.isEmpty() || dom.startsWith("~")) continue
                if (isTooBroad(dom)) return true
            }
            return false
        }

        internal fun isTooBroad(entry: String): Boolean =
            !entry.endsWith(".*") && AdBlockDomains.isPublicSuffix(entry)

        /** Seçiciyi tırnak ve parantez/köşeli parantez dışındaki virgüllerden böler; boş parçalar atılır. */
        internal fun topLevelParts(sel: String): List<String> {
            val out = ArrayList<String>()
            var start = 0
            var depth = 0
            var quote = 0.toChar()
            for (i in sel.indices) {
                val c = sel[i]
                when {
                    quote != 0.toChar() -> if (c == quote) quote = 0.toChar()
                    c == '"' || c == '\'' -> quote = c
                    c == '(' || c == '[' -> depth++
                    c == ')' || c == ']' -> if (depth > 0) depth--
                    c == ',' && depth == 0 -> { out.add(sel.substring(start, i)); start = i + 1 }
                }
            }
            out.add(sel.substring(start))
            return out.map { it.trim() }.filter { it.isNotEmpty() }
        }

        fun build(lines: List<String>): CosmeticFilterEngine {
            val site = HashMap<String, ArrayList<SiteRule>>()
            val global = HashSet<String>()
            var sites = 0
            var rejected = 0
            for (raw in lines) {
                val line = raw.trim()
                val exception = "#@#" in line
                val sep = if (exception) "#@#" else "##"
                val i = line.indexOf(sep)
                if (i < 0) continue
                val domainsSpec = line.substring(0, i)
                val selector = line.substring(i + sep.length).trim()

                if (domainsSpec.isEmpty()) {
                    // Alan kısıtsız istisnalar her sitede uygulanır; alan kısıtsız gizleme kuralları alınmaz.
                    if (exception && selector.isNotEmpty() && selector.length <= MAX_SELECTOR) {
                        global.add(selector)
                    }
                    continue
                }
                // Regex ile verilen alan listeleri desteklenmez.
                if (line.startsWith("/")) continue
                if (!safeSelector(selector)) {
                    if (!exception) rejected++
                    continue
                }
                val spec = DomainConstraint.parse(domainsSpec, ',')
                if (spec == null || spec.includes.isEmpty()) continue
                // Public suffix'e yazılmış gizleme kuralı çok sayıda siteyi etkiler; reddedilir.
                if (!exception && spec.includes.any { isTooBroad(it) }) { rejected++; continue }
                val rule = SiteRule(spec, selector, exception)
                for (d in spec.includes) site.getOrPut(d) { ArrayList() }.add(rule)
                if (!exception) sites++
            }
            return CosmeticFilterEngine(site, global, sites, rejected)
        }
    }
}
