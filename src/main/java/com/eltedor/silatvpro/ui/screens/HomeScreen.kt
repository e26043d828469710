package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.engine.ContentType
import com.eltedor.silatvpro.engine.GroupEngine
import com.eltedor.silatvpro.engine.PlatformEngine
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.menuLabelText
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.repository.LastLiveChannelStore
import com.eltedor.silatvpro.repository.WatchHistoryRepository
import com.eltedor.silatvpro.ui.components.AutoLogo
import com.eltedor.silatvpro.ui.components.ChannelPoster
import com.eltedor.silatvpro.ui.components.PosterCard
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import com.eltedor.silatvpro.ui.theme.Dimens
import com.eltedor.silatvpro.ui.theme.HomeLayoutController
import com.eltedor.silatvpro.ui.theme.HomeRowRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Rows shown per poster or live row.
private const val HOME_ROW_LIMIT = 20

/**
 * TV home page: the rows of [HomeLayoutController.visibleRows] top to bottom (hero, last live
 * channel, continue watching, recently watched, favourites, latest series, platforms, latest
 * movies, live channels). A row with nothing to show is left out. [favoritesVersion] changes when
 * the favourites change, so the rows that read them are built again.
 */
@Composable
fun HomeScreen(
    channels: List<Channel>,
    channelTypes: Map<String, ContentType>,
    favoritesVersion: Int,
    loading: Boolean,
    lang: Lang,
    onNavigate: (MenuItem) -> Unit,
    onPlay: (Channel) -> Unit,
    onOpenDetail: (Channel) -> Unit,
    lastUpdate: String?,
) {
    if (loading && channels.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(Modifier.height(Dimens.spaceMd))
                Text(t("loading", lang))
            }
        }
        return
    }
    val scope = rememberCoroutineScope()
    val typeOf: (Channel) -> ContentType = { channelTypes[it.url] ?: GroupEngine.classify(it) }
    val historyVersion = WatchHistoryRepository.version
    val byUrl = remember(channels) { channels.associateBy { it.url } }

    val continueItems = remember(byUrl, historyVersion) {
        WatchHistoryRepository.getContinueWatching().take(HOME_ROW_LIMIT).map { e ->
            val ch = byUrl[e.url] ?: Channel(e.name, e.group, e.url, e.logo, isLive = false)
            HomeMediaItem(ch, e.name, ch.logo.ifBlank { e.logo }, ch.year, e.percent, ch.rating)
        }
    }
    val recentItems = remember(byUrl, historyVersion) {
        WatchHistoryRepository.getRecent().take(HOME_ROW_LIMIT).map { e ->
            val ch = byUrl[e.url] ?: Channel(e.name, e.group, e.url, e.logo, isLive = false)
            HomeMediaItem(ch, e.name, ch.logo.ifBlank { e.logo }, ch.year, null, ch.rating)
        }
    }
    val favoriteItems = remember(favoritesVersion, FavoritesRepository.favorites.size) {
        FavoritesRepository.favorites.filterNot { FavoritesRepository.isSeriesFav(it) }
            .take(HOME_ROW_LIMIT)
            .map { HomeMediaItem(it, it.name, it.logo, it.year, null, it.rating) }
    }
    val latestMovies = remember(channels, channelTypes) {
        channels.filter { !it.isLive && typeOf(it) == ContentType.MOVIES }
            .sortedByDescending { it.year ?: 0 }
            .take(HOME_ROW_LIMIT)
            .map { HomeMediaItem(it, it.name, it.logo, it.year, null, it.rating) }
    }
    val latestSeries = remember(channels, channelTypes) {
        M3UEnrichment.buildSeries(channels.filter { !it.isLive && typeOf(it) == ContentType.SERIES })
            .mapNotNull { s ->
                val episodes = s.seasons.values.flatten()
                val rep = episodes.firstOrNull() ?: return@mapNotNull null
                HomeSeriesEntry(s, episodes.maxOfOrNull { it.year ?: 0 } ?: 0, rep)
            }
            .sortedByDescending { it.year }
            .take(HOME_ROW_LIMIT)
    }
    val liveChannels = remember(channels, channelTypes) {
        channels.filter { it.isLive && !it.isAceStream && typeOf(it) == ContentType.LIVE }.take(HOME_ROW_LIMIT)
    }
    val lastLive = remember(channels) { LastLiveChannelStore.resolve(channels) }
    var platforms by remember { mutableStateOf(emptyList<HomePlatformEntry>()) }
    LaunchedEffect(channels) { platforms = withContext(Dispatchers.Default) { homePlatformsAll(channels) } }
    // The hero is the first thing to resume, else the newest movie, series or favourite.
    val hero = remember(continueItems, latestMovies, latestSeries, favoriteItems) {
        continueItems.firstOrNull()?.let { HomeHero(it.channel, HomeHeroKind.CONTINUE, it.progress, it.title) }
            ?: latestMovies.firstOrNull()?.let { HomeHero(it.channel, HomeHeroKind.MOVIE) }
            ?: latestSeries.firstOrNull()?.let { HomeHero(it.representative, HomeHeroKind.SERIES, title = it.series.name) }
            ?: favoriteItems.firstOrNull()?.let { HomeHero(it.channel, HomeHeroKind.FAVORITE) }
    }
    // A movie opens its details, anything else plays.
    val openMedia: (HomeMediaItem) -> Unit = { item ->
        if (!item.channel.isLive && typeOf(item.channel) == ContentType.MOVIES && item.progress == null) onOpenDetail(item.channel)
        else onPlay(item.channel)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = Dimens.spaceSm),
        verticalArrangement = Arrangement.spacedBy(Dimens.rowSpacing)
    ) {
        if (lastUpdate != null) {
            item(key = "last_update") {
                Text(lastUpdate, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        for (row in HomeLayoutController.visibleRows) {
            when (row) {
                HomeRowRules.HERO -> hero?.let { h ->
                    item(key = row) {
                        HomeHeroCard(h, lang, { onPlay(h.channel) }, { scope.launch { toggleHeroFavorite(h) } })
                    }
                }
                HomeRowRules.LAST_LIVE -> lastLive?.let { ch ->
                    item(key = row) { HomeLiveRow(t("home_last_live", lang), listOf(ch), onPlay) }
                }
                HomeRowRules.CONTINUE -> if (continueItems.isNotEmpty()) item(key = row) {
                    PosterRow(t("home_continue", lang), continueItems, "", onPlay = { onPlay(it.channel) })
                }
                HomeRowRules.RECENT -> if (recentItems.isNotEmpty()) item(key = row) {
                    PosterRow(t("home_recent", lang), recentItems, "", onPlay = openMedia)
                }
                HomeRowRules.FAVORITES -> if (favoriteItems.isNotEmpty()) item(key = row) {
                    PosterRow(menuLabelText(MenuItem.FAVORITES, lang), favoriteItems, "", onPlay = openMedia)
                }
                HomeRowRules.LATEST_SERIES -> if (latestSeries.isNotEmpty()) item(key = row) {
                    PosterRow(
                        t("home_latest_series", lang),
                        latestSeries.map { HomeMediaItem(it.representative, it.series.name, it.series.posterUrl, it.year.takeIf { y -> y > 0 }) },
                        "",
                        onPlay = { onNavigate(MenuItem.SERIES) }
                    )
                }
                HomeRowRules.PLATFORMS -> if (platforms.isNotEmpty()) item(key = row) {
                    HomePlatformRow(menuLabelText(MenuItem.PLATFORMS, lang), platforms) { onNavigate(MenuItem.PLATFORMS) }
                }
                HomeRowRules.LATEST_MOVIES -> if (latestMovies.isNotEmpty()) item(key = row) {
                    PosterRow(t("home_latest_movies", lang), latestMovies, t("new_badge", lang), onPlay = { onOpenDetail(it.channel) })
                }
                HomeRowRules.LIVE -> if (liveChannels.isNotEmpty()) item(key = row) {
                    HomeLiveRow(menuLabelText(MenuItem.LIVE, lang), liveChannels, onPlay)
                }
            }
        }
    }
}

/** Platforms with at least one matching channel, in [PlatformEngine.platforms] order. */
internal suspend fun visibleHomePlatforms(channels: List<Channel>): List<HomePlatformEntry> {
    val counts = PlatformEngine.counts(channels)
    return PlatformEngine.platforms.mapNotNull { p ->
        val n = counts[p.id] ?: 0
        if (n > 0) HomePlatformEntry(p, n) else null
    }
}

@Composable
private fun HomeRowTitle(title: String) {
    Text(
        title,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = Dimens.spaceSm)
    )
}

@Composable
private fun HomeHeroCard(hero: HomeHero, lang: Lang, onPlay: () -> Unit, onToggleFavorite: () -> Unit) {
    val shape = RoundedCornerShape(Dimens.radiusLg)
    Box(
        Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(Color(0xFF1B1D2A), Color(0xFF3A2E6E))))
    ) {
        ChannelPoster(hero.channel.logo, Modifier.fillMaxSize())
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Color(0xB3000000))
                .padding(Dimens.spaceLg)
        ) {
            Text(hero.title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            hero.progress?.let { p ->
                Spacer(Modifier.height(Dimens.spaceXs))
                LinearProgressIndicator(progress = { p }, modifier = Modifier.width(240.dp))
            }
            Spacer(Modifier.height(Dimens.spaceSm))
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spaceSm)) {
                HomeHeroButton("\u25B6 " + t("play", lang), onPlay)
                val fav = FavoritesRepository.isFavorite(hero.channel)
                HomeHeroButton(if (fav) "\u2605 " + t("remove_favorite", lang) else "\u2606 " + t("add_favorite", lang), onToggleFavorite)
            }
        }
    }
}

