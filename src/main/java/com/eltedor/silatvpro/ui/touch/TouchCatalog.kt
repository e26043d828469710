package com.eltedor.silatvpro.ui.touch

import com.eltedor.silatvpro.data.CategoryManager
import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.engine.ContentType
import com.eltedor.silatvpro.engine.GroupEngine
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.provider.ManagedSource

/**
 * UI-BAĞIMSIZ katalog mantığı: kanalları GroupEngine, M3UEnrichment ve
 * CategoryManager üzerinden menülere göre süzer, gruplar ve sıralar.
 */
object TouchCatalog {

    /** Ana sayfa satırlarında gösterilecek varsayılan öğe sayısı. */
    const val HOME_ROW_LIMIT: Int = 20

    /** FİLMLER: MOVIES menüsü + gizlenmemiş + dizi bölümü olmayan + ölü olmayan. */
    fun movies(
        channels: List<Channel>,
        types: Map<String, ContentType>,
        isHidden: (MenuItem, String) -> Boolean = CategoryManager::isHidden,
        deadUrls: Set<String> = emptySet(),
    ): List<Channel> = channels.filter { c ->
        GroupEngine.belongsToMenu(c, MenuItem.MOVIES, types[c.url] ?: GroupEngine.classify(c)) &&
            !isHidden(MenuItem.MOVIES, c.group) &&
            c.seriesName == null && c.url !in deadUrls
    }

    /** CANLI TV: LIVE menüsü + gizlenmemiş + ölü olmayan. */
    fun live(
        channels: List<Channel>,
        types: Map<String, ContentType>,
        isHidden: (MenuItem, String) -> Boolean = CategoryManager::isHidden,
        deadUrls: Set<String> = emptySet(),
    ): List<Channel> = channels.filter { c ->
        GroupEngine.belongsToMenu(c, MenuItem.LIVE, types[c.url] ?: GroupEngine.classify(c)) &&
            !isHidden(MenuItem.LIVE, c.group) && c.url !in deadUrls
    }

    /** Boş olmayan, tekil ve alfabetik sıralı kategori adları. */
    fun baseGroups(items: List<Channel>): List<String> =
        items.asSequence().map { it.group }.filter { it.isNotBlank() }.distinct().sorted().toList()

    /** Sıralı kategori listesi → bölümler (kategorisizler sonda). */
    fun sections(orderedGroups: List<String>, items: List<Channel>): List<GroupSection> {
        // The map's own iteration order never matters, because section order comes only from
        // orderedGroups.
        val byGroup = HashMap<String, MutableList<Channel>>()
        val noGroup = ArrayList<Channel>()
        for (c in items) {
            // A blank or whitespace-only group counts as uncategorized. Both buckets keep the
            // input order of items.
            if (c.group.isBlank()) noGroup += c else byGroup.getOrPut(c.group) { ArrayList() } += c
        }
        val out = ArrayList<GroupSection>()
        val seen = HashSet<String>()
        for (g in orderedGroups) {
            // A repeated name in orderedGroups is skipped, so each group yields at most one
            // section, placed at its first position.
            if (!seen.add(g)) continue
            // Listed groups with no items are left out, and items whose group is not in
            // orderedGroups appear in no section. For example, orderedGroups ["A","B","A"] with
            // items in groups A, D and "" gives sections A and null only.
            byGroup[g]?.let { out += GroupSection(g, it) }
        }
        // The uncategorized section is always last and appears only when it has at least one item.
        // An empty input therefore gives an empty list.
        if (noGroup.isNotEmpty()) out += GroupSection(null, noGroup)
        return out
    }

    /** Verilen gruba ait bölüm; group null ise null. */
    fun selectedSection(sections: List<GroupSection>, group: String?): GroupSection? =
        if (group == null) null else sections.firstOrNull { it.group == group }

    /** DİZİLER: canlı olmayan + gizlenmemiş + DMAX benzeri olmayan bölümler M3UEnrichment ile
     *  dizilere dönüştürülür. */
    fun series(
        channels: List<Channel>,
        isHidden: (MenuItem, String) -> Boolean = CategoryManager::isHidden,
    ): List<Series> =
        M3UEnrichment.buildSeries(channels.filter { !it.isLive && !isHidden(MenuItem.SERIES, it.group) && !GroupEngine.isDmaxContent(it) })

    /** En son eklenenler (FİLMLERDE): yıla göre yeniden-eskiye
     *  (yılı bilinmeyenler atılır), ardından ada göre. */
    fun newestMovies(movies: List<Channel>, limit: Int = HOME_ROW_LIMIT): List<Channel> =
        movies.filter { it.year != null }
            .sortedWith(compareByDescending<Channel> { it.year }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            .take(limit)

    /** En son eklenenler (DİZİLERDE): içerdiği en son bölümün
     *  yılına göre yeniden eskiye, ardından ada göre. */
    fun newestSeries(series: List<Series>, limit: Int = HOME_ROW_LIMIT): List<Series> =
        series.mapNotNull { s ->
            s.seasons.values.flatten().mapNotNull { it.year }.maxOrNull()?.let { s to it }
        }.sortedWith(compareByDescending<Pair<Series, Int>> { it.second }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.first.name })
            .take(limit).map { it.first }

    /** Dizi afişi: posterUrl → ilk kanal logo'su. */
    fun seriesPoster(s: Series): String =
        s.posterUrl.ifBlank { s.seasons.toSortedMap().values.flatten().firstOrNull { it.logo.isNotBlank() }?.logo ?: "" }

    /** Dizi sezonları artan sırada; bölümler bölüm-no→ada göre sıralı. */
    fun seasonsOf(s: Series): List<Pair<Int, List<Channel>>> =
        s.seasons.toSortedMap().map { (n, eps) -> n to eps.sortedWith(compareBy({ it.episode ?: Int.MAX_VALUE }, { it.name })) }

    /** PIN kilidi: etkinse + menü korumalı + bu oturumda açılmamış → kilitli.
     *  Menü korumalı mı, enum adıyla sorgulanır; HOME hiçbir zaman kilitlenmez. */
    fun isLocked(menu: MenuItem?, pinEnabled: Boolean, lockedNames: (String) -> Boolean, unlocked: Set<MenuItem>): Boolean =
        menu != null && menu != MenuItem.HOME && pinEnabled && lockedNames(menu.name) && menu !in unlocked

    /** Web kaynakları etkin-önce, alfabetik. */
    fun webSources(all: List<ManagedSource>): List<ManagedSource> =
        all.filter { it.kind == ManagedSource.Kind.WEB }.sortedWith(compareByDescending<ManagedSource> { it.enabled }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })

    /**
     * A null group marks the uncategorized section, which selectedSection never returns because it
     * answers null for a null group.
     */
    data class GroupSection(val group: String?, val items: List<Channel>)
}
