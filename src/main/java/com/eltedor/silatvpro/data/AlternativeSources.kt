package com.eltedor.silatvpro.data

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import java.net.URI

/** Aynı içerik için alternatif kaynak (farklı URL) bulma.
 *  Başlık normalize + yıl eşleşmesiyle çok-kaynaklı listede arar.
 *  Ayrıca profil için sinyal çıkarır. */
object AlternativeSources {

    private val RATING_SUFFIX = Regex("\\s*[\\[(]?\\s*(?:imdb\\s*)?[★⭐]?\\s*\\d{1,2}[.,]\\d\\s*[\\])]?\\s*$", RegexOption.IGNORE_CASE)
    private val YEAR_PAREN = Regex("[(\\[]\\s*(?:19|20)\\d{2}\\s*[)\\]]")
    private val TAG_WORDS = Regex("\\b(2160p|4k|uhd|1080p|fhd|full hd|720p|hd|480p|576p|sd|tr dublaj|turkce dublaj|dublaj|altyazili|altyazi|dual|multi)\\b")
    private val SPACES = Regex("\\s+")

    /** Türkçe harfleri katla, geri kalanı küçült; harf/rakam dışını boşluk yap. */
    fun fold(text: String): String = buildString(text.length) {
        for (ch in text) {
            val c: Char = when (ch) {
                'İ', 'I', 'ı', 'î', 'Î' -> 'i'
                'ş', 'Ş' -> 's'
                'ğ', 'Ğ' -> 'g'
                'ç', 'Ç' -> 'c'
                'ö', 'Ö' -> 'o'
                'ü', 'Ü', 'û', 'Û' -> 'u'
                'â', 'Â' -> 'a'
                else -> ch.lowercaseChar()
            }
            append(if (c.isLetterOrDigit()) c else ' ')
        }
    }

    /** Kalite/dil/yıl etiketlerini ve puan son eklerini atıp normalize başlık üretir. */
    fun titleKey(name: String): String {
        val noRating = RATING_SUFFIX.replace(name, "")
        val noYear = YEAR_PAREN.replace(noRating, " ")
        val folded = fold(noYear)
        val noTags = TAG_WORDS.replace(folded, " ")
        return SPACES.replace(noTags, " ").trim()
    }

    fun yearsCompatible(a: Int?, b: Int?): Boolean =
        a == null || b == null || a == b

    /** Arama için başlığın en uzun tokeni. */
    private fun probeOf(key: String): String =
        key.split(' ').maxByOrNull { it.length } ?: key

    /** Hedef filme alternatif filmleri bulur (aynı başlık + uyumlu yıl).
     *  Yalnızca filmler için; hedef de alternatifler de VOD/film olmalıdır. */
    fun movieAlternatives(target: Channel, library: List<Channel>): List<Channel> {
        if (target.isLive || target.seriesName != null) return emptyList()
        val key = titleKey(target.name)
        if (key.length < 2) return emptyList()
        val probe = probeOf(key)
        val seen = hashSetOf(target.url)
        val out = ArrayList<Channel>()
        for (c in library) {
            if (c.isLive || c.seriesName != null) continue // yalnızca VOD/film
            if (c.url in seen) continue
            val ck = fold(c.name)
            if (!ck.contains(probe)) continue
            if (!yearsCompatible(c.year, target.year)) continue
            if (titleKey(c.name) != key) continue
            seen.add(c.url)
            out.add(c)
        }
        return out
    }

    /** Alternatives of [target] shown in the movie dialog: the movie alternatives, at most [limit]. */
    fun alternativesFor(target: Channel, library: List<Channel>, limit: Int): List<Channel> =
        movieAlternatives(target, library).take(limit)

    /** Hedef diziye alternatif grupları bulur (farklı grup, aynı başlık);
     *  ad+grup çiftine göre tekilleştirir. */
    fun seriesAlternatives(target: Series, all: List<Series>): List<Series> {
        val key = titleKey(target.name)
        if (key.length < 2) return emptyList()
        return all.filter {
            it.groupTitle != target.groupTitle && titleKey(it.name) == key
        }.distinctBy { it.name to it.groupTitle }
    }

    // ── Kalite profili ───────────────────────────────────────────────

    data class Info(
        val quality: String?,
        val dubbed: Boolean,
        val subtitled: Boolean,
        val host: String?,           // Sunucu adı
        val format: String?,
    )

    /** Tek bir kanal/öğe için sinyalleri çıkarır. */
    fun infoOf(c: Channel): Info {
        val n = " " + fold(c.name) + " "
        val g = " " + fold(c.group) + " "
        fun has(w: String) = n.contains(" $w ") || g.contains(" $w ")
        fun hasAny(vararg ws: String) = ws.any { has(it) }

        val quality = when {
            hasAny("2160p", "4k", "uhd") -> "4K"
            hasAny("1080p", "fhd") || n.contains(" full hd ") || g.contains(" full hd ") -> "1080p"
            has("720p") -> "720p"
            has("hd") -> "HD"
            hasAny("480p", "576p", "sd") -> "SD"
            else -> null
        }
        val dubbed = n.contains("dublaj") || g.contains("dublaj")
        val subtitled = n.contains("altyazi") || g.contains("altyazi")
        return Info(
            quality = quality,
            dubbed = dubbed,
            subtitled = subtitled,
            host = hostOf(c.url),
            format = if (c.isAceStream) "AceStream" else formatOf(c.url),
        )
    }

    fun hostOf(url: String): String? = runCatching {
        URI(url.trim()).host?.removePrefix("www.")?.takeIf { it.isNotBlank() }
    }.getOrNull()

    fun formatOf(url: String): String? {
        val lower = url.substringBefore('?').substringBefore('#').lowercase()
        return when {
            lower.endsWith(".m3u8") -> "HLS"
            lower.endsWith(".mpd") -> "DASH"
            lower.endsWith(".mp4") || lower.endsWith(".m4v") -> "MP4"
            lower.endsWith(".mkv") -> "MKV"
            lower.endsWith(".ts") -> "TS"
            lower.endsWith(".webm") -> "WEBM"
            lower.endsWith(".avi") -> "AVI"
            else -> null
        }
    }
}
