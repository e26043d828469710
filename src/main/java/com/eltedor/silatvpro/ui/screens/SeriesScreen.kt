/*
 * Shows a TV series browser with two modes: with no selected series it shows a count header and a
 * poster grid, and with one selected it shows that series' detail page. The caller owns which
 * series is selected. The screen reports choices through onSeriesSelect, and the caller passes the
 * chosen series back as selectedSeries. The detail view keeps its own season choice, TMDb info and
 * focus state, each reset when the series changes. It sends the season up through onSeasonSelected
 * and episode clicks through onEpisodeSelected.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.data.AlternativeSources
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.ui.components.ChannelPoster
import com.eltedor.silatvpro.ui.components.TvActionButton
import kotlinx.coroutines.launch

// ─── Dizi Grid ────────────────────────────────────────────────────────────────

@Composable
fun SeriesScreen(
    seriesList: List<Series>,
    selectedSeries: Series?,
    lang: Lang,
    onSeriesSelect: (Series) -> Unit,
    onBack: () -> Unit,
    onEpisodeSelected: (Channel) -> Unit,
    onSeasonSelected: (Int) -> Unit = {}
) {
    // This screen never sets the selection itself; it switches to the detail only once the caller
    // passes a non-null series back.
    if (selectedSeries == null) {
        Text(t("group_count", lang) + ": " + seriesList.size, fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        SeriesGrid(series = seriesList) { onSeriesSelect(it) }
    } else {
        // Alternatif kaynaklar
        val alternatives = remember(selectedSeries, seriesList) {
            // Remembered on both the series and the list, so the alternatives are searched again
            // only when one of them changes, not on every recomposition.
            AlternativeSources.seriesAlternatives(selectedSeries, seriesList)
        }
        // Alternatives reuse onSeriesSelect, so opening one just replaces selectedSeries and the
        // detail restarts with that series' own remembered state.
        SeriesDetail(
            series = selectedSeries,
            lang = lang,
            onBack = onBack,
            onEpisodeSelected = onEpisodeSelected,
            onSeasonSelected = onSeasonSelected,
            alternatives = alternatives,
            onOpenAlternative = onSeriesSelect
        )
    }
}

/**
 * Lays series posters out in an adaptive grid and reports the tapped series through onSelect.
 */
@Composable
fun SeriesGrid(series: List<Series>, onSelect: (Series) -> Unit) {
    // Poster ayarı - yatay halde geniş, dikey halde küçük kart
    val horizontalCards = com.eltedor.silatvpro.ui.theme.AppearanceController.horizontalCards
    // The base width depends on card orientation (260dp wide or 118dp tall cards) and is passed
    // through gridMinSize. GridCells.Adaptive then fits as many columns as that minimum allows.
    val minWidth = com.eltedor.silatvpro.ui.theme.PosterSizeController.gridMinSize(if (horizontalCards) 260.dp else 118.dp)
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minWidth),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each item is keyed by the pair of name and groupTitle, so one series name in different
        // groups stays distinct. Each pair has to be unique within the list.
        items(series.size, key = { series[it].name to series[it].groupTitle }) { idx ->
            val item = series[idx]
            // Horizontal cards take their height from the column width at 16:9, while vertical
            // cards use a fixed 150dp height.
            Card(
                onClick = { onSelect(item) },
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (horizontalCards) Modifier.aspectRatio(16f / 9f)
                        else Modifier.height(150.dp)
                    ),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Box(Modifier.fillMaxSize()) {
                    ChannelPoster(item.posterUrl, Modifier.fillMaxSize())
                    // The title sits on a translucent black strip at the bottom of the poster so
                    // it stays readable, and it is cut to two lines.
                    Text(
                        text = item.name,
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .background(Color(0xAA000000))
                            .padding(8.dp)
                    )
                }
            }
        }
    }
}

