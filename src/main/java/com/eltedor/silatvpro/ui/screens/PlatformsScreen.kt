/*
 * Shows a TV screen that sorts a channel list by streaming platform and lets the user browse one
 * platform at a time. PlatformsScreen builds a match index off the main thread and keeps the
 * platforms that have content and are not hidden. It holds the selected platform, the open series
 * row and the search text, and derives the filtered content, series and movies from them. It then
 * passes everything to buildLazyContent, which adds the LazyColumn items: hero, favourite and full
 * platform rows, search bar, and then a loading, empty or content section. The screen's state
 * reaches the item renderers (PlatformItemsContent, SeriesItemsContent, SeriesItemContent,
 * EpisodeItemContent) through LambdaState wrappers around getter and setter lambdas. Favourites
 * are kept in PlatformFavoritesStore for platforms and in FavoritesRepository for movies and
 * series.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.eltedor.silatvpro.R
import com.eltedor.silatvpro.data.CategoryManager
import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.data.PlatformFavoritesStore
import com.eltedor.silatvpro.data.TMDbRepository
import com.eltedor.silatvpro.engine.PlatformEngine
import com.eltedor.silatvpro.engine.PlatformEngine.MatchIndex
import com.eltedor.silatvpro.engine.PlatformEngine.Platform
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.MovieInfo
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.ui.components.EmptyState
import com.eltedor.silatvpro.ui.components.LoadingState
import com.eltedor.silatvpro.ui.components.TvActionButton
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import com.eltedor.silatvpro.ui.components.withStableKeys
import com.eltedor.silatvpro.ui.theme.Dimens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry composable. It derives every list from channels plus three pieces of local state (selected
 * platform, expanded row key, search text). Each derived value is remembered on exactly the inputs
 * it reads, so typing a query refilters only the current platform's content and does not rebuild
 * the index.
 */
@Composable
fun PlatformsScreen(
    channels: List<Channel>,
    lang: Lang,
    onPlay: (Channel) -> Unit,
    onOpenInfo: (Channel) -> Unit,
) {
    // Starts as null; the LaunchedEffect keyed on displayedPlatforms fills it with the first
    // visible platform once the index is ready.
    var selected by remember { mutableStateOf<PlatformEngine.Platform?>(null) }

    /** Açık satırın anahtarı + indeks. */
    var expandedKey by remember { mutableStateOf<Pair<String, Int>?>(null) }
    // Raw text as typed; it is trimmed before filtering and cleared whenever the selected platform
    // id changes.
    var searchQuery by remember { mutableStateOf("") }

    // The producer restarts whenever the channels list changes, and buildPlatformIndex runs on
    // Dispatchers.Default so it does not block composition. While the value is still null, idx is
    // null and the list shows the loading item.
    val index by produceState(initialValue = null as Pair<PlatformEngine.MatchIndex, Map<String, Int>>?, key1 = channels) {
        value = withContext(Dispatchers.Default) { buildPlatformIndex(channels) }
    }
    // Until the index arrives, idx is null and platformCounts is an empty map, so every platform
    // counts as 0.
    val idx = index?.first
    val platformCounts = index?.second.orEmpty()

    // Keeps PlatformEngine.platforms in its own order and drops any platform with no matches; an
    // id missing from the map counts as 0. Example: counts {netflix=5, prime=0} keeps only
    // netflix.
    val activePlatforms = remember(platformCounts) {
        PlatformEngine.platforms.filter { (platformCounts[it.id] ?: 0) > 0 }
    }

    // Used as a remember key so a change in the category version reruns the hidden filter below;
    // isHidden itself is not tracked by remember.
    val catVersion = CategoryManager.version
    val displayedPlatforms = remember(activePlatforms, catVersion) {
        activePlatforms.filter { !CategoryManager.isHidden(MenuItem.PLATFORMS, it.id) }
    }

    // Runs once when the screen enters composition, before the favourite lookups below are useful.
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        PlatformFavoritesStore.init(context)
    }

    // Used as the remember key, so favActual is rebuilt whenever the ids value changes. Membership
    // is then asked of isFavorite for each platform, keeping the displayed order.
    val favIds = PlatformFavoritesStore.ids
    val favActual = remember(displayedPlatforms, favIds) {
        displayedPlatforms.filter { PlatformFavoritesStore.isFavorite(it.id) }
    }

    // Tied to this screen's composition; movie favourite toggles launched in it are cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()

    // Also reruns when the list becomes empty; selected then becomes null, which clears the
    // content lists below.
    LaunchedEffect(displayedPlatforms) {
        // Seçili platform yoksa ya da artık listede değilse ilk platforma geç.
        if (selected == null || displayedPlatforms.none { it.id == selected?.id }) {
            selected = displayedPlatforms.firstOrNull()
        }
    }

    // Local copy so the null check in the remember block can smart-cast.
    val platform = selected
    // Recomputed only when the index object or the platform id changes. A null index or no
    // selection gives an empty list, which the item chain below turns into the loading item or the
    // content section.
    val fullContent = remember(idx, platform?.id) {
        if (idx == null || platform == null) emptyList() else PlatformEngine.contentFor(channels, idx, platform)
    }
    // Trimming means a query of only spaces counts as no query, and the hero stays visible.
    val q = searchQuery.trim()
    val hasQuery = q.isNotEmpty()
    // A channel matches when its normalized name, or its normalized series name, contains the
    // normalized query. Example: query "Şahin" normalizes to "sahin" and matches a channel named
    // "SAHIN".
    val filtered = remember(fullContent, q) {
        if (q.isEmpty()) fullContent
        else {
            val nq = q.platformSearchNormalize()
            fullContent.filter { c -> c.name.platformSearchNormalize().contains(nq) || c.seriesName?.platformSearchNormalize()?.contains(nq) == true }
        }
    }
    // Built from the filtered list, so a search shrinks the series rows as well as the movies.
    val seriesList = remember(filtered) { M3UEnrichment.buildSeries(filtered) }
    // Movies are entries that are neither live nor part of a series. Each is paired with a key
    // string that becomes the LazyRow item key in PlatformContentRow.
    val moviesList = remember(filtered) {
        withStableKeys(filtered.filter { !it.isLive && it.seriesName == null }) { ch ->
            var h = 1125899906842597L
            ch.url.forEach { h = 31L * h + it.code }
            h = 31L * h + ch.name.hashCode()
            h.toString()
        }
    }
    // Prefers the first movie-like entry of the unfiltered content, else the first entry of any
    // kind; null when the platform has nothing.
    val featuredItem = remember(fullContent) {
        fullContent.firstOrNull { !it.isLive && it.seriesName == null } ?: fullContent.firstOrNull()
    }

    // Runs on the first composition and on every platform change, so an open series row and an old
    // query never carry over to another platform.
    LaunchedEffect(platform?.id) {
        expandedKey = null
        searchQuery = ""
    }
    // Back closes an open series row first; with nothing open the handler is disabled and back
    // goes to outer handlers.
    BackHandler(enabled = expandedKey != null) { expandedKey = null }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = Dimens.screenPadding),
        contentPadding = PaddingValues(bottom = Dimens.spaceXxl),
    ) {
        // The lambdas close over the delegated state variables, so items call them to read or
        // write the current values instead of values frozen when this call ran.
        buildLazyContent(featuredItem, hasQuery, idx, displayedPlatforms, activePlatforms, favActual, platform, fullContent, filtered, seriesList, moviesList, lang, onPlay, onOpenInfo, platformCounts, { selected }, { selected = it }, { expandedKey }, { expandedKey = it }, { searchQuery }, { searchQuery = it }, scope, this)
    }
}

