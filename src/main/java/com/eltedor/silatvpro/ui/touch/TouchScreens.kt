/*
 * Compose screens for a touch UI: a home feed, movies, series with a season/episode detail view,
 * live channels, saved sources and an empty-state message. Each screen receives already-loaded
 * lists, a loading flag and callbacks, and keeps no data of its own; the one local state is the
 * chosen season in the series detail. Movies and live channels share TouchGroupedScreen, whose
 * group selection belongs to the caller through selectedGroup and onSelectGroup. The list screens
 * check in a fixed order: loading with no data shows a spinner, no data shows TouchEmpty, and
 * otherwise the content is drawn.
 */
package com.eltedor.silatvpro.ui.touch

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.provider.ManagedSource
import com.eltedor.silatvpro.repository.WatchHistoryRepository
import com.eltedor.silatvpro.ui.components.cleanGroupDisplayName
import com.eltedor.silatvpro.ui.components.withStableKeys

/** TR/EN secimi. */
private fun chooseByLanguage(lang: Lang, turkish: String, english: String) =
    if (lang == Lang.TR) turkish else english

/**
 * Builds the home feed as one vertical lazy list. Each section is added only when its list is
 * non-null and non-empty, so a missing section leaves no empty title behind.
 */
@Composable
fun TouchHomeScreen(
    device: DeviceClass, lang: Lang, loading: Boolean, data: TouchHomeData,
    onGo: (TouchLayoutRules.Destination) -> Unit,
    onOpenSeries: (Series) -> Unit,
    onPlay: (Channel) -> Unit,
    onResume: (WatchHistoryRepository.WatchEntry) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        item { Spacer(Modifier.height(4.dp)) }

        item {
            LazyRow(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The four chips always appear in this order, and each chip receives onGo to
                // report its destination.
                val destinations = listOf(
                    TouchLayoutRules.Destination.MOVIES,
                    TouchLayoutRules.Destination.SERIES,
                    TouchLayoutRules.Destination.FAVORITES,
                    TouchLayoutRules.Destination.EXTENSIONS
                )
                items(destinations) { destination -> DestinationChip(destination, lang, onGo) }
            }
        }

        when {
            // Yukleniyor ve henuz yeni film/dizi yoksa yer tutucu gosterilir.
            loading && data.newestMovies.isNullOrEmpty() && data.newestSeries.isNullOrEmpty() ->
                item { CircularProgressIndicator() }
        }

        // The spinner case above looks only at the newest movies and series, so continue-watching
        // and favorites rows can appear together with the spinner. Sessions are keyed by url.
        data.continueWatching?.takeIf { it.isNotEmpty() }?.let { sessions ->
            item { TouchSectionTitle(chooseByLanguage(lang, "Devam Et", "Continue watching")) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(sessions, key = { it.url }) { WatchCard(device, it, onResume) }
                }
            }
        }
        data.favorites?.takeIf { it.isNotEmpty() }?.let { favorites ->
            item { TouchSectionTitle(chooseByLanguage(lang, "Favoriler", "Favorites")) }
            // Favorites are cut to TouchCatalog.HOME_ROW_LIMIT, while the newest movies below are
            // shown at the length they are passed in.
            item { ChannelRow(device, favorites.take(TouchCatalog.HOME_ROW_LIMIT), onPlay) }
        }
        data.newestMovies?.takeIf { it.isNotEmpty() }?.let { movies ->
            item { TouchSectionTitle(chooseByLanguage(lang, "Yeni Filmler", "New movies")) }
            item { ChannelRow(device, movies, onPlay) }
        }
        data.newestSeries?.takeIf { it.isNotEmpty() }?.let { series ->
            item { TouchSectionTitle(chooseByLanguage(lang, "Yeni Diziler", "New series")) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The key joins group title and name with '|', so two series with the same
                    // name in different groups get different keys.
                    items(series, key = { "${it.groupTitle}|${it.name}" }) {
                        SeriesCard(device, it, onOpenSeries)
                    }
                }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

@Composable
private fun ChannelRow(dc: DeviceClass, list: List<Channel>, onClick: (Channel) -> Unit) {
    // withStableKeys yields (key, channel) pairs; the key is used only for the item key, and the
    // card receives the channel alone.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keyed by url; a url repeated in the list gets a numbered key.
        items(list.withStableKeys { it.url }, key = { it.first }) { (_, ch) -> ChannelCard(dc, ch, onClick) }
    }
}

