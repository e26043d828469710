/*
 * Decides whether a network request is blocked, allowed or left alone by matching it against rules
 * from several parsed filter lists. build merges the lists, drops rules named by any badfilter
 * entry, moves pure host rules into per-list domain sets (each host kept only for the first list
 * that names it), and files every other rule under a host key, one anchor token, its page domains,
 * or a generic array. Each query method first builds one Ctx for the URL and then walks the
 * buckets: host suffixes at each label boundary, the URL's tokens, page-domain keys, and finally
 * the generic rules. applies checks a rule's options against the Ctx, and the glob helpers do the
 * pattern test last.
 */
package com.eltedor.silatvpro.provider.filter

import com.eltedor.silatvpro.provider.AdBlockDomains
import com.eltedor.silatvpro.provider.CompactDomainSet

/**
 * Ağ filtresi motoru:
 *
 *  - Saf host kuralları listeye göre [CompactDomainSet]lere girer; host'un
 *    her '.' sınırında [CompactDomainSet.containsSuffix] ile yoklanır.
 *  - Host-anchored kurallar alan anahtarına, diğer kurallar en seçici
 *    belirtece, belirteçsiz ama alan kısıtlı kurallar sayfa alanına göre
 *    dizinlenir; hiçbir dizine girmeyenler genel listede kalır.
 */