@Composable
private fun HomeHeroButton(text: String, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusPill)
    Text(
        text,
        color = Color.White,
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape, Dimens.focusScaleButton)
            .clip(shape)
            .background(if (focused) MaterialTheme.colorScheme.primary else Color(0x33FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceSm)
    )
}

@Composable
private fun PosterRow(title: String, items: List<HomeMediaItem>, newBadgeText: String, onPlay: (HomeMediaItem) -> Unit) {
    val keyed = remember(items) { items.mapIndexed { i, it -> i.toLong() to it } }
    Column {
        HomeRowTitle(title)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(Dimens.cardSpacing), contentPadding = PaddingValues(horizontal = Dimens.spaceSm)) {
            items(
                count = keyed.size,
                key = PosterRowKeySelector({ (it as Pair<*, *>).first!! }, keyed),
                contentType = PosterRowContentTypeSelector(PosterRowDefaultContentType, keyed)
            ) { index ->
                PosterRowItemContent(keyed, Dimens.posterStdW, Dimens.posterStdH, newBadgeText, onPlay)(this, index)
            }
        }
    }
}

@Composable
internal fun PosterMediaCard(item: HomeMediaItem, posterW: Dp, posterH: Dp, newBadgeText: String, onClick: () -> Unit) {
    Box(Modifier.width(posterW).height(posterH)) {
        PosterCard(item.title, item.imageUrl, item.rating, item.year, onClick = onClick)
        if (newBadgeText.isNotEmpty()) {
            Text(
                newBadgeText,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(Dimens.spaceXs)
                    .background(Color(0xFFC62828), RoundedCornerShape(Dimens.radiusSm))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            )
        }
        item.progress?.let { p ->
            LinearProgressIndicator(progress = { p }, modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp))
        }
    }
}