/**
 * The list body of [PlatformsScreen]: hero, platform rows, in-platform search, then the series
 * rows with their season and episode chips and the movie row. State comes as getter and setter
 * lambdas, so the items read current values.
 */
internal fun buildLazyContent(
    featuredItem: Channel?,
    hasQuery: Boolean,
    idx: MatchIndex?,
    displayed: List<Platform>,
    active: List<Platform>,
    favActual: List<Platform>,
    platform: Platform?,
    fullContent: List<Channel>,
    filtered: List<Channel>,
    seriesList: List<Series>,
    moviesList: List<Pair<String, Channel>>,
    lang: Lang,
    onPlay: (Channel) -> Unit,
    onOpenInfo: (Channel) -> Unit,
    counts: Map<String, Int>,
    getSel: () -> Platform?,
    setSel: (Platform?) -> Unit,
    getExpanded: () -> Pair<String, Int>?,
    setExpanded: (Pair<String, Int>?) -> Unit,
    getQuery: () -> String,
    setQuery: (String) -> Unit,
    scope: CoroutineScope,
    listScope: LazyListScope,
): Unit = with(listScope) {
    // These wrappers let the item renderers use the MutableState API while reads and writes still
    // go to the screen's own variables.
    val selectedPlatformState = LambdaState(getSel, setSel)
    val expandedState = LambdaState(getExpanded, setExpanded)
    val queryState = LambdaState(getQuery, setQuery)
    // The hero is hidden during a search so the results start near the top.
    if (featuredItem != null && !hasQuery) {
        item("hero") {
            PlatformHero(featuredItem, lang, onPlay, onOpenInfo)
            Spacer(modifier = Modifier.height(Dimens.spaceMd))
        }
    }
    item("subtitle") {
        Text(t("platforms_subtitle", lang), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = Dimens.spaceXs, top = Dimens.spaceXs, bottom = Dimens.spaceSm))
    }
    // Shown only when the index is ready and there are platforms with content, but the category
    // settings hide every one of them.
    if (idx != null && displayed.isEmpty() && active.isNotEmpty()) {
        item("all_hidden") {
            EmptyState("🗂", t("cat_all_hidden_title", lang), t("cat_all_hidden_hint", lang))
        }
    }
    if (favActual.isNotEmpty()) {
        item("fav_platforms_label") {
            PlatformSectionLabel("⭐ " + t("favorite_platforms", lang), Dimens.spaceXs)
        }
        item("fav_platforms") {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Same sizing rule as platformsRow.
                val gap = Dimens.spaceMd
                // Six cards per row, clamped to 176..210 dp
                val cardWidth = ((maxWidth - gap * 5f) / 6f).coerceIn(176.dp, 210.dp)
                // Worked example: with a 1200 dp width and a 16 dp gap, (1200 − 80) / 6 ≈ 186.7
                // dp, which is inside 176..210. The image height is then 186.7 × 1.16 ≈ 216.5 dp,
                // and the row is that height plus one gap.
                val imageHeight = cardWidth * 1.16f
                LazyRow(
                    modifier = Modifier.fillMaxWidth().height(imageHeight + gap),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = Dimens.spaceXs),
                    horizontalArrangement = Arrangement.spacedBy(gap)
                ) {
                    // Keys here are prefixed with "fav_", unlike the plain ids used by
                    // platformIdRowItems.
                    platformRowItems(
                        favActual,
                        cardWidth,
                        imageHeight,
                        counts,
                        platform,
                        lang,
                        selectedPlatformState,
                        expandedState
                    )
                }
            }
        }
    }
    // Emitted in every state, including loading, so the platform row keeps its place in the list;
    // with no platforms it is an empty row.
    item("platform_cards") {
        platformsItem(
            displayed,
            counts,
            platform,
            lang,
            selectedPlatformState,
            expandedState
        )
    }
    // The search bar appears only when the selected platform has content to search.
    if (idx != null && platform != null && fullContent.isNotEmpty()) {
        item("platform_search") {
            platformsSearchItem(lang, queryState)
        }
    }
    // The branch order matters. Loading is checked first, then a platform with no content, then a
    // query with no hits, and only then the series and movie sections.
    if (idx == null) {
        item("loading") {
            platformsLoadingItem(lang)
        }
    } else if (platform != null && fullContent.isEmpty()) {
        item("empty") {
            platformsNoContentItem(lang)
        }
    } else if (hasQuery && filtered.isEmpty()) {
        item("search_empty") {
            platformsNoResultsItem(lang)
        }
    } else {
        if (seriesList.isNotEmpty()) {
            item("series_label") {
                platformsSeriesLabelItem(lang)
            }
            // Series items are keyed as name|groupTitle, the same string SeriesItemsContent
            // compares with the first half of the expanded key.
            items(seriesList.size, key = { seriesKey(seriesList[it]) }) { index ->
                SeriesItemsContent(seriesList, lang, onPlay, expandedState)(this, index)
            }
        }
        // Movie clicks go to onOpenInfo, not onPlay.
        if (moviesList.isNotEmpty()) {
            platformMoviesItems(lang, moviesList, scope, onOpenInfo)
        }
    }
}

/** A [MutableState] read and written through the screen's getter and setter. */
private class LambdaState<T>(private val getter: () -> T, private val setter: (T) -> Unit) : MutableState<T> {
    /**
     * Holds no value of its own: each read calls the getter and each write calls the setter.
     */
    override var value: T
        get() = getter()
        set(v) = setter(v)
    /**
     * component1 and component2 let the wrapper be destructured like a state holder returned by
     * mutableStateOf.
     */
    override fun component1(): T = getter()
    override fun component2(): (T) -> Unit = setter
}

/**
 * Favourite row items, keyed "fav_" plus the platform id.
 */
private fun LazyListScope.platformRowItems(list: List<PlatformEngine.Platform>, itemWidth: Dp, itemHeight: Dp, counts: Map<String, Int>, selectedPlatform: PlatformEngine.Platform?, lang: Lang, selectedState: MutableState<PlatformEngine.Platform?>, expandedState: MutableState<Pair<String, Int>?>) {
    items(count = list.size, key = { "fav_${list[it].id}" }) { index ->
        platformRowCard(list = list, index = index, itemWidth = itemWidth, itemHeight = itemHeight, counts = counts, selectedPlatform = selectedPlatform, lang = lang, selectedState = selectedState, expandedState = expandedState)
    }
}

/**
 * Main row items, keyed by the bare platform id.
 */
private fun LazyListScope.platformIdRowItems(list: List<PlatformEngine.Platform>, itemWidth: Dp, itemHeight: Dp, counts: Map<String, Int>, selectedPlatform: PlatformEngine.Platform?, lang: Lang, selectedState: MutableState<PlatformEngine.Platform?>, expandedState: MutableState<Pair<String, Int>?>) {
    items(count = list.size, key = { list[it].id }) { index ->
        platformRowCard(list = list, index = index, itemWidth = itemWidth, itemHeight = itemHeight, counts = counts, selectedPlatform = selectedPlatform, lang = lang, selectedState = selectedState, expandedState = expandedState)
    }
}

