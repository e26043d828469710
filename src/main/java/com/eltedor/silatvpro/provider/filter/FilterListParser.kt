package com.eltedor.silatvpro.provider.filter

import com.eltedor.silatvpro.provider.AdBlockDomains

/**
 * Adblock/uBO biçimli bir liste metnini [ParsedFilterList]'e çevirir: ağ kuralları
 * [NetworkFilter] olur, kozmetik satırlar ham metin olarak tutulur, her satır bir
 * sayaç kovasına yazılır.
 *
 * Kovalar: `yorum`, `kosulla-kapali` (`!#if` bloğu bu ortamda kapalı), `ag-engel`,
 * `ag-istisna`, `badfilter`, CSS kozmetik (`css-gizle`, `css-istisna`, `css-genel`);
 * geri kalanlar atlanan satırlardır (desteklenmeyen seçenek, betik/HTML/prosedürel
 * kozmetik, geçersiz satır...).
 */
object FilterListParser {

    /** `!#if` koşullarında bu ortam için doğru sayılan belirteçler (Android WebView). */
    private val TRUE_ENV = setOf("env_chromium", "env_mobile", "cap_user_stylesheet", "ext_ublock")

    /** Kuralı etkilemeyen, yok sayılan seçenekler. */
    private val IGNORED_OPTIONS = setOf("_", "cname", "stealth")

    private val ALL_METHODS = setOf("GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH", "CONNECT", "TRACE")

    /** Kozmetik ayraçlar; uzun olanlar önce denenir. */
    private val COSMETIC_SEPARATORS = listOf("#@$#", "#@%#", "#@?#", "#$#", "#%#", "#?#", "#@#", "##")

    fun parse(text: String, listId: String): ParsedFilterList {
        val network = ArrayList<NetworkFilter>()
        val badFilters = HashSet<String>()
        val cosmetic = ArrayList<String>()
        val kept = ArrayList<String>()
        val counts = HashMap<String, Int>()
        fun count(key: String) { counts[key] = (counts[key] ?: 0) + 1 }

        // `!#if` yığını: her düzey için o dalın açık olup olmadığı
        val conditions = ArrayList<Boolean>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line.startsWith("!#")) {
                when {
                    line.startsWith("!#if") -> conditions.add(evalCondition(line.substring(4).trim()))
                    line.startsWith("!#else") -> if (conditions.isNotEmpty()) {
                        conditions[conditions.size - 1] = !conditions[conditions.size - 1]
                    }
                    line.startsWith("!#endif") -> if (conditions.isNotEmpty()) conditions.removeAt(conditions.size - 1)
                    line.startsWith("!#include") -> { if (conditions.all { it }) count("include") ; continue }
                }
                count("yorum")
                continue
            }
            if (!conditions.all { it }) { count("kosulla-kapali"); continue }
            if (line.startsWith("!") || line.startsWith("[")) { count("yorum"); continue }

            val kind = cosmeticKind(line)
            if (kind != NETWORK) {
                count(kind)
                cosmetic.add(line)
                continue
            }
            // uBO: '#' ile başlayan ve kozmetik olmayan satırlar yorumdur
            if (line.startsWith("#")) { count("yorum"); continue }

