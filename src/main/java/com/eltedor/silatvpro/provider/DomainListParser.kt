package com.eltedor.silatvpro.provider

import java.util.HashSet

/**
 * Düz alan adı listelerini (satır başına bir alan adı; "||alan^" ve "*.alan"
 * biçimleri de) engel kümesine döker.
 */
object DomainListParser {
    fun parse(text: String, maxEntries: Int = 300_000): HostsListParser.Result {
        val domains = HashSet<String>()
        var invalid = 0
        var truncated = false
        for (raw in text.lineSequence()) {
            // "#" starts a comment anywhere on a line. Lines starting with "!" are skipped whole.
            var line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            if (line.startsWith("!")) continue
            // "||alan^" ve "*.alan" biçimlerini sade alan adına indirger
            if (line.startsWith("||") && line.endsWith("^")) line = line.substring(2, line.length - 1)
            if (line.startsWith("*.")) line = line.substring(2)
            line = line.lowercase()
            val domain = AdBlockDomains.validDomainOrNull(line)
            if (domain == null || AdBlockDomains.isPublicSuffix(domain)) {
                invalid++
                continue
            }
            // NEVER_BLOCK_BARE entries are skipped quietly and not counted as invalid.
            if (domain in AdBlockDomains.NEVER_BLOCK_BARE) continue
            if (domains.size >= maxEntries) {
                // Tavana varınca okuma durur ve sonuç kesik olarak işaretlenir.
                truncated = true
                break
            }
            domains.add(domain)
        }
        return HostsListParser.Result(domains, invalid, truncated)
    }
}