/**
 * Needs BoxWithConstraintsScope for maxWidth, so it has to be called inside BoxWithConstraints
 * (see platformsItem).
 */
@Composable
private fun BoxWithConstraintsScope.platformsRow(list: List<PlatformEngine.Platform>, counts: Map<String, Int>, selectedPlatform: PlatformEngine.Platform?, lang: Lang, selectedState: MutableState<PlatformEngine.Platform?>, expandedState: MutableState<Pair<String, Int>?>) {
    // Six cards per row, clamped between 176 and 210 dp wide.
    val itemWidth = (maxWidth - Dimens.spaceMd * 5f) / 6f
    // Worked example: on a 900 dp width with a 16 dp gap, (900 − 80) / 6 ≈ 136.7 dp is raised to
    // 176 dp. Six cards no longer fit, and the row scrolls.
    val widthClamped = itemWidth.coerceIn(176.dp, 210.dp)
    // Cards are 1.16 times as tall as they are wide; the row adds one spacing unit of height.
    val itemHeight = widthClamped * 1.16f
    LazyRow(
        modifier = Modifier.fillMaxWidth().height(itemHeight + Dimens.spaceMd),
        contentPadding = PaddingValues(vertical = Dimens.spaceXs),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
    ) {
        platformIdRowItems(list = list, itemWidth = widthClamped, itemHeight = itemHeight, counts = counts, selectedPlatform = selectedPlatform, lang = lang, selectedState = selectedState, expandedState = expandedState)
    }
}

/**
 * Supplies the BoxWithConstraints scope that platformsRow reads maxWidth from.
 */
@Composable
private fun LazyItemScope.platformsItem(list: List<PlatformEngine.Platform>, counts: Map<String, Int>, selectedPlatform: PlatformEngine.Platform?, lang: Lang, selectedState: MutableState<PlatformEngine.Platform?>, expandedState: MutableState<Pair<String, Int>?>) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        platformsRow(list = list, counts = counts, selectedPlatform = selectedPlatform, lang = lang, selectedState = selectedState, expandedState = expandedState)
    }
}

@Composable
private fun LazyItemScope.platformsSearchItem(lang: Lang, queryState: MutableState<String>) {
    // Remembered without keys, so it keeps the first queryState it saw. Its setter writes the
    // screen's searchQuery, which is the same place that later wrappers write to.
    val onQueryChange = remember { { query: String -> queryState.value = query } }
    PlatformSearchBar(queryState.value, onQueryChange, lang)
}

@Composable
private fun LazyItemScope.platformsLoadingItem(lang: Lang) {
    // The fixed 260 dp height gives the loading indicator a box to sit in inside the lazy list.
    Box(Modifier.fillMaxWidth().height(260.dp)) {
        LoadingState(t("loading", lang))
    }
}

@Composable
private fun LazyItemScope.platformsNoContentItem(lang: Lang) {
    // Shown when the selected platform matched no channels.
    EmptyState("🎬", t("no_platform_content", lang))
}

@Composable
private fun LazyItemScope.platformsNoResultsItem(lang: Lang) {
    // Shown when a non-empty query filtered out every channel.
    EmptyState("🔍", t("no_results", lang))
}

@Composable
private fun LazyItemScope.platformsSeriesLabelItem(lang: Lang) {
    // Series heading with a larger top gap than the movie heading.
    PlatformSectionLabel(t("series", lang), 22.dp)
}

/**
 * Builds a PlatformItemsContent for the row and renders the card at index through its invoke
 * operator.
 */
@Composable
private fun LazyItemScope.platformRowCard(list: List<PlatformEngine.Platform>, index: Int, itemWidth: Dp, itemHeight: Dp, counts: Map<String, Int>, selectedPlatform: PlatformEngine.Platform?, lang: Lang, selectedState: MutableState<PlatformEngine.Platform?>, expandedState: MutableState<Pair<String, Int>?>) {
    PlatformItemsContent(list, itemWidth, itemHeight, counts, selectedPlatform, lang, selectedState, expandedState)(this, index)
}

/**
 * Same "name|group" format as the key built in SeriesItemsContent; the two must stay identical for
 * expansion to match.
 */
private fun seriesKey(series: Series) = "${series.name}|${series.groupTitle}"

// Draws one platform tile with its image, focus highlight, title, year and favorite star.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PlatformContentCard(
    modifier: Modifier,
    entry: PlatformRowEntry,
    featured: Boolean,
    isFavorite: Boolean = false,
    onLongClick: () -> Unit = {},
    onClick: () -> Unit
) {
    // Set by onFocusChanged; drives the scale, shadow, border and title weight below.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    val accent = MaterialTheme.colorScheme.primary

    // Modifier order matters here. The shadow comes before clip and has clip = false so it spreads
    // outside the tile, while the border and background come after clip so they follow the rounded
    // shape.
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(
                focused = focused,
                shape = shape,
                focusedScale = 1.12f
            )
            .shadow(
                elevation = if (focused) Dimens.elevationCard * 1.45f else Dimens.elevationCard,
                shape = shape,
                clip = false,
                ambientColor = accent.copy(alpha = 0.52f),
                spotColor = accent.copy(alpha = 0.52f)
            )
            .clip(shape)
            .border(
                width = when {
                    // Border priority is focused, then featured (the first card of a row), then
                    // the default thin white edge.
                    focused -> Dimens.focusBorderWidth
                    featured -> 1.5.dp
                    else -> 1.dp
                },
                color = when {
                focused -> Color.White.copy(alpha = 0.82f)
                featured -> accent.copy(alpha = 0.42f)
                else -> Color.White.copy(alpha = 0.14f)
            },
                shape = shape
            )
            .background(Color(0xFF12141A))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // With a blank URL no image request is made, and the dark background shows through under
        // the caption.
        if (entry.imageUrl.isNotBlank()) {
            AsyncImage(
                model = entry.imageUrl,
                contentDescription = entry.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color(0xCC000000)) // Dark gradient at bottom
                    )
                )
                .padding(start = Dimens.spaceSm, top = 24.dp, end = Dimens.spaceSm, bottom = Dimens.spaceSm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = entry.title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = if (focused || featured) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1
            )
            // The year line is added only when the entry has a year.
            entry.year?.let {
                Text(
                    text = it.toString(),
                    color = Color.White.copy(alpha = 0.84f),
                    fontSize = 11.sp
                )
            }
        }
        // Favourite marker in the top-right corner; the tile offers no unfavourited outline star.
        if (isFavorite) {
            Text(
                text = "★",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(Dimens.spaceSm),
                color = Color(0xFFFFC400),
                fontSize = 16.sp
            )
        }
    }
}

// Movies section of the platforms list: a section label followed by a row of
// (platform, channel) entries.
private fun LazyListScope.platformMoviesItems(
    lang: Lang,
    movies: List<Pair<String, Channel>>,
    scope: CoroutineScope,
    onChannelClick: (Channel) -> Unit
) {
    // The label and the row are separate, unkeyed items added after the series items.
    item {
        PlatformSectionLabel(t("movies", lang), Dimens.spaceSm)
    }
    item {
        // Arguments in order: entries (with the stable key string as id), favourite check,
        // long-press toggle, click.
        PlatformContentRow(
            movies.map { (platform, channel) ->
                PlatformRowEntry(platform, channel.name, channel.logo, channel.year)
            },
            remember(movies) {
                { index: Int ->
                    val url = movies[index].second.url
                    // A movie counts as favourite when any stored favourite has the same URL; this
                    // is a linear scan for each card on every recomposition.
                    FavoritesRepository.favorites.any { it.url == url }
                }
            },
            remember(scope, movies) {
                { index: Int ->
                    scope.launch {
                        toggleMovieFavorite(movies, index)
                    }
                    // Returning Unit makes the lambda's type (Int) -> Unit instead of returning
                    // the launched Job.
                    Unit
                }
            },
            remember(onChannelClick, movies) {
                { index: Int -> onChannelClick(movies[index].second) }
            }
        )
    }
}

