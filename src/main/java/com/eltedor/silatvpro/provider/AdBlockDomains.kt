package com.eltedor.silatvpro.provider

import java.net.URI
import java.util.Locale

object AdBlockDomains {

    /**
     * Two-label suffixes under which a registrable domain needs a third label; registrableDomain
     * and isPublicSuffix both consult this set.
     */
    private val MULTI_PART_SUFFIXES: Set<String> = setOf(
        "com.tr", "net.tr", "org.tr", "gen.tr", "web.tr", "gov.tr",
        "edu.tr", "biz.tr", "info.tr", "av.tr", "bel.tr", "k12.tr",
        "co.uk", "org.uk", "ac.uk", "gov.uk", "me.uk", "ltd.uk",
        "com.au", "net.au", "org.au", "co.nz", "co.jp", "ne.jp",
        "or.jp", "co.kr", "com.br", "com.cn", "com.hk", "com.tw",
        "co.in", "co.id", "co.il", "co.za", "com.mx", "com.ar",
        "com.sa", "com.eg", "com.ua", "com.pl", "com.sg", "com.my",
        "com.pk", "com.vn"
    )

    val NEVER_BLOCK_BARE: Set<String> = setOf(
        "youtube.com", "", "googlevideo.com", "",
        "youtube-nocookie.com", "dailymotion.com", "", "",
        "", "userapi.com", "", "mail.ru", "vimeo.com", "", "rumble.com",
        "archive.org", "googleapis.com", "storage.googleapis.com", "gstatic.com",
        "google.com", "cloudflare.com", "cloudflarestream.com", "jsdelivr.net",
        "", "", "github.com", "githubusercontent.com",
        "github.io", "", "akamaized.net", "cloudfront.net",
        "fastly.net", "", "themoviedb.org", "",
        "", "wikimedia.org"
    )

    val BUNDLED: Set<String> = setOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "adservice.google.com", "",
        "google-analytics.com", "", "",
        "amazon-adsystem.com", "criteo.com", "criteo.net", "taboola.com",
        "outbrain.com", "revcontent.com", "", "pubmatic.com",
        "rubiconproject.com", "openx.net", "adform.net", "smartadserver.com",
        "casalemedia.com", "moatads.com", "scorecardresearch.com",
        "quantserve.com", "quantcount.com",
        "popads.net", "popcash.net", "propellerads.com", "exoclick.com",
        "", "juicyads.com", "trafficjunky.net", "trafficfactory.biz",
        "adsterra.com", "onclickads.net", "hilltopads.net", "clickadu.com",
        "adcash.com", "yllix.com", "", "bidvertiser.com",
        "adskeeper.com", "", "",
        "advertising.com", "adition.com", "", "sharethrough.com",
        "teads.tv", "inmobi.com", "adtech.com", "contextweb.com", "lijit.com",
        "media.net", "revenuehits.com", "plugrush.com", "richpush.com",
        "pushhouse.io", "monetag.com", "aclib.net", "onclicka.com",
        "pushground.com", "admaven.com"
    )

    /**
     * Any single-label name, or a listed two-label suffix, counts as a public suffix: "uk" and
     * "co.uk" give true, "bbc.co.uk" gives false. Only the listed multi-part suffixes are known
     * here.
     */
    fun isPublicSuffix(domain: String): Boolean =
        '.' !in domain || domain in MULTI_PART_SUFFIXES

    fun normalizeHost(host: String?): String? {
        if (host == null) return null
        val h = host.trim().lowercase(Locale.ROOT).trimEnd('.')
        return validDomainOrNull(if (h.startsWith("www.")) h.removePrefix("www.") else h)
    }

    // Accepts only lowercase LDH hostnames with at least two labels; all-numeric names are rejected.
    fun validDomainOrNull(d: String): String? {
        if (d.isEmpty() || d.length > 253) return null
        var labels = 0
        var allDigits = true
        var start = 0
        // The loop runs one index past the end, so the last label is closed by i == d.length just
        // as a dot closes earlier ones. An empty label from "a..b" or a leading dot gives len 0
        // and rejects before d[start] is read.
        for (i in 0..d.length) {
            if (i == d.length || d[i] == '.') {
                val len = i - start
                if (len < 1 || len > 63 || d[start] == '-' || d[i - 1] == '-') return null
                for (j in start until i) {
                    val c = d[j]
                    val digit = c in '0'..'9'
                    if (!digit && c !in 'a'..'z' && c != '-') return null
                    if (!digit) allDigits = false
                }
                labels++
                start = i + 1
            }
        }
        if (labels < 2) return null
        if (allDigits) return null
        return d
    }

    /**
     * The host is reduced to its last two labels, or three when those two form a listed suffix.
     * For example, "a.b.bbc.co.uk" has the tail "co.uk", so it yields "bbc.co.uk", while
     * "cdn.example.com" yields "example.com". Hosts with two labels come back unchanged.
     */
    fun registrableDomain(host: String?): String? {
        val h = normalizeHost(host) ?: return null
        val labels = h.split('.')
        if (labels.size <= 2) return h
        val tail2 = labels.takeLast(2).joinToString(".")
        return if (tail2 in MULTI_PART_SUFFIXES) labels.takeLast(3).joinToString(".")
        else tail2
    }

    fun isThirdParty(requestHost: String?, pageHost: String?): Boolean {
        val r = registrableDomain(requestHost) ?: return false
        val p = registrableDomain(pageHost) ?: return true
        return r != p
    }

    /**
     * URI.host is null for relative URLs or for those without an authority, and syntax errors are
     * caught and also give null.
     */
    fun hostOfUrl(url: String?): String? {
        val s = url?.trim() ?: return null
        return try { URI(s).host } catch (_: Exception) { null }
    }
}
