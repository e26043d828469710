package com.eltedor.silatvpro.provider

/**
 * `/etc/hosts` biçiminde bir engel-listesini, ağ/işlem GEREKMEDEN bir
 * etki alanı kümesine çeviren SAF parser.
 *
 * Yalnız `0.0.0.0 host`/boş-IP satırları kümeye alınır; `127.0.0.1 <domain>`
 * gibi diğer rotalar reddedilen satır sayılır.
 */
object HostsListParser {

    /** Sistem/ayrılmış hedefler — bunlar engel DEĞİL; yok sayılır. */
    private val RESERVED = setOf(
        "localhost", "local", "broadcasthost",
        "localhost.localdomain", "ip6-localhost", "ip6-loopback", "ip6-localnet",
        "ip6-mcastprefix", "ip6-allnodes", "ip6-allrouters", "ip6-allhosts",
        "0.0.0.0"
    )

    class Result(
        val domains: Set<String>,
        val rejectedLines: Int,
        val tooMany: Boolean
    )

    // "::" IP'si de engel rotası sayılır.
    fun parse(text: String, maxEntries: Int = 300_000): Result {
        val out = HashSet<String>()
        var rejected = 0
        var tooMany = false
        loop@ for (raw in text.lineSequence()) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            val parts = line.split(' ', '\t').filter { it.isNotEmpty() }
            if (parts.size < 2) { rejected++; continue } // yalnız IP'si olan satır
            val host = parts[1].lowercase()
            if (host in RESERVED) continue               // ayrılmış/yerel — engel değil
            val isBlockRoute = parts[0] == "0.0.0.0" || parts[0] == "::"
            if (!isBlockRoute) { rejected++; continue }  // 127.0.0.1 vb. → reddedilir
            val domain = AdBlockDomains.validDomainOrNull(host)
            if (domain == null || AdBlockDomains.isPublicSuffix(domain)) { rejected++; continue }
            if (domain in AdBlockDomains.NEVER_BLOCK_BARE) continue
            if (out.size >= maxEntries) { tooMany = true; break@loop }
            out.add(domain)
        }
        return Result(out, rejected, tooMany)
    }
}