@Composable
private fun PlatformHero(
    channel: Channel,
    lang: Lang,
    onPlay: (Channel) -> Unit,
    onOpenInfo: (Channel) -> Unit,
) {
    // TMDB'den zengin meta
    var info by remember(channel.url) { mutableStateOf<MovieInfo?>(null) }
    // Keyed on the URL, so a new featured item refetches. Lookup is skipped for live and AceStream
    // channels and when TMDb is not configured, and any Exception from the lookup leaves info null
    // so the channel's own fields are used.
    LaunchedEffect(channel.url) {
        info = if (!TMDbRepository.isConfigured()) null
        else if (channel.isLive || channel.isAceStream) null
        else try {
            // The second argument is true when the channel belongs to a series.
            TMDbRepository.findMovieInfo(channel.name, channel.seriesName != null, true)
        } catch (e: Exception) {
            null
        }
    }
    // Fallback chain, with blank strings counted as missing: TMDb backdrop, then TMDb poster, then
    // the channel logo. If all are missing, no image is drawn over the surfaceVariant background.
    val heroImage = info?.backdropUrl?.takeIf { it.isNotBlank() }
        ?: info?.posterUrl?.takeIf { it.isNotBlank() }
        ?: channel.logo.takeIf { it.isNotBlank() }
    // The TMDb title wins when present and not blank; otherwise the channel name is used.
    val title = info?.title?.takeIf { it.isNotBlank() } ?: channel.name
    // The TMDb rating wins over the channel's rating; when both are null the rating text is left
    // out.
    val rating = info?.rating ?: channel.rating
    val overview = info?.overview?.takeIf { it.isNotBlank() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(RoundedCornerShape(Dimens.radiusLg))
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        // The gradient box below is drawn even without an image, so the text keeps its contrast.
        if (heroImage != null) {
            AsyncImage(
                model = heroImage,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Alt-gradient (kontrast için)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0x22000000), Color(0xF2000000)),
                    ),
                ),
        )
        // The title block sits at the bottom over the darkest part of the gradient.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(Dimens.spaceLg),
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // String.format uses the default locale. For example, 7.46 shows as "7.5", or as
                // "7,5" under a Turkish locale.
                if (rating != null) {
                    Text(
                        text = "⭐ ${"%.1f".format(rating)}",
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.width(10.dp))
                }
                // The year always comes from the channel, never from TMDb info.
                if (channel.year != null) {
                    Text(
                        text = channel.year.toString(),
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                    )
                }
            }
            // The overview is shown only when TMDb returned non-blank text, cut to two lines.
            if (overview != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = overview,
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
                verticalAlignment = Alignment.Top,
            ) {
                // Play is the primary button; Info opens the same channel through onOpenInfo.
                TvActionButton("▶ ${t("play", lang)}", { onPlay(channel) }, primary = true)
                TvActionButton("ℹ ${t("info", lang)}", { onOpenInfo(channel) })
            }
        }
    }
}

// Draws one series: its poster or initial, its title, a favorite marker,
// and the season and episode rows.
@Composable
private fun PlatformSeriesRow(
    series: Series,
    lang: Lang,
    expandedSeason: Int?,
    onSeasonToggle: (Int) -> Unit,
    onEpisode: (Channel) -> Unit
) {
    // Season numbers sorted ascending, so the first one is the lowest season.
    val seasons = remember(series) { series.seasons.keys.sorted() }
    val scope = rememberCoroutineScope()
    // Kept per series so the favorite lookup and the long-press toggle use the same entry.
    val representative = remember(series) { FavoritesRepository.seriesRepresentative(series.name, series.groupTitle, series.posterUrl) }
    // Recomputed on every recomposition by scanning the favourites for the representative's URL.
    val isFavorite = FavoritesRepository.favorites.any { it.url == representative.url }
    // A plain holder read and written through the focus helpers near the end of this file.
    val cardFocusedState = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.spaceSm)) {
        // A short tap on the poster passes the lowest season to onSeasonToggle; a long press
        // launches the favourite toggle for the representative entry.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Series poster — short tap → seasons, long press → favorite
            Box(
                modifier = Modifier
                    .width(96.dp)
                    .aspectRatio(Dimens.posterAspectRatio)
                    .onFocusChanged { onPlatformCardFocus(cardFocusedState, it) }
                    .clip(RoundedCornerShape(Dimens.radiusMd))
                    .border(
                        width = if (isCardFocused(cardFocusedState)) Dimens.focusBorderWidth else 0.dp,
                        color = if (isCardFocused(cardFocusedState)) Color.White.copy(alpha = 0.82f) else Color.Transparent,
                        shape = RoundedCornerShape(Dimens.radiusMd)
                    )
                    .background(
                        brush = Brush.linearGradient(listOf(Color(0xFF2A2A3A), Color(0xFF15151E)))
                    )
                    .combinedClickable(
                        onClick = { toggleSeason(seasons, onSeasonToggle) },
                        onLongClick = { scope.launch { toggleEpisodeFavorite(representative) } }
                    )
            ) {
                // Without a poster, the first letter of the name is drawn, upper-cased; an empty
                // name gives empty text.
                if (series.posterUrl.isNotBlank()) {
                    AsyncImage(model = series.posterUrl, contentDescription = series.name,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Text(series.name.take(1).uppercase(),
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                if (isFavorite) {
                    Text("★", color = Color(0xFFFFC400), fontSize = 15.sp,
                        modifier = Modifier.align(Alignment.TopEnd).padding(Dimens.spaceXs))
                }
            }
            Spacer(Modifier.width(Dimens.spaceLg))
            // weight(1f) lets the title and season chips take the width left after the poster and
            // spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(series.name, color = Color.White, style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(Dimens.spaceSm))
                // Season buttons
                LazyRow(horizontalArrangement = Arrangement.spacedBy(Dimens.spaceMd)) {
                    // Chips are added by index; SeriesItemContent marks the chip equal to
                    // expandedSeason as selected.
                    seasonsContent(seasons, series, expandedSeason, lang, onSeasonToggle, scope = this)
                }
            }
        }
        // Episode row (only for expanded season)
        if (expandedSeason != null) {
            // Reached only while one of this series' seasons is expanded.
            Spacer(Modifier.height(Dimens.spaceMd))
            // A season number missing from the map gives an empty episode row rather than an
            // error.
            val episodes = series.seasons[expandedSeason] ?: emptyList()
            // The 112 dp start padding places the episodes to the right of the 96 dp poster
            // column.
            LazyRow(
                contentPadding = PaddingValues(start = 112.dp, top = Dimens.spaceXs, bottom = Dimens.spaceSm),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spaceXl)
            ) { episodesContent(episodes, lang, onEpisode, scope = this) }
        }
    }
}

