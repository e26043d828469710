/*
 * Shows the favourites screen: the incoming list is filtered by the selected tab, reversed, and
 * laid out as either an adaptive poster grid or a row list, beside a fixed-width detail panel. Tab
 * chips show per-category counts, and a mode chip switches the layout through FavoritesViewMode.
 * Focusing a card writes it into a shared selection state that the detail panel reads. The panel
 * then looks up extra metadata from TMDbRepository, keyed by the channel URL. A click passes the
 * card to onSelect, and a long press launches a removal coroutine in the screen's scope.
 */
package com.eltedor.silatvpro.ui.screens

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.data.TMDbRepository
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.MovieInfo
import com.eltedor.silatvpro.ui.components.EmptyState
import com.eltedor.silatvpro.ui.components.autoAvatarColor
import com.eltedor.silatvpro.ui.components.withStableKeys
import com.eltedor.silatvpro.ui.theme.Dimens
import com.eltedor.silatvpro.ui.theme.FavoritesViewMode
import com.eltedor.silatvpro.ui.theme.cardGradientBottom
import com.eltedor.silatvpro.ui.theme.cardGradientTop
import com.eltedor.silatvpro.ui.theme.darkOutlineSoft
import kotlinx.coroutines.launch

/**
 * A channel counts as a series whenever seriesName is set, whatever its isLive or isAceStream
 * flags. The three predicates are mutually exclusive and together cover every channel, so the TV,
 * film and series counts always add up to the ALL count.
 */
private fun Channel.favIsSeries() = seriesName != null
private fun Channel.favIsTv() = seriesName == null && (isLive || isAceStream)
private fun Channel.favIsMovie() = seriesName == null && !isLive && !isAceStream

/**
 * Favori ekranı — dört sekme (Tümü / TV / Film / Dizi) + iki görünüm modu:
 *  • Dikey   — poster grid, sağda 240 dp detay paneli.
 *  • Yatay   — satır listesi, sağda detay paneli.
 */
