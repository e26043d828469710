package com.eltedor.silatvpro.engine

import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel

/**
 * Ana sayfa kategori sayılarını SINIFLANDIRICIYLA senkron üretir.
 *  • Belgesel / Haber = LIVE içindeki alt kategoriler             → MenuItem.LIVE
 *  • Spor            = ContentType.SPORTS sayısı                 → MenuItem.SPORTS
 *  • Filmler         = ContentType.MOVIES sayısı                 → MenuItem.MOVIES
 *  • Diziler         = ContentType.SERIES sayısı                 → MenuItem.SERIES
 *  • Favoriler       = dışarıdan verilen favori sayısı           → MenuItem.FAVORITES
 *
 * Filmlerdeki tür sayıları ise M3U'nun KENDİ group-title'ından türer
 * ([movieGenreStats]).
 */
object StatsEngine {

    /**
     * A precomputed type keyed by URL wins; channels missing from the map are classified on the
     * spot, and channels sharing a URL share one type.
     */
    private fun typeOf(map: Map<String, ContentType>, ch: Channel): ContentType =
        map[ch.url] ?: GroupEngine.classify(ch)

    /** Ana sayfadaki 6 kategori kartı. */
    fun homeStats(
        channels: List<Channel>,
        types: Map<String, ContentType>,
        favoritesCount: Int,
        lang: Lang
    ): List<CategoryStat> {
        var sports = 0; var movies = 0; var series = 0
        var documentary = 0; var news = 0
        for (ch in channels) {
            when (typeOf(types, ch)) {
                ContentType.SPORTS -> sports++
                ContentType.MOVIES -> movies++
                ContentType.SERIES -> series++
                ContentType.LIVE -> {
                    // Only the documentary and news subcategories of LIVE are counted; other LIVE
                    // channels reach no card, so the card counts need not add up to the channel
                    // count.
                    when (GroupEngine.subCategoryKey(ch)) {
                        "documentary" -> documentary++
                        "news" -> news++
                    }
                }
            }
        }
        // Both the documentary and the news cards open MenuItem.LIVE; the list always holds these
        // six cards in this order.
        return listOf(
            CategoryStat("📺", t("cat_documentary", lang), documentary, MenuItem.LIVE),
            CategoryStat("📰", t("cat_news", lang), news, MenuItem.LIVE),
            CategoryStat("⚽", t("sports", lang), sports, MenuItem.SPORTS),
            CategoryStat("🎬", t("movies", lang), movies, MenuItem.MOVIES),
            CategoryStat("🎭", t("series", lang), series, MenuItem.SERIES),
            CategoryStat("⭐", t("favorites", lang), favoritesCount, MenuItem.FAVORITES)
        )
    }

    /** Filmlerin M3U group-title başlıklarına göre tür sayıları, çoktan aza sıralı. */
    fun movieGenreStats(movies: List<Channel>): List<GenreStat> {
        // Groups are counted by their exact raw text, so labels differing only in case or spacing
        // stay separate; blank groups are dropped.
        val counts = movies.filter { it.group.isNotBlank() }.groupingBy { it.group }.eachCount()
        return counts
            .map { (g, c) -> GenreStat(emojiForGroup(g), cleanGenreLabel(g), c, g) }
            .sortedByDescending { it.count }
    }

    /**
     * group-title bazen "TR| FİLM | El Pecado" gibi | ile istiflenmiş gelir;
     * gerçek tür adı SONDAKİ segmenttir. 🔴 ve ⭐ işaretleri atılır; sonuç boşsa
     * group-title'ın kendisi döner.
     */
    private fun cleanGenreLabel(group: String): String {
        val segs = group.split('|')
        val last = segs.lastOrNull()?.trim().orEmpty()
        // "TR| FİLM | El Pecado" gives "El Pecado"; "Aksiyon |" has a blank last segment, so the
        // whole trimmed text "Aksiyon |" is used.
        val base = if (last.isNotBlank()) last else group.trim()
        return base
            .replace("🔴", "").replace("⭐", "")
            .trim().ifBlank { group.trim() }
    }

    /** group-title'daki tür anahtar kelimesine göre sabit bir emoji döndürür. */
    fun emojiForGroup(group: String): String {
        val g = M3UEnrichment.normalizeTr(group)
        // Substring checks run top to bottom and the first hit wins: "Aksiyon Dram" gets 🎬, not 🎭.
        // Unmatched groups also get 🎬.
        return when {
            g.contains("aksiyon") || g.contains("action") -> "🎬"
            g.contains("komedi") || g.contains("comedy") -> "😂"
            g.contains("korku") || g.contains("horror") -> "😱"
            g.contains("romantik") || g.contains("romance") || g.contains("romanti") -> "❤️"
            g.contains("fantastik") || g.contains("fantasy") || g.contains("fantazi") -> "🧙"
            g.contains("bilim") || g.contains("sci-fi") || g.contains("scifi") -> "👽"
            g.contains("animasyon") || g.contains("animation") || g.contains("cizgi") || g.contains("cartoon") -> "🧸"
            g.contains("belgesel") || g.contains("documentary") -> "📺"
            g.contains("haber") || g.contains("news") -> "📰"
            g.contains("dram") || g.contains("drama") -> "🎭"
            g.contains("gerilim") || g.contains("thriller") -> "😰"
            g.contains("macera") || g.contains("adventure") -> "🧭"
            g.contains("savas") || g.contains("war") -> "⚔️"
            g.contains("suc") || g.contains("crime") || g.contains("polisiye") -> "🕵️"
            g.contains("tarih") || g.contains("history") -> "🏛️"
            g.contains("western") || g.contains("vahsi bati") -> "🤠"
            g.contains("aile") || g.contains("family") -> "👨‍👩‍👧"
            g.contains("spor") || g.contains("sport") -> "⚽"
            g.contains("muzik") || g.contains("music") || g.contains("musical") -> "🎵"
            g.contains("gizem") || g.contains("mystery") -> "🔍"
            g.contains("biyografi") || g.contains("biography") -> "📖"
            else -> "🎬"
        }
    }

    /** Ana sayfa kartı; `menu` kartın ait olduğu menü öğesidir. */
    data class CategoryStat(
        val emoji: String,
        val label: String,
        val count: Int,
        val menu: MenuItem
    )

    /** Film türü istatistiği. */
    data class GenreStat(
        val emoji: String,
        val label: String,
        val count: Int,
        val group: String
    )
}