class NetworkFilterEngine private constructor(
    /** Saf host kuralları — liste kimliği ile alan kümesi çiftleri. */
    private val pureHosts: List<Pair<String, CompactDomainSet>>,
    /** Host-anchored kurallar, alan anahtarına göre dizinlenmiş. */
    private val hostIndex: HashMap<String, Array<NetworkFilter>>,
    /** Belirteçli kurallar, en nadir belirtece göre dizinlenmiş. */
    private val tokenIndex: HashMap<String, Array<NetworkFilter>>,
    /**
     * Pattern'i belirteçsiz ama alan kısıtı olan kurallar, kısıttaki
     * alanlara göre dizinlenmiş.
     */
    private val pageDomainIndex: HashMap<String, Array<NetworkFilter>>,
    /** Hiçbir dizine girmeyen kurallar; doğrusal taranır. */
    private val generic: Array<NetworkFilter>,
    val filterCount: Int,
    val stats: Map<String, Int>,
) {
    /**
     * İstek başına bir kez hesaplanan URL/host bilgisi; tüm eşleştirme
     * yolları aynı Ctx'i kullanır.
     */
    private class Ctx(
        val url: String,
        val lurl: String,
        val host: String,
        val hostStart: Int,
        val hostEnd: Int,
        val pageHost: String?,
        val type: Int,
        val method: String,
        val hostRulesOnly: Boolean,
    ) {
        /**
         * Compares the registrable domains of the request and page hosts. It is read only after
         * applies has checked pageHost for null. NONE skips locking because each Ctx is created
         * and used inside a single call.
         */
        val thirdParty: Boolean by lazy(LazyThreadSafetyMode.NONE) {
            AdBlockDomains.registrableDomain(host) != AdBlockDomains.registrableDomain(pageHost)
        }

        /** Küçük harfli URL'nin eşsiz belirteçleri. */
        fun tokens(): Set<String> {
            val out = LinkedHashSet<String>()
            var i = 0
            while (i < lurl.length) {
                if (isTokenChar(lurl[i])) {
                    var j = i + 1
                    while (j < lurl.length && isTokenChar(lurl[j])) j++
                    if (j - i >= MIN_TOKEN) out.add(lurl.substring(i, j))
                    i = j
                } else {
                    i++
                }
            }
            return out
        }

        companion object {
            fun of(req: FilterRequest): Ctx? {
                val url = req.url
                val schemeEnd = url.indexOf("://")
                if (schemeEnd <= 0) return null
                val scheme = url.substring(0, schemeEnd).lowercase()
                if (scheme != "http" && scheme != "https" && scheme != "ws" && scheme != "wss") return null
                val hostStart = schemeEnd + 3
                var hostEnd = hostStart
                while (hostEnd < url.length && url[hostEnd] != '/' && url[hostEnd] != '?' && url[hostEnd] != '#') hostEnd++
                val authEnd = hostEnd
                // Only an '@' at or after hostStart counts, so an '@' elsewhere in the URL cannot
                // move the host start.
                val at = url.lastIndexOf('@', authEnd - 1)
                val hs = if (at >= hostStart) at + 1 else hostStart
                val colon = url.indexOf(':', hs)
                if (colon in hs until hostEnd) hostEnd = colon
                // IPv6 host'larda ("[2001:db8::1]") ':' port ayracı sayılmaz
                if (url.startsWith("[", hs)) hostEnd = authEnd
                if (hostEnd <= hs) return null
                val lurl = url.lowercase()
                // The host is lowercased and has any trailing dot trimmed, while hostStart and
                // hostEnd still index the original URL for host-anchored pattern matching. The
                // method is uppercased before it is compared with a rule's method list.
                return Ctx(
                    url, lurl, lurl.substring(hs, hostEnd).trimEnd('.'),
                    hs, hostEnd,
                    req.pageUrl?.let { fastHost(it) },
                    req.type, req.method.uppercase(), req.hostRulesOnly,
                )
            }
        }
    }

    /**
     * Collects at most one rule per tier in visit order. The first applicable important rule ends
     * the search at once. At the end, the tiers and any pure host hit are combined into a single
     * decision.
     */
    fun match(req: FilterRequest): FilterDecision {
        val c = Ctx.of(req) ?: return FilterDecision.NONE

        // Her derece için ilk uyan kural tutulur; önemli (important) bir kural
        // bulununca arama durur. Önemli kural istisnayı, istisna düz kuralı
        // ve saf host eşleşmesini ezer.
        var important: NetworkFilter? = null
        // Each tier holds the first applicable rule found for it. Later rules of the same tier are
        // skipped without running applies.
        var plain: NetworkFilter? = null
        var exception: NetworkFilter? = null
        fun visit(f: NetworkFilter) {
            // A rule flagged both exception and important is treated as an exception here, because
            // the exception flag is tested first.
            val taken = if (f.exception) exception != null else if (f.important) important != null else plain != null
            if (taken || !applies(f, c)) return
            if (f.exception) exception = f
            else if (f.important) important = f
            else plain = f
        }
        // pureHost stores the suffix that matched and pureHostList the id of the list that matched
        // first. Lists are tried in the order build produced.
        val host = c.host
        var pureHost: String? = null
        var pureHostList: String? = null

        // Host-anchored kurallar ve saf host kümeleri: host'un her '.' sınırında yoklanır.
        var i = 0
        while (true) {
            // Pure host sets are skipped for requests whose type carries no DEFAULT bit. The probe
            // stops after the first hit. Because i only moves right, that hit is the longest
            // matching suffix.
            if (pureHost == null && typeAllowsDefault(c.type)) {
                for ((id, set) in pureHosts) {
                    if (set.containsSuffix(host, i)) {
                        pureHost = host.substring(i)
                        pureHostList = id
                        break
                    }
                }
            }
            // For host "a.ads.example.com", i takes the values 0, 2, 6 and 14, so the keys looked
            // up are "a.ads.example.com", "ads.example.com", "example.com" and "com".
            hostIndex[host.substring(i)]?.let { for (f in it) visit(f) }
            // An important rule outranks everything else, so no shorter suffix or later bucket can
            // change the outcome.
            if (important != null) break
            val dot = host.indexOf('.', i)
            if (dot < 0) break
            i = dot + 1
        }

        // Belirteçli kurallar
        if (important == null) for (t in c.tokens()) {
            tokenIndex[t]?.let { for (f in it) visit(f) }
            if (important != null) break
        }

        // Belirteçsiz, sayfa alanına göre dizinlenmiş kurallar
        if (important == null && pageDomainIndex.isNotEmpty()) {
            // A rule with several included domains can sit in more than one bucket. Seeing it
            // twice does not change the result, because each tier keeps only its first hit.
            for (key in pageKeys(c.pageHost)) {
                pageDomainIndex[key]?.let { for (f in it) visit(f) }
                if (important != null) break
            }
        }

        // Genel kurallar
        if (important == null) for (f in generic) { visit(f); if (important != null) break }

        // Precedence: important block, then exception allow, then plain block, then pure host
        // block. An exception with nothing to override gives NONE, not ALLOW.
        val block = important
        if (block != null) {
            return FilterDecision(FilterDecision.Action.BLOCK, block.raw, block.listId, block.redirectMime, block.redirectName)
        }
        val candidate = plain
        if (candidate == null && pureHost == null) return FilterDecision.NONE
        val allow = exception
        if (allow != null) return FilterDecision(FilterDecision.Action.ALLOW, allow.raw, allow.listId, null)
        if (candidate != null) {
            return FilterDecision(FilterDecision.Action.BLOCK, candidate.raw, candidate.listId, candidate.redirectMime, candidate.redirectName)
        }
        // A pure host hit has no rule object, so the reported raw text is rebuilt from the matched
        // suffix, for example "||ads.example.com^".
        return FilterDecision(FilterDecision.Action.BLOCK, "||$pureHost^", pureHostList, null)
    }

    /**
     * Returns the first applicable exception that has a non-empty include-domain list and whose
     * raw text does not start with '('. It returns null if any applicable important rule is seen.
     * Plain rules and pure host sets play no part. Every bucket is walked to the end because there
     * is no early break.
     */
    fun siteScopedException(req: FilterRequest): NetworkFilter? {
        val c = Ctx.of(req) ?: return null
        var exception: NetworkFilter? = null
        var blockedAll = false
        fun visit(f: NetworkFilter) {
            when {
                blockedAll -> return
                // applies comes last in this condition, so the pattern is only tested on rules
                // that already qualify.
                f.exception -> if (exception == null &&
                    !f.raw.startsWith("(") &&
                    f.domains?.includes?.isNotEmpty() == true &&
                    applies(f, c)
                ) exception = f
                f.important -> if (applies(f, c)) blockedAll = true
            }
        }
        var i = 0
        while (true) {
            hostIndex[c.host.substring(i)]?.forEach(::visit)
            val dot = c.host.indexOf('.', i); if (dot < 0) break; i = dot + 1
        }
        c.tokens().forEach { tokenIndex[it]?.forEach(::visit) }
        pageKeys(c.pageHost).forEach { pageDomainIndex[it]?.forEach(::visit) }
        generic.forEach(::visit)
        return if (blockedAll) null else exception
    }

    /**
     * Sayfa URL'sine uyan belge istisnalarının bayrakları; bayrak taşımayan
     * istisna için [PAGE_DOCUMENT_EXCEPTION].
     */
    fun pageExceptionFlags(pageUrl: String): Int {
        // The page URL is used both as the request URL and as the page URL, with DOCUMENT type. As
        // a result, host and pageHost are equal and party options are judged against the page
        // itself. An unparsable URL gives 0.
        val c = Ctx.of(FilterRequest(pageUrl, pageUrl, FilterTypes.DOCUMENT)) ?: return 0
        var out = 0
        fun visit(f: NetworkFilter) {
            if (f.exception && f.types and FilterTypes.DOCUMENT != 0 && applies(f, c)) {
                // Flags are ORed over all applicable document exceptions. For example, one rule
                // with flags 3 and one with no flags give 3 or 8 = 11.
                out = out or if (f.cosmeticException != 0) f.cosmeticException else PAGE_DOCUMENT_EXCEPTION
            }
        }
        var i = 0
        while (true) {
            hostIndex[c.host.substring(i)]?.forEach(::visit)
            val dot = c.host.indexOf('.', i); if (dot < 0) break; i = dot + 1
        }
        c.tokens().forEach { tokenIndex[it]?.forEach(::visit) }
        pageKeys(c.pageHost).forEach { pageDomainIndex[it]?.forEach(::visit) }
        generic.forEach(::visit)
        return out
    }

    /**
     * Sayfa host'undan pageDomainIndex anahtarları: host'un her '.'
     * sınırındaki son ekler + kayıt edilebilir alanın son eki atılmış
     * kısmından `ad.*` biçimli anahtarlar.
     */
    private fun pageKeys(pageHost: String?): List<String> {
        // A null page host gives no keys. For "m.news.example.co.uk", suppose registrableDomain
        // returns "example.co.uk". The suffix keys are then "m.news.example.co.uk",
        // "news.example.co.uk", "example.co.uk", "co.uk" and "uk". The stem is "m.news.example",
        // which adds "m.news.example.*", "news.example.*" and "example.*".
        pageHost ?: return emptyList()
        val keys = ArrayList<String>(8)
        var i = 0
        while (true) {
            keys.add(pageHost.substring(i))
            val dot = pageHost.indexOf('.', i); if (dot < 0) break; i = dot + 1
        }
        val registrable = AdBlockDomains.registrableDomain(pageHost)
        val dot = registrable?.indexOf('.') ?: -1
        // A registrable domain with no dot after its first character gives no wildcard keys.
        if (registrable != null && dot > 0) {
            val stem = pageHost.removeSuffix(registrable.substring(dot))
            var j = 0
            while (true) {
                keys.add(stem.substring(j) + ".*")
                val d = stem.indexOf('.', j); if (d < 0) break; j = d + 1
            }
        }
        return keys
    }

    /**
     * The checks run in a fixed order and reject as early as possible. The pattern is tested only
     * after every option has passed.
     */
    private fun applies(f: NetworkFilter, c: Ctx): Boolean {
        // In host-rules-only mode, a blocking rule counts only if it is host-anchored with an
        // active anchor. Exceptions still apply.
        if (c.hostRulesOnly && !f.exception && (!f.hostAnchored || !f.anchorActive)) return false
        if (c.type == 0) {
            // tür bilinmiyor: en az bir türü olan kurallar
            if (f.types and FilterTypes.DEFAULT == 0) return false
            // açık türlü engelleme kuralları yalnız tüm türleri kapsıyorsa uygulanır
            if (!f.exception && f.explicitTypes && f.types and FilterTypes.DEFAULT != FilterTypes.DEFAULT) return false
        } else {
            // With a known type, the rule's type mask must share at least one bit with the request
            // type.
            if (f.types and c.type == 0) return false
        }
        f.method?.let { if (c.method !in it) return false }
        when (f.party) {
            Party.ANY -> {}
            // Party options need a page host. Without a page URL, any party-restricted rule is
            // rejected. The strict variants compare exact hosts, while the others compare
            // registrable domains.
            Party.THIRD -> if (c.pageHost == null || !c.thirdParty) return false
            Party.FIRST -> if (c.pageHost == null || c.thirdParty) return false
            Party.STRICT_FIRST -> if (c.pageHost == null || c.host != c.pageHost) return false
            Party.STRICT_THIRD -> if (c.pageHost == null || c.host == c.pageHost) return false
        }
        if (f.domains?.matches(c.pageHost) == false) return false
        if (f.toDomains?.matches(c.host) == false) return false
        // denyallow: istek host'u listedeki alanlardan biri veya onun bir
        // alt alanı ise kural uygulanmaz
        f.denyAllow?.let { deny ->
            for (d in deny) if (c.host == d || c.host.endsWith(".$d")) return false
        }
        return patternMatches(f, c)
    }

    /**
     * True for an unknown type (0) or for any type that shares a bit with DEFAULT. This decides
     * whether pure host sets are consulted at all.
     */
    private fun typeAllowsDefault(type: Int): Boolean = type == 0 || type and FilterTypes.DEFAULT != 0

    companion object {
        /**
         * With a minimum of 1, even single-character runs become URL tokens. build still ranks
         * single-character anchors last.
         */
        const val MIN_TOKEN = 1

        /** Bayraksız belge istisnası için [pageExceptionFlags] değeri. */
        const val PAGE_DOCUMENT_EXCEPTION = 8

        /** Dizin anahtarı olarak en son tercih edilen yaygın belirteçler. */
        private val COMMON = setOf(
            "http", "https", "www", "com",
            "net", "org", "cdn", "html", "js", "png", "jpg", "gif",
        )

        /** URL'den küçük harfli host'u çıkarır; bulunamazsa null. */
        internal fun fastHost(url: String): String? {
            val schemeEnd = url.indexOf("://")
            if (schemeEnd <= 0) return null
            val hostStart0 = schemeEnd + 3
            var p = hostStart0
            while (p < url.length && url[p] != '/' && url[p] != '?' && url[p] != '#') p++
            val hs = url.lastIndexOf('@', (p - 1)).let { at -> if (at >= hostStart0) at + 1 else hostStart0 }
            val colon = url.indexOf(':', hs)
            val he = if (colon in hs until p) colon else p
            if (he <= hs) return null
            return url.substring(hs, he).lowercase().trimEnd('.')
        }

        /** Pattern'in '*' ile kesilmemiş belirteçleri; regex kurallarında [regexTokens] kullanılır. */
        internal fun candidateTokens(f: NetworkFilter): List<String> {
            // A token qualifies only if neither side touches a '*' or an unanchored pattern edge.
            // Only then must it be a whole run in the URL, as the Ctx.tokens lookup needs. Pattern
            // "/ads/banner*.js" with no anchors gives only "ads". "banner" touches '*', and "js"
            // touches the unanchored right edge.
            f.regex?.let { return regexTokens(it) }
            val p = f.pattern.lowercase()
            val out = mutableListOf<String>()
            var i = 0
            while (i < p.length) {
                if (isTokenChar(p[i])) {
                    var j = i + 1
                    while (j < p.length && isTokenChar(p[j])) j++
                    val leftOk = if (i == 0) f.anchorActive else p[i - 1] != '*'
                    val rightOk = if (j == p.length) f.rightActive else p[j] != '*'
                    if (leftOk && rightOk && j - i >= 1) out.add(p.substring(i, j))
                    i = j
                } else {
                    i++
                }
            }
            return out
        }

        /**
         * Regex kaynağından iki yanı da sınır olan düz belirteçleri çıkarır;
         * '|' içeren ifadeler için boş liste döner.
         */
        internal fun regexTokens(source: String): List<String> {
            // Alternation means no literal is certain to appear, so no token is taken. Each source
            // element becomes one entry: a literal Char outside groups, a boundary for a leading
            // '^' or trailing '$', or null for anything uncertain.
            if ('|' in source) return emptyList()
            val bits = ArrayList<Any?>()
            val boundary = Any()
            var pos = 0
            var depth = 0
            while (pos < source.length) {
                val ch = source[pos]
                if (ch == '\\' && pos + 1 < source.length) {
                    val escaped = source[pos + 1]
                    // An escaped punctuation character such as "\." stays a literal. An escaped
                    // letter or digit, such as \d, is a character class and becomes null.
                    bits.add(if (depth <= 0 && !escaped.isLetterOrDigit()) escaped else null)
                    pos += 2
                    continue
                }
                when {
                    // A whole bracket class collapses to a single unknown entry. Escaped
                    // characters inside it are skipped so that "\]" does not end the class.
                    ch == '[' -> {
                        pos++
                        while (pos < source.length && source[pos] != ']') {
                            if (source[pos] == '\\') pos++
                            pos++
                        }
                        bits.add(null)
                    }
                    ch == '(' -> { depth++; bits.add(null) }
                    ch == ')' -> { depth = maxOf(0, depth - 1); bits.add(null) }
                    ch == '.' -> bits.add(null)
                    ch == '^' && pos == 0 -> bits.add(boundary)
                    ch == '$' && pos == source.length - 1 -> bits.add(boundary)
                    // A quantifier makes the preceding character optional or repeated, so that
                    // entry is turned into an unknown.
                    ch == '?' || ch == '*' || ch == '+' -> {
                        if (bits.isNotEmpty()) bits[bits.size - 1] = null
                    }
                    // A counted repeat such as {2,3} also unknowns the previous entry. Scanning
                    // resumes after the closing brace, or stops if there is none.
                    ch == '{' -> {
                        if (bits.isNotEmpty()) bits[bits.size - 1] = null
                        val close = source.indexOf('}', startIndex = pos)
                        pos = if (close < 0) source.length else close
                    }
                    else -> bits.add(if (depth > 0) null else ch)
                }
                pos++
            }
            val tokens = mutableListOf<String>()
            var i = 0
            while (i < bits.size) {
                // Trace "^https?://ads\.example\.com/". "http" is rejected because the '?' turned
                // the following 's' into an unknown. "ads", "example" and "com" are kept, since
                // each is bordered by '/', '.' or '/'.
                if (!(bits[i] is Char && isTokenChar(bits[i] as Char))) { i++; continue }
                val sb = StringBuilder()
                var j = i
                while (j < bits.size && bits[j] is Char && isTokenChar(bits[j] as Char)) {
                    sb.append((bits[j] as Char).lowercaseChar()); j++
                }
                val prev = if (i > 0) bits[i - 1] else null
                val next = if (j < bits.size) bits[j] else null
                val leftOk = prev === boundary || (prev is Char && !isTokenChar(prev))
                val rightOk = next === boundary || (next is Char && !isTokenChar(next))
                if (leftOk && rightOk) tokens.add(sb.toString())
                i = j
            }
            return tokens
        }

        /** `||alan^` / `||alan/` biçimli host-anchored kuralların host dizini anahtarı. */
        internal fun hostKey(f: NetworkFilter): String? {
            // Only active host-anchored, non-regex rules get a key. The key is the pattern text
            // before the first '^', '/', '*', ':' or '?'. "ads.example.com^" is keyed
            // "ads.example.com". Any stop other than '^' or '/', or a bare domain without a right
            // anchor, gives null. In those cases the domain text might be only part of a longer
            // host label, and an exact suffix lookup would miss it.
            if (!f.hostAnchored || !f.anchorActive || f.regex != null) return null
            val p = f.pattern
            var i = 0
            while (i < p.length && p[i] != '^' && p[i] != '/' && p[i] != '*' && p[i] != ':' && p[i] != '?') i++
            if (i == p.length) return if (f.rightActive) AdBlockDomains.validDomainOrNull(p) else null
            if (p[i] != '^' && p[i] != '/') return null
            return AdBlockDomains.validDomainOrNull(p.substring(0, i))
        }

        /**
         * Badfilter entries from every list are pooled and remove rules with the same raw text
         * from all lists. Per-list counts are summed into the stats map.
         */
        fun build(lists: List<ParsedFilterList>): NetworkFilterEngine {
            val badFilters = HashSet<String>()
            lists.forEach { badFilters.addAll(it.badFilters) }
            val pureSets = LinkedHashMap<String, HashSet<String>>()
            val seenPureHosts = HashSet<String>()
            val kept = ArrayList<NetworkFilter>()
            val totalCounts = HashMap<String, Int>()
            for (list in lists) {
                list.counts.forEach { (k, v) -> totalCounts[k] = (totalCounts[k] ?: 0) + v }
                for (f in list.network) {
                    if (f.raw in badFilters) {
                        totalCounts["badfilter-ile-kaldirildi"] = (totalCounts["badfilter-ile-kaldirildi"] ?: 0) + 1
                        continue
                    }
                    val host = f.pureHost
                    if (host != null) {
                        // Hosts in NEVER_BLOCK_BARE are dropped. Otherwise a host goes only to the
                        // first list that names it, so later duplicates are neither stored nor
                        // counted.
                        if (host !in AdBlockDomains.NEVER_BLOCK_BARE && seenPureHosts.add(host)) {
                            pureSets.getOrPut(f.listId) { HashSet() }.add(host)
                        }
                    } else {
                        kept.add(f)
                    }
                }
            }
            val hostIndex = HashMap<String, ArrayList<NetworkFilter>>()
            val candidateTokens = HashMap<NetworkFilter, List<String>>(kept.size * 2)
            val frequency = HashMap<String, Int>()
            val pageDomainIndex = HashMap<String, ArrayList<NetworkFilter>>()
            val generic = ArrayList<NetworkFilter>()
            val tokenBacked = ArrayList<NetworkFilter>()
            for (f in kept) {
                val host = hostKey(f)
                if (host != null) {
                    hostIndex.getOrPut(host) { ArrayList() }.add(f)
                    continue
                }
                val tokens = candidateTokens(f)
                if (tokens.isEmpty()) {
                    // Pattern belirteçsiz — varsa açık alan kısıtıyla
                    // alan dizinine, yoksa genel listeye düşer.
                    val domains = f.domains?.includes
                    if (domains.isNullOrEmpty()) generic.add(f)
                    else for (domain in domains) pageDomainIndex.getOrPut(domain) { ArrayList() }.add(f)
                    continue
                }
                candidateTokens[f] = tokens
                tokenBacked.add(f)
                // Frequency counts how many rules offer a token, counting each rule once.
                for (t in tokens.toSet()) frequency[t] = (frequency[t] ?: 0) + 1
            }
            val tokenIndex = HashMap<String, ArrayList<NetworkFilter>>()
            for (f in tokenBacked) {
                // The anchor is chosen by three criteria: first a token that is neither common nor
                // a single character, then the fewest rules sharing it, then the longest. For
                // tokens ads (500 rules) and banner (20 rules), banner wins. The non-null
                // assertion holds because only rules with at least one token reach tokenBacked.
                val anchor = candidateTokens.getValue(f).minWithOrNull(
                    compareBy({ if (it in COMMON || it.length == 1) 1 else 0 }, { frequency[it] ?: 0 }, { -it.length }),
                )!!
                tokenIndex.getOrPut(anchor) { ArrayList() }.add(f)
            }
            totalCounts["dizin-saf-alan"] = seenPureHosts.size
            totalCounts["dizin-alan-anahtarli"] = hostIndex.values.sumOf { it.size }
            totalCounts["dizin-belirtecli"] = tokenBacked.size
            // Distinct rules are counted, since one rule may sit under several page domains.
            totalCounts["dizin-sayfa-alanli"] = pageDomainIndex.values.flatten().toSet().size
            totalCounts["dizin-genel"] = generic.size
            // filterCount is the number of distinct pure hosts plus every rule kept outside the
            // pure sets.
            return NetworkFilterEngine(
                pureSets.map { (listId, hosts) -> listId to CompactDomainSet.of(hosts) },
                HashMap(hostIndex.mapValues { it.value.toTypedArray() }),
                HashMap(tokenIndex.mapValues { it.value.toTypedArray() }),
                HashMap(pageDomainIndex.mapValues { it.value.toTypedArray() }),
                generic.toTypedArray(),
                seenPureHosts.size + kept.size,
                totalCounts,
            )
        }

        /** Belirteç karakteri: ASCII harf, rakam veya '%'. */
        internal fun isTokenChar(c: Char): Boolean = c in 'a'..'z' || c in '0'..'9' || c == '%' || c in 'A'..'Z'

        /**
         * Defines what '^' accepts: any character other than a letter, a digit, '_', '-', '.' or
         * '%'.
         */
        internal fun isSeparator(c: Char): Boolean = !(c.isLetterOrDigit() || c == '_' || c == '-' || c == '.' || c == '%')

        /** Pattern eşleşmesi; matchCase yoksa küçük harfli URL kullanılır. */
        private fun patternMatches(f: NetworkFilter, c: Ctx): Boolean = patternMatchesUrl(f, c.url, c.lurl, c.hostStart, c.hostEnd)

        /**
         * A regex rule whose expression cannot be compiled never matches. A rule with no parts
         * matches every URL.
         */
        internal fun patternMatchesUrl(f: NetworkFilter, url: String, lurl: String, hostStart: Int, hostEnd: Int): Boolean {
            // Düzenli ifade kuralları özgün URL üzerinde çalışır, glob yolunu kullanmaz.
            if (f.regex != null) return f.regexOrNull()?.containsMatchIn(url) ?: false
            val u = if (f.matchCase) url else lurl
            val parts = f.parts
            if (parts.isEmpty()) return true
            if (f.anchorActive && f.hostAnchored) {
                if (glob(parts, u, hostStart, f.rightActive)) return true
                var i = hostStart
                while (i < hostEnd) { if (u[i] == '.' && glob(parts, u, i + 1, f.rightActive)) return true; i++ }
                return false
            }
            if (f.anchorActive && f.leftAnchored) return glob(parts, u, 0, f.rightActive)
            return glob(parts, u, -1, f.rightActive)
        }

        /** Parça pos konumunda eşleşirse eşleşen uzunluk, yoksa -1; '^' dize sonuna da uyar. */
        private fun partAt(part: String, u: String, pos: Int): Int {
            var j = 0
            var k = pos
            while (j < part.length) {
                val pc = part[j]
                if (pc == '^') {
                    when {
                        k == u.length -> j++
                        isSeparator(u[k]) -> { j++; k++ }
                        else -> return -1
                    }
                } else {
                    if (k >= u.length || u[k] != pc) return -1
                    j++; k++
                }
            }
            return k - pos
        }

        /** Parçaları sırayla eşler; start < 0 ise ilk parça herhangi bir konumda aranır. */
        private fun glob(parts: Array<String>, u: String, start: Int, right: Boolean): Boolean {
            // Parts are matched in order, each at or after the end of the previous one, so any
            // text may lie between them. A non-negative start pins the first part to that
            // position. With right set, the last part must end exactly at the end of the string.
            // Example: parts ads and banner in "x/ads/top/banner.js" match at 2 and 10.
            val last = parts.size - 1
            val end: Int
            if (start >= 0) {
                val len = partAt(parts[0], u, start); if (len < 0) return false
                end = start + len
                if (last == 0) return !right || end == u.length
            } else {
                if (last == 0 && right) return endsWithPart(parts[0], u, 0)
                val (pos, len) = find(parts[0], u, 0) ?: return false
                end = pos + len
                if (last == 0) return true
            }
            var from = end
            for (i in 1..last) {
                if (i == last && right) return endsWithPart(parts[i], u, from)
                val (p, a) = find(parts[i], u, from) ?: return false
                from = p + a
            }
            return true
        }

        /** Parçanın from0'dan itibaren ilk eşleştiği konum ve eşleşme uzunluğu. */
        private fun find(part: String, u: String, from0: Int): Pair<Int, Int>? {
            // When the part starts with a literal, indexOf jumps to candidate positions. A leading
            // '^' is tried at every position, including the string end, where it matches with zero
            // length.
            val first = part[0]
            var pos = from0
            while (pos <= u.length) {
                if (first != '^') { pos = u.indexOf(first, pos); if (pos < 0) return null }
                val len = partAt(part, u, pos); if (len >= 0) return pos to len
                pos++
            }
            return null
        }

        /**
         * A part consumes at most its own length, so earlier starting positions cannot end at the
         * string end. Later positions are still tried because a final '^' can consume nothing.
         * Part "js^" on "…/a.js" matches at length minus 3.
         */
        private fun endsWithPart(part: String, u: String, minPos: Int): Boolean {
            var pos = maxOf(minPos, u.length - part.length) // olanaksız başlangıç konumlarını kes
            while (pos <= u.length) {
                val len = partAt(part, u, pos)
                if (len >= 0 && pos + len == u.length) return true
                pos++
            }
            return false
        }
    }
}