/** A tap on the poster opens (or closes) the first season. */
private fun toggleSeason(seasons: List<Int>, onSeasonToggle: (Int) -> Unit) {
    // With no seasons, nothing is called.
    seasons.firstOrNull()?.let(onSeasonToggle)
}

/** Season chips of one series row. */
private fun seasonsContent(
    seasons: List<Int>,
    series: Series,
    expandedSeason: Int?,
    lang: Lang,
    onSeasonToggle: (Int) -> Unit,
    scope: LazyListScope,
) {
    // Season chips have no explicit keys, so they are identified by position.
    scope.items(seasons.size) { index ->
        SeriesItemContent(seasons, series, expandedSeason, lang, onSeasonToggle)(this, index)
    }
}

/** Episode cards of the open season, keyed by their URL. */
private fun episodesContent(
    episodes: List<Channel>,
    lang: Lang,
    onEpisode: (Channel) -> Unit,
    scope: LazyListScope,
) {
    // Episodes are paired with keys derived from their URLs; the pair's first element is used as
    // the item key.
    val keyed = episodes.withStableKeys { it.url }
    scope.items(keyed.size, key = EpisodeItemsKeyFn({ it.first }, keyed)) { index ->
        EpisodeItemContent(keyed, lang, onEpisode)(this, index)
    }
}

/**
 * İzleme platformları ekranı.
 */

@Composable
private fun PlatformSeriesRow(
    series: Series,
    channel: Channel,
    seasons: List<Int>,
    selectedSeason: Int?,
    episodes: List<Channel>,
    lang: Lang,
    onSeasonSelected: (Int) -> Unit,
    onChannelClick: (Channel) -> Unit,
) {
    // This overload takes precomputed seasons and episodes, plus a channel used for the TMDb
    // lookup on click.
    val scope = rememberCoroutineScope()
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    Column(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .onFocusChanged { focused = it.isFocused }
                .tvFocusHighlight(focused, shape, 1.02f)
                .clickable { scope.launch { loadSeriesDetails(channel) } },
        ) {
            // Shows the series' key string ("name|group").
            Text(
                text = seriesKey(series),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(
                    start = Dimens.spaceLg,
                    top = 14.dp,
                    end = Dimens.spaceLg,
                    bottom = 8.dp,
                ),
            )
            // İlk sezonu seç
            Text(
                text = t("season", lang),
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier
                    .clickable { seasons.firstOrNull()?.let { onSeasonSelected(it) } }
                    .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
            )
            // Chips are keyed by season number; a season missing from the map shows 0 episodes.
            LazyRow {
                items(seasons, key = { it }) { season ->
                    SeasonChip(
                        season = season,
                        episodeCount = series.seasons[season]?.size ?: 0,
                        selected = season == selectedSeason,
                        lang = lang,
                        onClick = { onSeasonSelected(season) },
                    )
                }
            }
        }
        LazyRow {
            // Episodes are keyed by their URL-based stable key and drawn as compact cards with the
            // name shown, no plot and no progress.
            items(episodes.withStableKeys { it.url }, key = { it.first }) { (_, episode) ->
                Box(modifier = Modifier.clickable { onChannelClick(episode) }) {
                    ChannelCard(
                        channel = episode,
                        showCategoryTag = false,
                        showName = true,
                        showPlot = false,
                        watchProgress = 0f,
                        compact = true,
                        selected = false,
                        lang = lang,
                        anySelected = false,
                    )
                }
            }
        }
    }
}

/**
 * A season button showing its number and episode count; a season missing from the series' seasons
 * shows 0 episodes.
 */