@Composable
fun TouchMoviesScreen(
    device: DeviceClass, lang: Lang, loading: Boolean,
    sections: List<TouchCatalog.GroupSection>,
    selectedGroup: String?, onSelectGroup: (String?) -> Unit,
    onPlay: (Channel) -> Unit
) {
    // Once any section has arrived the grid is shown even while loading continues; an empty list
    // when loading has finished shows the message instead.
    if (loading && sections.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    if (sections.isEmpty()) {
        TouchEmpty(chooseByLanguage(lang, "Film bulunamadı", "No movies found"))
        return
    }
    // The subtitle is the year as text, or null when the channel has no year.
    TouchGroupedScreen(device, lang, TouchLayoutRules.CardKind.POSTER,
        chooseByLanguage(lang, "Filmler", "Movies"), sections, selectedGroup, onSelectGroup
    ) { ch ->
        TouchCard(ch.name, ch.logo, TouchLayoutRules.CardKind.POSTER,
            subtitle = ch.year?.toString(), onClick = { onPlay(ch) })
    }
}

@Composable
fun TouchSeriesScreen(
    device: DeviceClass, lang: Lang, loading: Boolean, series: List<Series>,
    selected: Series?, onSelect: (Series?) -> Unit, onPlay: (Channel) -> Unit
) {
    // The detail view is checked before the loading and empty checks, so a selected series stays
    // on screen even while the list reloads or is empty. Back clears the selection through
    // onSelect(null).
    if (selected != null) {
        TouchSeriesDetail(device, lang, selected, onBack = { onSelect(null) }, onPlay = onPlay)
        return
    }
    if (loading && series.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    if (series.isEmpty()) {
        TouchEmpty(chooseByLanguage(lang, "Dizi bulunamadı", "No series found"))
        return
    }
    val kind = TouchLayoutRules.CardKind.POSTER
    TouchCardGrid(device, kind) {
        // maxLineSpan makes the title fill a whole grid row above the cards; the count is the full
        // series.size.
        item(span = { GridItemSpan(maxLineSpan) }) {
            TouchSectionTitle("${chooseByLanguage(lang, "Diziler", "Series")} · ${series.size}")
        }
        items(series, key = { "${it.groupTitle}|${it.name}" }) { s ->
            TouchCard(s.name, TouchCatalog.seriesPoster(s), kind, subtitle = s.groupTitle, onClick = { onSelect(s) })
        }
    }
}

@Composable
private fun TouchSeriesDetail(
    device: DeviceClass, lang: Lang, series: Series,
    onBack: () -> Unit, onPlay: (Channel) -> Unit
) {
    // seasonsOf yields (season, episodes) pairs and is recomputed only when the series changes.
    val seasons = remember(series) { TouchCatalog.seasonsOf(series) }
    // The selection starts at the first season and resets when a different series is shown; with
    // no seasons it is null.
    var selected by remember(series) { mutableStateOf(seasons.firstOrNull()?.first) }
    // The episodes are looked up on every recomposition; a selection that matches no season gives
    // an empty grid.
    val episodes = seasons.firstOrNull { it.first == selected }?.second ?: emptyList()
    val configuration = LocalConfiguration.current
    // Iki bolmeli duzende sezon listesi solda dikey, bolumler sagda grid;
    // aksi halde sezonlar ustte yatay serit, bolumler altta.
    val twoPane = TabletLayoutRules.seriesTwoPane(
        device, configuration.screenWidthDp, configuration.screenHeightDp)
    // Both layout decisions read the current screen size from LocalConfiguration, so a rotation
    // recomposes with a new pane mode and column count.
    val episodeColumns = TabletLayoutRules.episodeColumns(
        device, configuration.screenWidthDp, configuration.screenHeightDp)
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same interaction source is given to the focus ring, the hover modifier and the
            // button, so all three react to the same focus, hover and press events.
            val backSrc = remember { MutableInteractionSource() }
            TextButton(
                onClick = onBack,
                modifier = Modifier
                    .touchFocusRing(backSrc, RoundedCornerShape(50))
                    .touchHover(backSrc)
                    .heightIn(min = 48.dp),
                interactionSource = backSrc
            ) {
                // The icon has no content description.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
            Text(series.name, style = MaterialTheme.typography.titleLarge,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if (twoPane) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The season list has a fixed 220dp width, and the episode grid takes the
                // remaining width through weight(1f).
                LazyColumn(
                    modifier = Modifier.width(220.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Season values serve both as item keys and as chip labels; tapping a chip
                    // only changes the local selection.
                    items(seasons, key = { it.first }) {
                        TouchGroupChip("${it.first}", selected == it.first) { selected = it.first }
                    }
                }
                EpisodeGrid(episodes, episodeColumns, Modifier.weight(1f), onPlay)
            }
        } else {
            LazyRow(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(seasons, key = { it.first }) {
                    TouchGroupChip("${it.first}", selected == it.first) { selected = it.first }
                }
            }
            EpisodeGrid(episodes, episodeColumns, Modifier.fillMaxSize(), onPlay)
        }
    }
}

@Composable
private fun EpisodeGrid(
    episodes: List<Channel>, columns: Int, modifier: Modifier, onPlay: (Channel) -> Unit
) {
    // coerceAtLeast(1) keeps the column count positive, which GridCells.Fixed requires; a computed
    // 0 becomes 1 column.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns.coerceAtLeast(1)),
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Episodes are keyed the same way as ChannelRow, by url with numbered keys for repeats.
        items(episodes.withStableKeys { it.url }, key = { it.first }) { (_, ep) ->
            TouchCard(ep.name, ep.logo, TouchLayoutRules.CardKind.POSTER, onClick = { onPlay(ep) })
        }
    }
}

@Composable
fun TouchLiveScreen(
    device: DeviceClass, lang: Lang, loading: Boolean,
    sections: List<TouchCatalog.GroupSection>,
    selectedGroup: String?, onSelectGroup: (String?) -> Unit,
    onPlay: (Channel) -> Unit
) {
    // Same flow as the movies screen, but with wide cards and the channel's group as the subtitle.
    if (loading && sections.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    if (sections.isEmpty()) {
        TouchEmpty(chooseByLanguage(lang, "Kanal bulunamadı", "No channels found"))
        return
    }
    TouchGroupedScreen(device, lang, TouchLayoutRules.CardKind.WIDE,
        chooseByLanguage(lang, "Canlı TV", "Live TV"), sections, selectedGroup, onSelectGroup
    ) { ch ->
        TouchCard(ch.name, ch.logo, TouchLayoutRules.CardKind.WIDE,
            subtitle = ch.group, onClick = { onPlay(ch) })
    }
}

/**
 * Gruplu grid ekrani: ustte "Tum" + her adli grup icin cip seridi; secili grup
 * varsa yalnizca o grubun basligi + kartlari, yoksa tum gruplar basliklariyla
 * gosterilir. Adli grup yoksa cip seridi gizlenir.
 */
@Composable
private fun TouchGroupedScreen(
    dc: DeviceClass, lang: Lang, kind: TouchLayoutRules.CardKind, title: String,
    sections: List<TouchCatalog.GroupSection>, selectedGroup: String?,
    onSelectGroup: (String?) -> Unit,
    card: @Composable (Channel) -> Unit
) {
    // The total counts the items of every section, named or not; sections with 3 and 5 items give
    // "All (8)".
    val total = remember(sections) { sections.sumOf { it.items.size } }
    // Only named sections get chips; unnamed sections are still drawn in the all-groups view, just
    // without a header.
    val groups = remember(sections) { sections.filter { it.group != null } }
    // A null result means no group is selected, which shows every section and marks the "all" chip
    // as selected.
    val selectedSection = TouchCatalog.selectedSection(sections, selectedGroup)
    Column(Modifier.fillMaxSize()) {
        if (groups.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The "all" chip has a fixed key, and the group chips are keyed by their group
                // name.
                item(key = "__ALL__") {
                    TouchGroupChip("${t("all", lang)} (${total})", selectedSection == null) {
                        onSelectGroup(null)
                    }
                }
                // group is non-null here because of the filter on groups above.
                items(groups, key = { it.group!! }) { section ->
                    TouchGroupChip(
                        section.group!!, selectedSection?.group == section.group
                    ) { onSelectGroup(section.group) }
                }
            }
        }
        // Grup degisince grid durumu sifirlanir.
        key(selectedSection?.group) {
            // weight(1f) lets the grid fill the height left below the chip strip.
            TouchCardGrid(dc, kind, modifier = Modifier.weight(1f)) {
                if (selectedSection != null) {
                    // Keys in this branch ("h", "g0", "g1", ...) are positions, not urls, so
                    // repeated urls inside a group do not clash.
                    item(key = "h", span = { GridItemSpan(maxLineSpan) }) {
                        TouchSectionTitle(
                            "${cleanGroupDisplayName(selectedSection.group!!)} · ${selectedSection.items.size}"
                        )
                    }
                    itemsIndexed(selectedSection.items,
                        key = { i, _ -> "g$i" }) { _, ch -> card(ch) }
                } else {
                    // In the all-groups view one title row with the grand total comes first,
                    // followed by each section's header and cards.
                    item(key = "t", span = { GridItemSpan(maxLineSpan) }) {
                        TouchSectionTitle("$title · $total")
                    }
                    // The section index is part of every key, so cards from different sections
                    // never share one; the third card of the second section is keyed "s1-2".
                    sections.forEachIndexed { index, section ->
                        section.group?.let { g ->
                            item(key = "h$index", span = { GridItemSpan(maxLineSpan) }) {
                                // cleanGroupDisplayName is applied only to header text; the chips
                                // show the raw group names.
                                TouchSectionTitle("${cleanGroupDisplayName(g)} · ${section.items.size}")
                            }
                        }
                        itemsIndexed(section.items,
                            key = { i, _ -> "s$index-$i" }) { _, ch -> card(ch) }
                    }
                }
            }
        }
    }
}

@Composable
private fun TouchGroupChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Each chip remembers its own interaction source, so focus and hover are tracked per chip.
    val src = remember { MutableInteractionSource() }
    // heightIn(min = 48.dp) keeps the chip at least 48dp tall as a touch target, even when its
    // label is short.
    FilterChip(
        selected = selected, onClick = onClick,
        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier
            .touchFocusRing(src, RoundedCornerShape(8.dp))
            .touchHover(src)
            .heightIn(min = 48.dp),
        interactionSource = src
    )
}

@Composable
fun TouchSourcesScreen(
    device: DeviceClass, lang: Lang, sources: List<ManagedSource>,
    onOpen: (ManagedSource) -> Unit
) {
    // This screen takes no loading flag, so an empty list shows the message at once.
    if (sources.isEmpty()) {
        TouchEmpty(chooseByLanguage(lang, "Kayıtlı site yok", "No saved sites"))
        return
    }
    val kind = TouchLayoutRules.CardKind.WIDE
    TouchCardGrid(device, kind) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            TouchSectionTitle("${chooseByLanguage(lang, "Kaynaklar", "Sources")} · ${sources.size}")
        }
        // Source cards are keyed by source id.
        items(sources, key = { it.id }) { source -> SourceCard(source, lang, onOpen) }
    }
}

@Composable
fun TouchEmpty(text: String) {
    // The message fills all the space it is given and sits in its center, inside 24dp of padding.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}