@Composable
fun FavoritesScreen(favorites: List<Channel>, lang: Lang, onSelect: (Channel) -> Unit) {
    // The tab selection lives only in composition memory, so it goes back to ALL whenever the
    // screen re-enters composition.
    var tab by remember { mutableStateOf(FavTab.ALL) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on Unit, init runs once each time the screen enters composition. The effect runs after
    // composition, so the first frame reads whatever FavoritesViewMode.mode already holds.
    LaunchedEffect(Unit) { FavoritesViewMode.init(context) }
    val mode = FavoritesViewMode.mode

    // Filtering keeps the input order and reversed() then flips it, so the last entry of favorites
    // is shown first; e.g. favorites [A, B, C] on the ALL tab gives [C, B, A].
    val tabList = when (tab) {
        FavTab.ALL -> favorites
        FavTab.TV -> favorites.filter { it.favIsTv() }
        FavTab.FILM -> favorites.filter { it.favIsMovie() }
        FavTab.SERIES -> favorites.filter { it.favIsSeries() }
    }.reversed()

    Column(modifier = Modifier.fillMaxSize().padding(top = 8.dp)) {
        // ── Üst satır: tab chip'leri (sol) + görünüm modu chip'i (sağ) ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Counts come from the unfiltered favorites, not tabList, so each chip shows its
                // own category size even while another tab is active.
                FavTab.values().forEach { option ->
                    val count = when (option) {
                        FavTab.ALL -> favorites.size
                        FavTab.TV -> favorites.count { it.favIsTv() }
                        FavTab.FILM -> favorites.count { it.favIsMovie() }
                        FavTab.SERIES -> favorites.count { it.favIsSeries() }
                    }
                    FavTabChip(label = option.labelKey.t(lang), count = count,
                        selected = option == tab, onSelect = { tab = option })
                }
            }
            // The inner chip row takes weight(1f), which pushes the mode chip to the right edge
            // after this 8 dp gap.
            Spacer(Modifier.width(8.dp))
            ViewModeChip(mode = mode, lang = lang,
                onToggle = { FavoritesViewMode.toggle(context) })
        }
        Spacer(Modifier.height(12.dp))

        // If the current tab is empty, the empty state replaces the whole body. return@Column
        // skips the selection state, the removal callback and both layouts; changing tab or
        // receiving new favourites recomposes this block.
        if (tabList.isEmpty()) {
            EmptyState(
                icon = "⭐",
                title = "no_favorites".t(lang),
                subtitle = "no_favorites_hint".t(lang),
            )
            return@Column
        }

        // Sekme ya da liste boyu değişince seçim ilk öğeye sıfırlanır.
        val selected = remember(tab, tabList.size) { mutableStateOf(tabList.firstOrNull()) }

        // Launched in this screen's scope, so a removal still running when the screen leaves
        // composition is cancelled. The list also holds World TV favourites, so the removal
        // covers both stores.
        val removeFav: (Channel) -> Unit = { item ->
            scope.launch { removeFavorite(item) }
        }

        // Either layout takes weight(1f) of this row, so the detail panel keeps its fixed 240 dp
        // after the 16 dp spacer.
        Row(modifier = Modifier.fillMaxSize()) {
            when (mode) {
                FavoritesViewMode.Mode.VERTICAL -> {
                    // Dikey poster grid + sağda detay paneli.
                    val keyed = withStableKeys(tabList) { it.url }
                    // Adaptive(130.dp) fits as many columns of at least 130 dp as the width
                    // allows; e.g. 600 dp of width with 12 dp gaps gives (600+12)/(130+12) ≈ 4.3,
                    // so four columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 130.dp),
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Each item's key is the first element of the pair built by withStableKeys
                        // from the channel URLs, and the channel itself is the second element.
                        // Stable keys let the grid keep per-item state when items move.
                        items(keyed.size, key = { keyed[it].first }) { i ->
                            val ch = keyed[i].second
                            // Focus only moves the panel selection. Opening the item needs a
                            // click, and removing it needs a long press.
                            FavoritePoster(
                                channel = ch,
                                onFocused = { selected.value = ch },
                                onClick = { onSelect(ch) },
                                onRemove = { removeFav(ch) },
                            )
                        }
                    }
                }
                FavoritesViewMode.Mode.HORIZONTAL -> {
                    // Satır listesi + sağda detay paneli.
                    val keyed = withStableKeys(tabList) { it.url }
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Uses the same key scheme as the grid, so switching modes shows the same
                        // items in the same reversed order.
                        items(keyed.size, key = { keyed[it].first }) { i ->
                            val ch = keyed[i].second
                            FavoriteRow(
                                channel = ch,
                                onFocused = { selected.value = ch },
                                onClick = { onSelect(ch) },
                                onRemove = { removeFav(ch) },
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.width(16.dp))
            // Sağ detay paneli — seçili öğenin bilgileri.
            FavoriteInfoPanel(channel = selected.value, lang = lang)
        }
    }
}

/**
 * The chip tracks focus locally to draw a 2 dp primary border. Selection is owned by the caller
 * and only changes the background, text colour and font weight.
 */
@Composable
private fun FavTabChip(
    label: String,
    count: Int,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Clip comes before border, background and clickable so the fill and ripple follow the pill
    // shape. Padding comes last, so the padded area is also clickable.
    Box(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(999.dp))
            .border(
                if (focused) 2.dp else 0.dp,
                if (focused) MaterialTheme.colorScheme.primary else Color.Transparent,
                RoundedCornerShape(999.dp),
            )
            .background(if (selected) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onSelect)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        // The count is appended in parentheses; e.g. a label of "TV" with a count of 3 renders as
        // "TV (3)".
        Text(
            text = "$label ($count)",
            color = if (selected) MaterialTheme.colorScheme.onPrimary
                    else MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun ViewModeChip(
    mode: FavoritesViewMode.Mode,
    lang: Lang,
    onToggle: () -> Unit,
) {
    // Unlike the tab chips, this chip never changes colour. Only its label changes when toggled,
    // and focus still adds the border.
    var focused by remember { mutableStateOf(false) }
    // Etiket = şu anki mod (kullanıcının seçmiş olduğu görünüm modu).
    val label = if (mode == FavoritesViewMode.Mode.VERTICAL) {
        "▦ " + "view_vertical".t(lang)
    } else {
        "▭ " + "view_horizontal".t(lang)
    }
    Box(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(999.dp))
            .border(
                if (focused) 2.dp else 0.dp,
                if (focused) MaterialTheme.colorScheme.primary else Color.Transparent,
                RoundedCornerShape(999.dp),
            )
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}

/**
 * Yatay görünüm satırı — solda mini poster, sağda ad + rating + yıl.
 */
@Composable
internal fun FavoriteRow(
    channel: Channel,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    // onFocused fires only when a row gains focus, never when it loses it. The detail panel
    // therefore keeps showing the last focused row after focus leaves the list.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { f ->
                focused = f.isFocused
                if (f.isFocused) onFocused()
            }
            .clip(RoundedCornerShape(10.dp))
            .border(
                if (focused) 3.dp else 0.dp,
                if (focused) MaterialTheme.colorScheme.primary else Color.Transparent,
                RoundedCornerShape(10.dp),
            )
            .background(if (focused) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onRemove,
            )
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mini poster is 72 dp wide, and an aspect ratio of 0.68 makes it about 72 / 0.68 ≈
        // 106 dp tall. The avatar colour shows behind a logo that is loading or fails to load.
        Box(
            modifier = Modifier
                .width(72.dp)
                .aspectRatio(0.68f)
                .clip(RoundedCornerShape(8.dp))
                .background(autoAvatarColor(channel.name)),
            contentAlignment = Alignment.TopStart,
        ) {
            // isNotBlank means a logo made only of whitespace also falls back to the initial
            // letter.
            if (channel.logo.isNotBlank()) {
                AsyncImage(
                    model = channel.logo, contentDescription = channel.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Shows the first character after trimming, upper-cased; e.g. "  bbc one"
                    // shows "B", and a name that is blank after trimming shows "?".
                    Text(
                        channel.name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                        color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            // maxLines = 2 caps long names so rows stay roughly the same height.
            Text(
                text = channel.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Top) {
                if (channel.rating != null) {
                    // %.1f rounds to one decimal, e.g. 7.26 shows as "⭐ 7.3". format uses the
                    // default locale, so the decimal separator may be a comma.
                    Text(
                        "⭐ %.1f".format(channel.rating),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                // The bullet appears only when both rating and year exist, so a row with only a
                // year shows no leading separator.
                if (channel.rating != null && channel.year != null)
                    Text("  •  ", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                channel.year?.let {
                    Text(it.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────
//  Dikey görünüm: poster grid (Adaptive 130.dp), aspectRatio 0.68, overlay
//  başlık + rating + yıl. Sağda 240.dp detay paneli.
// ─────────────────────────────────────────────────────────────────────────

/** Dikey poster kartı. */
@Composable
internal fun FavoritePoster(
    channel: Channel,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    // Focus animates the card to 108% size over 120 ms and back to 100% when focus leaves.
    var focused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.08f else 1.0f,
        animationSpec = tween(durationMillis = 120),
        label = "favScale",
    )
    // scale comes first in the chain, so the border, image and overlay all grow together. Scaling
    // only affects drawing, not layout, so a focused card overlaps part of the 12 dp grid gaps
    // instead of pushing its neighbours.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.68f)
            .scale(scale)
            .onFocusChanged { f ->
                focused = f.isFocused
                if (f.isFocused) onFocused()
            }
            .clip(RoundedCornerShape(10.dp))
            .border(
                if (focused) 3.dp else 0.dp,
                if (focused) MaterialTheme.colorScheme.primary else Color.Transparent,
                RoundedCornerShape(10.dp),
            )
            .combinedClickable(
                onClick = onClick,
                onLongClick = onRemove,    // Uzun basış → favorilerden çıkar
            )
            .background(autoAvatarColor(channel.name)),
        contentAlignment = Alignment.TopStart,
    ) {
        // A blank logo falls back to a 40 sp initial, larger than the row's 24 sp because the
        // poster is bigger.
        if (channel.logo.isNotBlank()) {
            AsyncImage(
                model = channel.logo,
                contentDescription = channel.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    channel.name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                    color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        // Alt başlık overlay
        Column(modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color(0xE6000000))
                )
            )
            .padding(start = 6.dp, top = 16.dp, end = 6.dp, bottom = 6.dp),
        ) {
            // The overlay's gradient fades from transparent to dark, with 16 dp of top padding, so
            // the white name and metadata stay readable over any poster.
            Text(channel.name, color = Color.White, fontSize = 12.sp, maxLines = 2)
            Row {
                if (channel.rating != null) {
                    Text(
                        "⭐ %.1f".format(channel.rating),
                        color = Color.White, fontSize = 11.sp,
                    )
                }
                // This uses the same rule as the row view: the separator appears only when both
                // rating and year are present.
                if (channel.rating != null && channel.year != null) {
                    Text("  •  ", color = Color.White, fontSize = 11.sp)
                }
                channel.year?.let {
                    Text(it.toString(), color = Color.White, fontSize = 11.sp)
                }
            }
        }
    }
}

/** Sağ detay paneli — 240.dp genişlik, gradient zemin, soft border;
 *  başlık, TMDB derecesi, yıl, türler, süre, ipucu satırları. */
@Composable
private fun FavoriteInfoPanel(channel: Channel?, lang: Lang) {
    // A null selection still takes the panel's full 240 dp, so the list beside it does not change
    // width.
    if (channel == null) {
        // Paneli boş bırakma — eşit boşluk için placeholder genişliği.
        Spacer(Modifier.width(240.dp))
        return
    }
    // info is remembered per URL. A newly selected channel therefore starts at null and shows its
    // own name and rating until its lookup finishes, instead of the previous channel's data.
    var info by remember(channel.url) { mutableStateOf<MovieInfo?>(null) }
    // The effect restarts whenever the URL changes. TV channels, and any channel when the
    // repository is not configured, skip the lookup. Any Exception becomes null, so the panel
    // falls back to the channel's own fields.
    LaunchedEffect(channel.url) {
        info = if (!TMDbRepository.isConfigured() || channel.favIsTv()) null
        else try {
            TMDbRepository.findMovieInfo(
                channel.name, channel.favIsSeries(), true,
            )
        } catch (_: Exception) { null }
    }
    Column(
        modifier = Modifier
            .width(240.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        cardGradientTop,
                        cardGradientBottom,
                    )
                )
            )
            .border(Dimens.hairline, darkOutlineSoft, RoundedCornerShape(12.dp))
            .padding(16.dp),
    ) {
        // The TMDB title is used only if it is present and not blank; otherwise the channel name
        // is shown.
        Text(
            text = info?.title?.takeIf { it.isNotBlank() } ?: channel.name,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 3,
        )
        // The rating prefers TMDB's value and falls back to the channel's own; e.g. info null and
        // channel.rating 6.0 shows "⭐ 6.0", and both null hides the line.
        Spacer(Modifier.height(10.dp))
        (info?.rating ?: channel.rating)?.let {
            Text("⭐ %.1f".format(it), fontSize = 15.sp)
            Spacer(Modifier.height(6.dp))
        }
        // The year always comes from the channel, never from the looked-up info.
        channel.year?.let {
            Text(it.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            Spacer(Modifier.height(6.dp))
        }
        // isNullOrBlank on the nullable chain hides this line when info is null, genres is null or
        // genres is blank.
        if (!info?.genres.isNullOrBlank()) {
            Text("🎭 ${info?.genres}", fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
        }
        // Runtime appears only when the lookup supplies it, followed by the localized minute unit.
        info?.runtimeMinutes?.let {
            Text("⏱ $it " + "min_unit".t(lang), fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
        }
        // This weighted spacer pushes the two hint lines to the bottom of the panel. It works only
        // because the column uses fillMaxHeight.
        Spacer(Modifier.weight(1f))
        Text(
            "select_hint".t(lang),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "🗑 " + "fav_longpress_remove".t(lang),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}