@Composable
private fun SeasonChip(
    season: Int,
    episodeCount: Int,
    selected: Boolean,
    lang: Lang,
    onClick: () -> Unit,
) {
    // Focus comes from onFocusChanged and changes the scale and border.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    val primary = MaterialTheme.colorScheme.primary
    // When selected, the chip gets a primary-tinted shadow, a 2 dp primary border and a primary
    // gradient; focus overrides only the border.
    Column(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape, 1.07f)
            .then(
                if (selected) {
                    Modifier.shadow(
                        Dimens.elevationRaised,
                        shape,
                        ambientColor = primary.copy(alpha = 0.6f),
                        spotColor = primary.copy(alpha = 0.6f),
                    )
                } else {
                    Modifier
                },
            )
            .clip(shape)
            .border(
                if (focused) Dimens.focusBorderWidth else if (selected) 2.dp else 1.dp,
                when {
                    focused -> Color.White.copy(alpha = 0.82f)
                    selected -> primary
                    else -> Color.White.copy(alpha = 0.14f)
                },
                shape,
            )
            .background(
                if (selected) {
                    Brush.verticalGradient(listOf(primary.copy(alpha = 0.55f), primary.copy(alpha = 0.28f)))
                } else {
                    Brush.verticalGradient(listOf(Color(0xFF1A1C25), Color(0xFF13141B)))
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm),
    ) {
        // Example: season 2 shows "2. " followed by the translated season word.
        Text(
            text = "$season. ${t("season", lang)}",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // The count line is brighter on the selected chip.
        Text(
            text = "$episodeCount ${t("episode", lang)}",
            color = Color.White.copy(alpha = if (selected) 0.85f else 0.64f),
            fontSize = 11.sp,
        )
    }
}

/** Looks up the series' details (TMDb) for the channel's series title; null when unavailable. */
private suspend fun loadSeriesDetails(channel: Channel): MovieInfo? =
    if (!TMDbRepository.isConfigured()) null
    else runCatching { TMDbRepository.findMovieInfo(channel.seriesName ?: channel.name, true, true) }.getOrNull()

/**
 * A channel or episode card: its image (or initial), the group as a tag, the name, an episode and
 * year line, and a watch-progress bar. Compact cards are narrower; the selected card is outlined and
 * the others dim while one is selected.
 */
@Composable
private fun ChannelCard(
    channel: Channel,
    showCategoryTag: Boolean,
    showName: Boolean,
    showPlot: Boolean,
    watchProgress: Float,
    compact: Boolean,
    selected: Boolean,
    lang: Lang,
    anySelected: Boolean,
) {
    // Compact cards are 180 dp wide, others 240 dp; both keep a 16:9 image.
    val shape = RoundedCornerShape(Dimens.radiusMd)
    val primary = MaterialTheme.colorScheme.primary
    // While any card is selected, unselected cards are drawn at 60% alpha.
    Column(
        modifier = Modifier
            .width(if (compact) 180.dp else 240.dp)
            .padding(end = Dimens.spaceSm)
            .alpha(if (anySelected && !selected) 0.6f else 1f),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(shape)
                .border(if (selected) 2.dp else 1.dp, if (selected) primary else Color.White.copy(alpha = 0.14f), shape)
                .background(Color(0xFF15151E)),
        ) {
            // Without a logo, the first letter of the name is drawn, upper-cased, in the centre.
            if (channel.logo.isNotBlank()) {
                AsyncImage(model = channel.logo, contentDescription = channel.name,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text(channel.name.take(1).uppercase(), modifier = Modifier.align(Alignment.Center),
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // The group tag is drawn only when asked for and the group is not blank.
            if (showCategoryTag && channel.group.isNotBlank()) {
                Text(channel.group, color = Color.White, fontSize = 11.sp, maxLines = 1,
                    modifier = Modifier.align(Alignment.TopStart).padding(Dimens.spaceXs)
                        .background(Color(0x99000000), RoundedCornerShape(Dimens.radiusPill))
                        .padding(horizontal = Dimens.spaceSm))
            }
            // The progress is clamped to 0..1 before use. For example, 0.25 fills a quarter of the
            // width, 1.4 fills all of it, and 0 or less draws no bar.
            if (watchProgress > 0f) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(watchProgress.coerceIn(0f, 1f))
                    .height(3.dp).background(primary))
            }
        }
        // One-line name under the image, cut with an ellipsis.
        if (showName) {
            Text(channel.name, color = Color.White, fontSize = 13.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = Dimens.spaceXs))
        }
        if (showPlot) {
            // Builds up to two parts, the episode label and the year, dropping null ones. For
            // example, episode 3 and year 2021 give the translated episode word, then "3 · 2021".
            val meta = listOfNotNull(channel.episode?.let { "${t("episode", lang)} $it" }, channel.year?.toString())
            if (meta.isNotEmpty()) {
                Text(meta.joinToString(" · "), color = Color.White.copy(alpha = 0.64f), fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}

// region PlatformContentRow

@Composable
private fun PlatformContentRow(
    entries: List<PlatformRowEntry>,
    isFavorite: (Int) -> Boolean = { false },
    onLongClick: (Int) -> Unit = {},
    onClick: (Int) -> Unit
) {
    // Card size comes from the available width, so the row resizes with its container.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val sectionMaxWidth = maxWidth
        val gap = Dimens.spaceMd
        // Width for six cards per row, clamped, then enlarged and capped
        val autoCardWidth = ((sectionMaxWidth - (gap * 5f)) / 6f)
            .coerceIn(142.dp, 190.dp) * 1.12f
        // Worked example with a 16 dp gap: at 1200 dp, (1200 − 80) / 6 ≈ 186.7 dp, times 1.12 ≈
        // 209 dp. At 700 dp, 103.3 is raised to 142, giving about 159 dp. At 1600 dp, 253 is cut
        // to 190, giving about 212.8 dp.
        val cardW = autoCardWidth.coerceAtMost(214.dp)
        // Cards are landscape, 0.58 times as tall as they are wide; the row adds a small spacing
        // unit of height.
        val cardH = cardW * 0.58f
        val rowHeight = cardH + Dimens.spaceSm
        val horizontalInset = Dimens.spaceSm
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight),
            contentPadding = PaddingValues(
                start = horizontalInset,
                end = Dimens.spaceMd,
                top = Dimens.spaceXs,
                bottom = Dimens.spaceXs
            ),
            horizontalArrangement = Arrangement.spacedBy(gap)
        ) {
            // Entries are keyed by their id string. Only index 0 is drawn as featured, with the
            // thicker accent border.
            items(entries.size, key = { entries[it].id }) { idx ->
                val e = entries[idx]
                PlatformContentCard(
                    modifier = Modifier
                        .width(cardW)
                        .height(cardH),
                    entry = e,
                    featured = idx == 0,
                    isFavorite = isFavorite(idx),
                    onLongClick = { onLongClick(idx) },
                    onClick = { onClick(idx) }
                )
            }
        }
    }
}

// endregion

// region PlatformSectionLabel
@Composable
private fun PlatformSectionLabel(title: String, topPadding: Dp = Dimens.spaceXs) {
    // A short primary-coloured bar followed by the heading text; only the top padding varies
    // between callers.
    Row(
        modifier = Modifier.padding(top = topPadding, bottom = Dimens.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .height(18.dp)
                .width(4.dp)
                .clip(RoundedCornerShape(Dimens.radiusPill))
                .background(MaterialTheme.colorScheme.primary)
        )
        Spacer(modifier = Modifier.width(Dimens.spaceSm))
        Text(
            text = title,
            color = Color.White.copy(alpha = 0.96f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }
}


// endregion

@Composable
private fun PlatformCard(
    modifier: Modifier,
    platform: PlatformEngine.Platform,
    count: Int,
    selected: Boolean,
    lang: Lang,
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
    onClick: () -> Unit
) {
    // Focus state drives the scale, shadow and border below.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusXl)
    // Both gradient colours come from the platform definition; primary also tints the shadow, the
    // selected border and the accent bar.
    val primary = Color(platform.color)
    val secondary = Color(platform.color2)

    // The shadow comes before clip so it is not cut off; the four-stop gradient is stronger when
    // the card is selected.
    Box(
        modifier = modifier
            .onFocusChanged { isFocused = it.isFocused }
            .tvFocusHighlight(isFocused, shape, scale = 1.12f)
            .shadow(
                elevation = if (isFocused || selected) Dimens.elevationCard * 1.45f else Dimens.elevationCard,
                shape = shape,
                ambientColor = primary.copy(alpha = 0.58f),
                spotColor = primary.copy(alpha = 0.58f)
            )
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.13f),
                        primary.copy(alpha = if (selected) 0.3f else 0.2f),
                        Color(0xFF0E1017).copy(alpha = 0.9f),
                        secondary.copy(alpha = if (selected) 0.18f else 0.1f)
                    )
                )
            )
            .border(
                width = if (isFocused) Dimens.focusBorderWidth else if (selected) 2.dp else 1.dp,
                color = when {
                    // Border priority is focused white, then selected in the platform colour, then
                    // a faint white edge.
                    isFocused -> Color.White.copy(alpha = 0.84f)
                    selected -> primary
                    else -> Color.White.copy(alpha = 0.16f)
                },
                shape = shape
            )
            // A long press toggles the favorite; a plain click opens the platform.
            .combinedClickable(
                onLongClick = { onToggleFavorite() },
                onClick = { onClick() }
            )
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(Dimens.spaceMd),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives the logo all the height left after the two text lines and the
            // accent bar.
            PlatformLogo(
                platform,
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = Dimens.spaceSm)
            )
            Text(
                platformDisplayName(platform),
                color = Color.White.copy(alpha = 0.94f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            // Count of matched content for this platform, followed by a translated label.
            Text(
                "$count ${t("content_count_label", lang)}",
                color = Color.White.copy(alpha = 0.68f),
                fontSize = 12.sp,
                maxLines = 1
            )
            // Short accent bar in the platform colour under the count.
            Box(
                modifier = Modifier
                    .padding(top = Dimens.spaceXs)
                    .width(34.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(Dimens.radiusPill))
                    .background(primary)
            )
        }
        // Filled gold star when favourite, faint outline star otherwise.
        Text(
            if (isFavorite) "★" else "☆",
            modifier = Modifier.align(Alignment.TopEnd).padding(Dimens.spaceSm),
            color = if (isFavorite) Color(0xFFFFC400) else Color.White.copy(alpha = 0.72f),
            fontSize = 18.sp
        )
    }
}

/**
 * Copies the focus event's isFocused into the holder that PlatformSeriesRow reads for its border.
 */
internal fun onPlatformCardFocus(state: MutableState<Boolean>, it: FocusState) {
    setPlatformCardFocused(state, it.isFocused)
}

private fun setPlatformCardFocused(state: MutableState<Boolean>, focused: Boolean) {
    state.value = focused
}

private fun isCardFocused(state: MutableState<Boolean>): Boolean = state.value

/**
 * Runs the given action straight away, on the caller's thread.
 */
internal fun runPlatformCardClick(action: () -> Unit) {
    action()
}