@Composable
fun SeriesDetail(
    series: Series,
    lang: Lang,
    onBack: () -> Unit,
    onEpisodeSelected: (Channel) -> Unit,
    onSeasonSelected: (Int) -> Unit = {},
    alternatives: List<Series> = emptyList(),
    onOpenAlternative: (Series) -> Unit = {}
) {
    // Needed only by openTrailer in the info panel below.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Season numbers come out in ascending order; for example, keys {3, 1, 2} give [1, 2, 3].
    val seasons = remember(series) { series.seasons.keys.sorted() }
    // Starts on the lowest season, or 1 when there are none. Because it is remembered per series,
    // opening another series resets it.
    var selectedSeason by remember(series) { mutableStateOf(seasons.firstOrNull() ?: 1) }

    // Seçili sezonu dışarıya bildir.
    LaunchedEffect(series.name, series.groupTitle, selectedSeason) {
        // Runs on first display, on each season change and when the series name or group changes,
        // so the caller always knows the visible season.
        onSeasonSelected(selectedSeason)
    }

    // ── OTOMATİK TMDb ARAMASI: Dizi açılınca bilgileri çek.
    // TMDb yapılandırılmamışsa loading false kalır.
    val movieInfo = remember(series.name) { mutableStateOf<com.eltedor.silatvpro.model.MovieInfo?>(null) }
    // Starts as isConfigured() so the panel shows loading from the first frame, before the effect
    // runs. When TMDb is not configured, loading stays false and movieInfo stays null.
    val infoLoading = remember(series.name) {
        mutableStateOf(com.eltedor.silatvpro.data.TMDbRepository.isConfigured())
    }
    // Keyed on the name only, like the two states above. Moving to a series with the same name in
    // another group keeps the fetched info and makes no new request.
    LaunchedEffect(series.name) {
        if (com.eltedor.silatvpro.data.TMDbRepository.isConfigured()) {
            infoLoading.value = true
            // The result may be null; loading is cleared once the call returns either way.
            movieInfo.value = com.eltedor.silatvpro.data.TMDbRepository.findMovieInfo(
                rawTitle = series.name,
                isSeries = true
            )
            infoLoading.value = false
        }
    }

    // Favori: dizi, temsilî kanalının URL'si üzerinden favoriye alınır.
    val seriesRepresentative = remember(series) {
        // The favorite's identity is this channel's url, built from the name, group and poster.
        com.eltedor.silatvpro.repository.FavoritesRepository.seriesRepresentative(
            series.name, series.groupTitle, series.posterUrl)
    }
    // Membership is checked by url equality against the current favorites each time this composes.
    val isFavorite = com.eltedor.silatvpro.repository.FavoritesRepository.
        favorites.any { it.url == seriesRepresentative.url }

    // Remembered so the button gets the same lambda across recompositions. The toggle runs in the
    // composition's scope and is cancelled if the screen leaves.
    val toggleFavorite = remember<() -> Unit>(coroutineScope, seriesRepresentative) {
        { coroutineScope.launch {
            toggleFavoriteChannel(seriesRepresentative)
        } }
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← " + t("back", lang)) }
            Spacer(Modifier.width(12.dp))
            Text(series.name, fontSize = 22.sp)
            Spacer(Modifier.width(16.dp))
            // Odak alan favori anahtarı: DPAD merkez / Enter tuşları
            // favoriyi değiştirir.
            TvActionButton(
                label = t(if (isFavorite) "remove_favorite" else "add_favorite", lang),
                onClick = toggleFavorite,
                modifier = Modifier.onPreviewKeyEvent { ev ->
                    val native = ev.nativeKeyEvent
                    // These three keys are consumed on every action, down, up and repeat alike, so
                    // they do not also reach the button's own key handling.
                    if (native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                        native.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                        native.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        // Only the first key-down toggles, so holding the key does not flip the
                        // favorite again on auto-repeat.
                        if (native.action == android.view.KeyEvent.ACTION_DOWN &&
                            native.repeatCount == 0) toggleFavorite()
                        true
                    } else false
                },
                selected = isFavorite
            )
        }
        Spacer(Modifier.height(4.dp))

        // Dizi bilgi paneli: otomatik TMDb sonucu
        com.eltedor.silatvpro.ui.dialog.MovieInfoPanel(
            info = movieInfo.value,
            loading = infoLoading.value,
            lang = lang,
            onTrailerClick = { url -> if (url != null) com.eltedor.silatvpro.ui.dialog.openTrailer(context, url, lang) }
        )

        // Alternatif kaynaklar: bu diziyle aynı yapımı içeren diğer
        // listelerdeki dizilere atla
        if (alternatives.isNotEmpty()) {
            // This row appears only when at least one alternative was found.
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🔀 " + t("alt_sources_title", lang) + ":",
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items here have no key, so they are tracked by index.
                    items(alternatives.size) { i ->
                        val alt = alternatives[i]
                        // The count covers every season; for example, seasons of 10 and 8 episodes
                        // give 18.
                        val epCount = alt.seasons.values.sumOf { it.size }
                        // The cleaned group name is followed by the translated episode text, with
                        // its %d replaced by the count.
                        val label = com.eltedor.silatvpro.ui.components.cleanGroupDisplayName(alt.groupTitle) +
                            " · " + t("alt_episodes", lang).replace("%d", epCount.toString())
                        TvActionButton(
                            label = label,
                            onClick = { onOpenAlternative(alt) }
                        )
                    }
                }
            }
        }
        // Keeps a small gap before the season selector or episode list.
        Spacer(Modifier.height(6.dp))

        // Sezon seçici: yatay kaydırmalı chip'ler; seçili sezon vurgulanır.
        if (seasons.size > 1) {
            // Chips appear only for more than one season; with zero or one season, its episodes
            // show directly.
            val chipShape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp)
            LazyRow {
                // Season numbers are map keys, so they are unique item keys.
                items(seasons.size, key = { seasons[it] }) { idx ->
                    val s = seasons[idx]
                    val selected = s == selectedSeason
                    TvActionButton(
                        label = t("season_label", lang) + " $s",
                        selected = selected,
                        onClick = { selectedSeason = s },
                        shape = chipShape,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        // A missing season gives an empty list; for example, a series with no seasons selects 1
        // and shows no rows.
        val list = series.seasons[selectedSeason].orEmpty()

        // Bölüm satırları için küçük köşeli
        val epShape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)

        LazyColumn(
            // Listenin altında boşluk bırakılır.
            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 56.dp)
        ) {
            // Rows are keyed by the first element of each pair that withStableKeys builds from the
            // episode urls, and the episode is the second element.
            val keyedList = com.eltedor.silatvpro.ui.components.withStableKeys(list) { it.url }
            items(keyedList.size, key = { idx -> keyedList[idx].first }) { idx ->
                val ep = keyedList[idx].second
                // Focus is remembered per row item, so it follows that row's key.
                var focused by remember { mutableStateOf(false) }
                // Focus overrides the striping; otherwise even indexes (0, 2, …) get one dark tone
                // and odd indexes the other.
                val bg = if (focused) Color(0xFF2A2E3D)
                    else if (idx % 2 == 0) Color(0xFF171921) else Color(0xFF11131C)
                // clip comes before background so the fill has rounded corners. onFocusChanged
                // sits before clickable so it sees the focus that clickable provides, and the
                // padding lies inside the background.
                Column(
                    Modifier
                        // Satırın tamamı tıklanabilir.
                        .fillMaxWidth()
                        .clip(epShape)
                        .background(bg)
                        .onFocusChanged { focused = it.isFocused }
                        .clickable { onEpisodeSelected(ep) }
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    // Only the episode name is shown; the whole row reacts to clicks.
                    Text(
                        ep.name,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