            when (val r = parseNetwork(line, listId)) {
                is NetResult.Rule -> {
                    network.add(r.filter)
                    kept.add(line)
                    count(if (r.filter.exception) "ag-istisna" else "ag-engel")
                }
                is NetResult.Bad -> {
                    badFilters.add(r.target)
                    kept.add(line)
                    count("badfilter")
                }
                is NetResult.Skip -> count(r.bucket)
            }
        }
        return ParsedFilterList(listId, network, badFilters, cosmetic, counts, kept)
    }

    private const val NETWORK = "ag"

    /**
     * Bir satırın kozmetik türü: `css-gizle` (alanlı `##`), `css-genel` (alansız `##`),
     * `css-istisna` (`#@#`), `kozmetik-betik` (`+js(`, `#$#`, `#%#`), `kozmetik-html`
     * (`##^`, `$$`), `kozmetik-prosedurel` (`#?#`); kozmetik değilse `ag`.
     */
    fun cosmeticKind(line: String): String {
        var at = -1
        var sep = ""
        for (s in COSMETIC_SEPARATORS) {
            val i = line.indexOf(s)
            if (i >= 0 && (at < 0 || i < at)) { at = i; sep = s }
        }
        if (at < 0) {
            // AdGuard HTML filtresi (`alan$$script[...]`)
            return if ("$$" in line && !line.startsWith("/")) "kozmetik-html" else NETWORK
        }
        val selector = line.substring(at + sep.length).trim()
        return when (sep) {
            "##", "#@#" -> when {
                selector.startsWith("+js(") -> "kozmetik-betik"
                selector.startsWith("^") -> "kozmetik-html"
                sep == "#@#" -> "css-istisna"
                at == 0 -> "css-genel"
                else -> "css-gizle"
            }
            "#?#", "#@?#" -> "kozmetik-prosedurel"
            else -> "kozmetik-betik"
        }
    }

    private sealed class NetResult {
        class Rule(val filter: NetworkFilter) : NetResult()
        class Bad(val target: String) : NetResult()
        class Skip(val bucket: String) : NetResult()
    }

    private fun parseNetwork(line: String, listId: String): NetResult {
        val exception = line.startsWith("@@")
        val body = if (exception) line.substring(2) else line

        // Seçenek ayracı: son '$'; düzenli ifade kuralında ifadenin içindeki '$' sayılmaz.
        var dollar = body.lastIndexOf('$')
        if (body.startsWith("/") && dollar >= 0 && dollar < body.lastIndexOf('/')) dollar = -1
        val patternPart = if (dollar >= 0) body.substring(0, dollar) else body
        val options = if (dollar >= 0) body.substring(dollar + 1).split(',').map { it.trim() }.filter { it.isNotEmpty() } else emptyList()

        if (options.any { it == "badfilter" }) {
            val rest = options.filter { it != "badfilter" }
            val target = (if (exception) "@@" else "") + patternPart + (if (rest.isEmpty()) "" else "$" + rest.joinToString(","))
            return NetResult.Bad(target)
        }

        var important = false
        var matchCase = false
        var typesOn = 0
        var typesOff = 0
        var party = Party.ANY
        var domains: DomainConstraint? = null
        var toDomains: DomainConstraint? = null
        var denyAllow: Array<String>? = null
        var method: Set<String>? = null
        var redirectName: String? = null
        var cosmeticException = 0

        for (opt in options) {
            val negated = opt.startsWith("~")
            val name = opt.removePrefix("~").substringBefore('=').lowercase()
            val value = opt.substringAfter('=', "")
            val type = FilterTypes.BY_NAME[name]
            when {
                type != null -> if (negated) typesOff = typesOff or type else typesOn = typesOn or type
                name == "third-party" || name == "3p" -> party = if (negated) Party.FIRST else Party.THIRD
                name == "first-party" || name == "1p" -> party = if (negated) Party.THIRD else Party.FIRST
                name == "strict1p" -> party = Party.STRICT_FIRST
                name == "strict3p" -> party = Party.STRICT_THIRD
                name == "important" -> important = true
                name == "match-case" -> matchCase = true
                name == "domain" || name == "from" ->
                    domains = DomainConstraint.parse(value, '|') ?: return NetResult.Skip("gecersiz")
                name == "to" -> toDomains = DomainConstraint.parse(value, '|') ?: return NetResult.Skip("gecersiz")
                name == "denyallow" -> {
                    val list = value.split('|').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
                    if (list.isEmpty() || list.any { it.startsWith("~") }) return NetResult.Skip("gecersiz")
                    denyAllow = list.toTypedArray()
                }
                name == "method" -> {
                    val ms = value.split('|').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
                    val on = ms.filter { !it.startsWith("~") }.toSet()
                    val off = ms.filter { it.startsWith("~") }.map { it.substring(1) }.toSet()
                    method = if (on.isNotEmpty()) on - off else ALL_METHODS - off
                }
                name == "redirect" || name == "empty" || name == "mp4" -> {
                    val res = when (name) {
                        "empty" -> "empty"
                        "mp4" -> "noopmp4-1s"
                        else -> value.substringBefore(':')
                    }
                    if (exception) return NetResult.Skip("secenek-desteklenmiyor")
                    if (res in NoopResources.COMPAT_ALLOW) return NetResult.Skip("redirect-uyumluluk")
                    if (res !in NoopResources.NAMES) return NetResult.Skip("secenek-desteklenmiyor")
                    redirectName = res
                }
                name == "generichide" || name == "ghide" -> cosmeticException = cosmeticException or NetworkFilter.COSMETIC_GENERIC_HIDE
                name == "elemhide" || name == "ehide" -> cosmeticException = cosmeticException or NetworkFilter.COSMETIC_ELEM_HIDE
                name == "specifichide" || name == "shide" -> cosmeticException = cosmeticException or NetworkFilter.COSMETIC_SPECIFIC_HIDE
                name in IGNORED_OPTIONS || name.all { it == '_' } -> {}
                else -> return NetResult.Skip("secenek-desteklenmiyor")
            }
        }
        if (cosmeticException != 0) {
            // yalnız istisna kuralında anlamlı: sayfa (belge) düzeyinde kozmetik istisna
            if (!exception) return NetResult.Skip("secenek-desteklenmiyor")
            typesOn = typesOn or FilterTypes.DOCUMENT
        }

        val explicitTypes = typesOn != 0 || typesOff != 0
        val types = (if (typesOn != 0) typesOn else FilterTypes.DEFAULT) and typesOff.inv()
        if (types == 0) return NetResult.Skip("gecersiz")

        var pattern = patternPart
        var regex: String? = null
        var hostAnchored = false
        var leftAnchored = false
        var rightAnchored = false
        if (pattern.length > 2 && pattern.startsWith("/") && pattern.endsWith("/")) {
            regex = pattern.substring(1, pattern.length - 1)
            pattern = ""
        } else {
            if (pattern.startsWith("||")) { hostAnchored = true; pattern = pattern.substring(2) }
            else if (pattern.startsWith("|")) { leftAnchored = true; pattern = pattern.substring(1) }
            if (pattern.endsWith("|")) { rightAnchored = true; pattern = pattern.dropLast(1) }
            if (pattern.any { it.isWhitespace() }) return NetResult.Skip("gecersiz")
            if (!matchCase) pattern = pattern.lowercase()
        }

        val filter = NetworkFilter(
            raw = line,
            listId = listId,
            exception = exception,
            important = important,
            pattern = pattern,
            hostAnchored = hostAnchored,
            leftAnchored = leftAnchored,
            rightAnchored = rightAnchored,
            regex = regex,
            matchCase = matchCase,
            types = types,
            explicitTypes = explicitTypes,
            party = party,
            domains = domains,
            toDomains = toDomains,
            denyAllow = denyAllow,
            method = method,
            redirectMime = redirectName?.let { NoopResources.NAMES[it] },
            cosmeticException = cosmeticException,
        )
        filter.redirectName = redirectName
        // Seçeneksiz `||alan^` engel kuralı saf host kümesine gider.
        if (!exception && options.isEmpty() && hostAnchored && !rightAnchored && pattern.endsWith("^")) {
            filter.pureHost = AdBlockDomains.validDomainOrNull(pattern.dropLast(1))
        }
        return NetResult.Rule(filter)
    }

    /** `!#if` ifadesi: belirteçler, `!`, `&&`, `||` ve parantezler. */
    internal fun evalCondition(expr: String): Boolean {
        val tokens = Regex("""\s*(\|\||&&|!|\(|\)|[A-Za-z0-9_]+)""").findAll(expr).map { it.groupValues[1] }.toList()
        var pos = 0
        fun orExpr(): Boolean {
            fun unary(): Boolean {
                val t = tokens.getOrNull(pos++) ?: return false
                return when (t) {
                    "!" -> !unary()
                    "(" -> orExpr().also { if (tokens.getOrNull(pos) == ")") pos++ }
                    else -> t in TRUE_ENV
                }
            }
            fun andExpr(): Boolean {
                var v = unary()
                while (tokens.getOrNull(pos) == "&&") { pos++; v = unary() && v }
                return v
            }
            var v = andExpr()
            while (tokens.getOrNull(pos) == "||") { pos++; v = andExpr() || v }
            return v
        }
        return orExpr()
    }
}