internal fun runPlatformCardSelect(action: () -> Unit) {
    action()
}

/**
 * Chooses between a bundled logo drawable and a coloured text wordmark, by platform id.
 */
@Composable
private fun PlatformLogo(platform: PlatformEngine.Platform, modifier: Modifier = Modifier) {
    // Text colour used when the platform has no bundled logo drawable
    val fallbackColor = when (platform.id) {
        "netflix" -> Color(0xFFE50914)
        "prime" -> Color(0xFF20A7E8)
        "tabii" -> Color(0xFF54E6A5)
        "dmax" -> Color(0xFFED1C24)
        "tod" -> Color(0xFFFFC400)
        "youtube" -> Color(0xFFFF3D3D)
        else -> Color.White
    }

    // Content is centred in whatever size the caller gives.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Logo drawable paired with the fraction of the card width it fills
        val logo = when (platform.id) {
            "disney" -> R.drawable.platform_logo_disney to 0.72f
            "hbomax" -> R.drawable.platform_logo_hbomax to 0.76f
            "hulu" -> R.drawable.platform_logo_hulu to 0.55f
            "netflix" -> R.drawable.platform_logo_netflix to 0.78f
            "paramount" -> R.drawable.platform_logo_paramount to 0.60f
            "prime" -> R.drawable.platform_logo_prime to 0.80f
            "tabii" -> R.drawable.platform_logo_tabii to 0.74f
            else -> null
        }
        // The image fills the chosen fraction of the width and 76% of the height; ContentScale.Fit
        // keeps the logo's own proportions.
        if (logo != null) {
            Image(
                painter = painterResource(logo.first),
                contentDescription = platformDisplayName(platform),
                modifier = Modifier
                    .fillMaxWidth(logo.second)
                    .fillMaxHeight(0.76f),
                alignment = Alignment.Center,
                contentScale = ContentScale.Fit
            )
        } else {
            // Platforms with no drawable show their wordmark in the fallback colour, on one line.
            Text(
                text = platform.wordmark,
                color = fallbackColor,
                fontSize = 27.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

/**
 * Two ids get fixed display names; every other platform uses its wordmark.
 */
private fun platformDisplayName(platform: PlatformEngine.Platform): String = when (platform.id) {
    "netflix" -> "Netflix"
    "prime" -> "Prime Video"
    else -> platform.wordmark
}

// Episode tile: thumbnail with an episode badge, title below; highlights in the primary color when focused.
@Composable
private fun EpisodeCard(
    ep: Channel,
    lang: Lang,
    onClick: () -> Unit,
) {
    // Focus is tracked on the thumbnail only and changes the scale, shadow and title colour.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    val gold = MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier.width(220.dp),
    ) {
        // The focus, shadow and click modifiers sit on the thumbnail box, so the caption below is
        // not part of the clickable area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 10f)
                .onFocusChanged { focused = it.isFocused }
                .tvFocusHighlight(focused = focused, shape = shape, 1.12f)
                .shadow(
                    elevation = if (focused) Dimens.elevationFocus else 0.dp,
                    shape = shape, ambientColor = gold, spotColor = gold,
                )
                .clip(shape)
                .background(
                    brush = Brush.linearGradient(listOf(Color(0xFF2A2A3A), Color(0xFF15151E)))
                )
                .clickable { onClick() },
        ) {
            // With no logo, only the gradient and the badge are drawn.
            if (ep.logo.isNotBlank()) {
                AsyncImage(
                    model = ep.logo,
                    contentDescription = ep.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Episode number badge
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(Dimens.spaceSm)
                    .background(Color(0x99000000), RoundedCornerShape(Dimens.radiusPill))
                    .padding(horizontal = Dimens.spaceSm, vertical = Dimens.spaceXxs),
            ) {
                // A null episode number is shown as "-".
                Text(
                    "${t("episode", lang)} ${ep.episode ?: "-"}",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(Dimens.spaceXs))
        // The title turns the primary colour and semi-bold while the thumbnail has focus.
        Text(
            ep.name,
            color = if (focused) gold else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
        )
    }
}

// Folds Turkish letters to their ASCII base and lowercases the rest, for search matching.
private fun String.platformSearchNormalize(): String =
    buildString(length) {
        // Maps each character to exactly one character, so the output has the same length as the
        // input. For example, "ŞİIR" becomes "siir", and dotless ı matches i.
        for (ch in this@platformSearchNormalize) {
            append(
                when (ch) {
                    'İ', 'I', 'ı' -> 'i'
                    'Ğ', 'ğ' -> 'g'
                    'Ü', 'ü' -> 'u'
                    'Ş', 'ş' -> 's'
                    'Ö', 'ö' -> 'o'
                    'Ç', 'ç' -> 'c'
                    else -> ch.lowercaseChar()
                },
            )
        }
    }

/**
 * The hint text is chosen here for Turkish and used as is for every other language; it does not go
 * through t().
 */
private fun platformSearchHint(lang: Lang): String = when (lang) {
    Lang.TR -> "Platform içinde ara..."
    else -> "Search in platform..."
}

@Composable
private fun PlatformSearchBar(query: String, onQueryChange: (String) -> Unit, lang: Lang) {
    // Focus state drives the border width and alpha of the whole bar.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Dimens.spaceSm, bottom = Dimens.spaceSm)
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape, focusedScale = 1f)
            .clip(shape)
            .border(
                if (focused) Dimens.focusBorderWidth else 1.dp,
                Color.White.copy(alpha = if (focused) 0.82f else 0.16f),
                shape,
            )
            .background(Color(0xFF12141A))
            .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceMd),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🔍", fontSize = 16.sp)
        Spacer(Modifier.width(Dimens.spaceSm))
        Box(modifier = Modifier.weight(1f)) {
            // Single-line field that reports every edit to onQueryChange; the text shown is always
            // the query passed in.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The hint is drawn over the empty field, in the same box, while the query is empty.
            if (query.isEmpty()) {
                Text(platformSearchHint(lang), color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp, maxLines = 1)
            }
        }
        // The clear button exists only while there is text. Its focus state is remembered inside
        // this branch, so it resets each time the button reappears.
        if (query.isNotEmpty()) {
            var clearFocused by remember { mutableStateOf(false) }
            val clearShape = RoundedCornerShape(Dimens.radiusPill)
            Spacer(Modifier.width(Dimens.spaceSm))
            Text(
                "✕",
                modifier = Modifier
                    .onFocusChanged { clearFocused = it.isFocused }
                    .tvFocusHighlight(clearFocused, clearShape, focusedScale = 1.07f)
                    .clip(clearShape)
                    .clickable { onQueryChange("") }
                    .padding(Dimens.spaceXs),
                color = if (clearFocused) Color.White else Color.White.copy(alpha = 0.7f),
                fontSize = 16.sp,
            )
        }
    }
}

// Small state helpers and event callbacks used by the search bar, the platform and season
// selection, and the content row filter.
fun searchBarFocusChanged(isFocusedState: MutableState<Boolean>, focusState: FocusState) {
    // Uses hasFocus, which is also true when a child holds focus; searchFieldFocusChanged uses
    // isFocused, which is true only for the node itself.
    setSearchFieldFocus(isFocusedState, focused = focusState.hasFocus)
}

/**
 * Reads the stored focus flag.
 */
private fun readSearchFieldFocus(isFocusedState: MutableState<Boolean>): Boolean = isFocusedState.value

private fun setSearchFieldFocus(isFocusedState: MutableState<Boolean>, focused: Boolean) {
    isFocusedState.value = focused
}

fun searchFieldFocusChanged(isFocusedState: MutableState<Boolean>, focusState: FocusState) {
    setSearchFieldFocus(isFocusedState, focused = focusState.isFocused)
}

/**
 * Clearing is reported as an empty string through the same text callback.
 */
fun clearSearchText(onSearchTextChange: (String) -> Unit) {
    onSearchTextChange("")
}

// Default row filter: no entry is marked.
fun rejectRowEntry(rowIndex: Int): Boolean = false

/**
 * Writes the platform into the given state holder.
 */
fun setSelectedPlatform(selectedPlatform: MutableState<Platform>, platform: Platform) {
    selectedPlatform.value = platform
}

/**
 * The pair holds a series key and a season number; null means no season is open.
 */
fun setSelectedSeason(seasonState: MutableState<Pair<String, Int>?>, selection: Pair<String, Int>?) {
    seasonState.value = selection
}

/**
 * Writes the query into the given state holder.
 */
private fun setSearchQuery(searchQuery: MutableState<String>, query: String) {
    searchQuery.value = query
}

/**
 * Reads the index and counts pair out of the given State.
 */
private fun readMatchIndex(matchIndex: State<Pair<MatchIndex, Map<String, Int>>>): Pair<MatchIndex, Map<String, Int>> {
    return matchIndex.value
}

/**
 * Writes the TMDb info into the given holder; null is allowed.
 */
private fun setHeroInfo(heroInfo: MutableState<MovieInfo?>, info: MovieInfo?) {
    heroInfo.value = info
}

/** Platform satırları için yardımcı veri yapısı. */
private data class PlatformRowEntry(
    val id: String,
    val title: String,
    val imageUrl: String,
    val year: Int?
)

// Her platform icin bir kart ekler; kartin lambda'lari platform degismedikce ayni referansla hatirlanir.
internal fun LazyListScope.platformCardItems(
    items: List<PlatformEngine.Platform>,
    cardWidth: Dp,
    cardHeight: Dp,
    counts: Map<String, Int>,
    currentPlatform: PlatformEngine.Platform?,
    lang: Lang,
    selected: MutableState<PlatformEngine.Platform?>,
    expanded: MutableState<Boolean>,
) {
    /**
     * Cards here have no explicit keys, so they are identified by position in the list.
     */
    items(items) { p ->
        val m = Modifier.width(cardWidth).height(cardHeight)
        // A platform missing from counts shows 0.
        val count = counts[p.id] ?: 0
        val active = p.id == currentPlatform?.id
        // Read on every composition of the card, so the star follows the store.
        val fav = PlatformFavoritesStore.isFavorite(p.id)
        val onToggleFavorite: () -> Unit =
            remember(p) {
                PlatformFavoriteAction(p)
            }
        val onSelect: () -> Unit =
            remember(p) {
                // Keyed only on p, so the captured selected and expanded holders are the ones from
                // the composition in which this platform first appeared.
                PlatformSelectAction(p, selected, expanded)
            }
        PlatformCard(m, p, count, active, lang, fav, onToggleFavorite, onSelect)
    }
}

/** The long press of a card built by [platformCardItems]: toggles the platform's favourite flag. */
private fun PlatformFavoriteAction(p: PlatformEngine.Platform): () -> Unit = PlatformFavoriteToggle(p)

/** The click of a card built by [platformCardItems]: selects the platform and closes the open row. */
private fun PlatformSelectAction(
    p: PlatformEngine.Platform,
    selected: MutableState<PlatformEngine.Platform?>,
    expanded: MutableState<Boolean>,
): () -> Unit = {
    selected.value = p
    expanded.value = false
}

/**
 * Holds the arguments for one platform row; invoke renders the card at a given index so the same
 * object can serve every index.
 */
class PlatformItemsContent(private val items: List<PlatformEngine.Platform>, private val cardWidth: Dp, private val cardHeight: Dp, private val counts: Map<String, Int>, private val selectedPlatform: PlatformEngine.Platform?, private val lang: Lang, private val selectedState: MutableState<PlatformEngine.Platform?>, private val expandedState: MutableState<Pair<String, Int>?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items; the lazy row only passes indexes below items.size.
        val p = items[index]
        // Both card handlers are remembered per platform, so the card gets the same lambda
        // instances while p stays the same.
        val onToggleFavorite = remember(p) { PlatformFavoriteToggle(p) }
        val onSelect = remember(p) { PlatformSelectAndCollapse(p, selectedState, expandedState) }
        // The card is marked selected when its id equals the selected platform's id, and favourite
        // when the store says so.
        PlatformCard(Modifier.width(cardWidth).height(cardHeight), p, counts[p.id] ?: 0, p.id == selectedPlatform?.id,
            lang, PlatformFavoritesStore.isFavorite(p.id), onToggleFavorite, onSelect)
    }
}