@Composable
private fun HomeLiveRow(title: String, channels: List<Channel>, onPlay: (Channel) -> Unit) {
    val keyed = remember(channels) { channels.mapIndexed { i, it -> i.toLong() to it } }
    Column {
        HomeRowTitle(title)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(Dimens.cardSpacing), contentPadding = PaddingValues(horizontal = Dimens.spaceSm)) {
            items(
                count = keyed.size,
                key = HomeLiveRowKeySelector({ (it as Pair<*, *>).first!! }, keyed),
                contentType = HomeLiveRowContentTypeSelector(HomeLiveRowDefaultContentType, keyed)
            ) { index ->
                HomeLiveRowItemContent(keyed, onPlay)(this, index)
            }
        }
    }
}

@Composable
internal fun HomeLiveCard(channel: Channel, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    Row(
        Modifier
            .width(220.dp)
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(Dimens.spaceMd),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AutoLogo(channel.name, channel.logo, 40.dp)
        Spacer(Modifier.width(Dimens.spaceSm))
        Column {
            Text(channel.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (channel.group.isNotBlank()) {
                Text(channel.group, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun HomePlatformRow(title: String, entries: List<HomePlatformEntry>, onClick: () -> Unit) {
    Column {
        HomeRowTitle(title)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(Dimens.cardSpacing), contentPadding = PaddingValues(horizontal = Dimens.spaceSm)) {
            items(
                count = entries.size,
                key = HomePlatformRowKeySelector({ (it as HomePlatformEntry).platform.id }, entries),
                contentType = HomePlatformRowContentTypeSelector(HomePlatformRowDefaultContentType, entries)
            ) { index ->
                HomePlatformRowItemContent(entries, onClick)(this, index)
            }
        }
    }
}

@Composable
internal fun HomePlatformCard(entry: HomePlatformEntry, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    Box(
        Modifier
            .size(width = 180.dp, height = 100.dp)
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape, Dimens.focusScaleCard)
            .clip(shape)
            .background(Brush.linearGradient(listOf(Color(entry.platform.color), Color(entry.platform.color2))))
            .clickable(onClick = onClick)
            .padding(Dimens.spaceMd)
    ) {
        Text(entry.platform.wordmark, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
        Text(entry.count.toString(), color = Color.White, fontSize = 12.sp, modifier = Modifier.align(Alignment.BottomEnd))
    }
}
