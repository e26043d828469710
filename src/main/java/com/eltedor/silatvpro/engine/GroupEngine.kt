/*
 * Sorts channels into content buckets and optional sub-categories by substring matching on the
 * TR-normalized "name group" text, and decides which channels and groups each menu entry shows.
 * classify supplies the type that belongsToMenu tests, and getGroups applies belongsToMenu to
 * every channel. DMAX content is kept out of the four content menus; it is found through the
 * keywords of the platform with id "dmax", and none is excluded if that id is absent.
 */
package com.eltedor.silatvpro.engine

import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.FavoritesRepository

/**
 * Content-type classification, sports keywords and menu → group-filter
 * logic. Name/group text is normalized through M3UEnrichment.normalizeTr
 * before keyword matching.
 */
object GroupEngine {

    private val sportKeywords = listOf(
        "spor", "sport", "bein", "bein sports", "s sport", "ssport",
        "trt spor", "tivibu spor", "eurosport", "nba", "futbol", "football",
        "basketbol", "basketball", "tenis", "formula", "motogp", "ufc"
    )

    private val dmaxKeywords = PlatformEngine.platforms
        .firstOrNull { it.id == "dmax" }?.keywords ?: emptyList()

    fun classify(channel: Channel): ContentType {
        val t = M3UEnrichment.normalizeTr("${channel.name} ${channel.group}")
        // Non-live channels skip all keyword checks: a non-null seriesName alone picks SERIES over
        // MOVIES.
        if (!channel.isLive) return if (channel.seriesName != null) ContentType.SERIES else ContentType.MOVIES
        // Checked before the sport keywords, so "gurme" text stays LIVE even when it also holds
        // one.
        if (t.contains("gurme")) return ContentType.LIVE
        // Plain substring test, not word match, so a keyword hits inside longer words too.
        if (sportKeywords.any { t.contains(it) }) return ContentType.SPORTS
        return ContentType.LIVE
    }

    /** Stable sub-category key; null = none. */
    fun subCategoryKey(channel: Channel): String? {
        val t = M3UEnrichment.normalizeTr("${channel.name} ${channel.group}")
        // Check order sets precedence: text with both "haber" and "kids" gives "news".
        if (t.contains("haber") || t.contains("news")) return "news"
        if (t.contains("cocuk") || t.contains("kids") || t.contains("cartoon")) return "kids"
        if (t.contains("belgesel") || t.contains("discovery") || t.contains("national geographic")) return "documentary"
        return null
    }

    fun subCategory(channel: Channel, lang: Lang): String? = when (subCategoryKey(channel)) {
        "news" -> "📰 " + t("cat_news", lang)
        "kids" -> "🧸 " + t("cat_kids", lang)
        "documentary" -> "🌍 " + t("cat_documentary", lang)
        else -> null
    }

    /** Matches either name or group, case-insensitively. */
    internal fun isDmaxContent(channel: Channel): Boolean =
        dmaxKeywords.any { channel.name.contains(it, true) || channel.group.contains(it, true) }

    /**
     * Passing a precomputed type skips a second normalization. FAVORITES and ACESTREAM ignore the
     * type, HOME and SEARCH accept every channel, and the remaining menus accept none.
     */
    fun belongsToMenu(channel: Channel, menu: MenuItem,
                      type: ContentType = classify(channel)): Boolean = when (menu) {
        MenuItem.SPORTS -> type == ContentType.SPORTS && !isDmaxContent(channel)
        MenuItem.MOVIES -> type == ContentType.MOVIES && !isDmaxContent(channel)
        MenuItem.SERIES -> type == ContentType.SERIES && !isDmaxContent(channel)
        MenuItem.LIVE -> type == ContentType.LIVE && !isDmaxContent(channel)
        MenuItem.FAVORITES -> FavoritesRepository.isFavorite(channel)
        MenuItem.ACESTREAM -> channel.isAceStream
        MenuItem.HOME -> true
        MenuItem.SEARCH -> true
        MenuItem.LOCAL_MEDIA, MenuItem.PLATFORMS,
        MenuItem.MULTIVIEW, MenuItem.WORLD_TV,
        MenuItem.EXTENSIONS, MenuItem.SETTINGS -> false
        MenuItem.NEW_ADDED -> false
    }

    /**
     * Groups of the channels belonging to [menu], prefixed with [allLabel].
     * [types] is an optional precomputed classification keyed by channel URL.
     */
    fun getGroups(channels: List<Channel>, menu: MenuItem, allLabel: String,
                  types: Map<String, ContentType> = emptyMap()): List<String> {
        // Looked up by URL; a channel whose URL is missing from types is classified on the spot.
        val filtered = channels.filter { belongsToMenu(it, menu, types[it.url] ?: classify(it)) }
        // Blank groups are dropped, and duplicates removed before a case-sensitive sort.
        val groups = filtered.map { it.group }.filter { it.isNotBlank() }.distinct().sorted()
        // allLabel always leads, so the list is never empty even when no channel matches.
        return listOf(allLabel) + groups
    }
}