/**
 * Renders one series row and connects its season chips to the single shared expanded key.
 */
class SeriesItemsContent(private val items: List<Series>, private val lang: Lang, private val onPlay: (Channel) -> Unit, private val expandedState: MutableState<Pair<String, Int>?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Must match seriesKey: "name|group".
        val key = s.name + "|" + s.groupTitle
        // The expanded pair applies only when its key is this series, so at most one series row
        // has an open season.
        val ex = expandedState.value?.takeIf { it.first == key }
        // Remembered per series key; it is built from the key and the shared expandedState.
        val onExpand: (Int) -> Unit = remember(key) { SeasonExpansionToggle(key, expandedState) }
        // Wraps onPlay and is rebuilt only when onPlay changes.
        val onPlayEpisode: (Channel) -> Unit = remember(onPlay) { { ep: Channel -> onPlay(ep) } }
        PlatformSeriesRow(s, lang, ex?.second,
            onExpand, onPlayEpisode)
    }
}

/**
 * Renders the season chip at an index within one series' sorted season list.
 */
class SeriesItemContent(
    private val items: List<Int>,
    private val series: Series,
    private val expandedSeason: Int?,
    private val lang: Lang,
    private val onSeasonToggle: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        // A season with no entry in the map shows 0 episodes.
        val episodes = series.seasons[season]
        val episodeCount = episodes?.size ?: 0
        // Reuse the remembered click handler unless the callback or season changed
        val onClick: () -> Unit = remember(onSeasonToggle, season) { SeasonChipClick(onSeasonToggle, season) }
        // The chip is selected when its season is the one currently expanded for this series.
        SeasonChip(
            season = season,
            episodeCount = episodeCount,
            selected = expandedSeason == season,
            lang = lang,
            onClick = onClick
        )
    }
}

/**
 * Renders the episode card at an index within the keyed episode list.
 */
class EpisodeItemContent(
    private val items: List<Pair<String, Channel>>,
    private val lang: Lang,
    private val onEpisode: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item is a (stable key, episode) pair; only the channel is passed on to the card.
        val episode = items[index]
        val channel = episode.second
        // Reuse the remembered click handler unless the callback or episode changed
        val onClick: () -> Unit = remember(onEpisode, channel) { EpisodeCardClick(onEpisode, channel) }
        // Clicking the card sends this episode to onEpisode.
        EpisodeCard(
            ep = channel,
            lang = lang,
            onClick = onClick
        )
    }
}
