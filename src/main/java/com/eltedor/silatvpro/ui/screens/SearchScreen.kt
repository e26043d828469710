/*
 * Builds the search screen: a text field bound to a query the caller owns, a button that opens an
 * online search dialog, and below them one of three states. A blank query shows recent searches, a
 * query with no results shows an empty state, and otherwise it shows category chips with counts
 * over a list filtered by category. The caller supplies both the query and the results through
 * `onQueryChange`. This screen only splits those results into categories locally. A query is saved
 * to `RecentSearchStore` when a channel is picked from the list, and the recent list is read again
 * when the store's `version` changes.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.EpgProgram
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.repository.RecentSearchStore
import com.eltedor.silatvpro.ui.components.EmptyState
import com.eltedor.silatvpro.ui.components.TvActionButton
import com.eltedor.silatvpro.ui.components.iconSearch
import com.eltedor.silatvpro.ui.dialog.OnlineSearchDialog

/**
 * A non-null `seriesName` always means series, whatever `isLive` says. Otherwise live or AceStream
 * means TV, and anything else is a movie, so each channel matches exactly one of these three. For
 * example, `seriesName` null, `isLive` false and `isAceStream` true gives TV.
 */
private fun sIsSeries(channel: Channel) = channel.seriesName != null
private fun sIsMovie(channel: Channel)  = channel.seriesName == null && !channel.isLive && !channel.isAceStream
private fun sIsTv(channel: Channel)     = channel.seriesName == null && (channel.isLive || channel.isAceStream)

@Composable
fun SearchScreen(
    searchQuery: String,
    onQueryChange: (String) -> Unit,
    results: List<Channel>,
    epgPrograms: List<EpgProgram>,
    lang: Lang,
    onSelect: (Channel) -> Unit
) {
    // This keeps the user's choice across recompositions even when that category later has no
    // results. The display falls back through `effectiveCat` without overwriting this value.
    var selectedCat by remember { mutableStateOf(SearchCat.ALL) }
    val context     = LocalContext.current

    // Oynatıcıyı açan her tıklamada sorguyu son aramalara düşür.
    val onChannelSelected = remember(searchQuery, context, onSelect) {
        { ch: Channel ->
            if (searchQuery.isNotBlank()) RecentSearchStore.add(context, searchQuery)
            // Because of the remember keys, the lambda is rebuilt when the query changes, so the
            // saved query is the one on screen at click time. A blank query is never saved.
            onSelect(ch)
        }
    }

    // This is set only by the text field's focus callback. It drives the row's background, border
    // width and colour, and the icon tint.
    var fieldFocused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (fieldFocused) MaterialTheme.colorScheme.surface
                else              MaterialTheme.colorScheme.surfaceVariant
            )
            .border(
                if (fieldFocused) 2.5.dp else 1.5.dp,
                if (fieldFocused) MaterialTheme.colorScheme.primary
                else              MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = iconSearch, contentDescription = t("search_hint", lang),
            modifier = Modifier.size(24.dp),
            tint = if (fieldFocused) MaterialTheme.colorScheme.primary
                   else              MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(12.dp))
        // `weight(1f)` gives the field all the row width left after the 24dp icon and the 12dp
        // spacer.
        Box(modifier = Modifier.weight(1f)) {
            // The hint is drawn under the field in the same `Box` and only while the query is
            // blank, so a query of only spaces still shows it.
            if (searchQuery.isBlank()) {
                Text(
                    text       = t("search_hint", lang),
                    color      = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize   = 16.sp
                )
            }
            // Edits go straight to the caller, so the field shows new text only once the caller
            // passes it back as `searchQuery`.
            BasicTextField(
                value         = searchQuery,
                onValueChange = onQueryChange,
                modifier      = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { fieldFocused = it.isFocused },
                singleLine    = true,
                textStyle     = TextStyle(
                    color    = MaterialTheme.colorScheme.onBackground,
                    fontSize = 16.sp
                )
            )
        }
    }

    // Çevrimiçi arama — yerel katalogda bulunmayan yayınları çevrimiçi kaynaklarda ara.
    var showOnlineSearch by remember { mutableStateOf(false) }
    // This label picks Turkish only for `Lang.TR` and English for every other language, without
    // going through `t()`.
    TvActionButton(
        text = "🌐 " + if (lang == Lang.TR) "Çevrimiçi kaynaklarda ara" else "Search online sources",
        onClick = { showOnlineSearch = true },
        modifier = Modifier.fillMaxWidth()
    )
    if (showOnlineSearch) {
        // `onPlay` is the raw `onSelect`, so playback started from the dialog does not add the
        // query to recent searches.
        OnlineSearchDialog(
            lang    = lang,
            initial = searchQuery,
            onDismiss = { showOnlineSearch = false },
            onPlay = onSelect
        )
    }

    if (searchQuery.isBlank()) {
        // Son aramalar: boş sorguda tıklanınca o sorgu yeniden ara.
        Spacer(Modifier.height(8.dp))
        val version  = RecentSearchStore.version
        // The stored list is re-read only when `RecentSearchStore.version` differs from the last
        // key, not on every recomposition.
        val recent   = remember(version) { RecentSearchStore.getAll(context) }
        if (recent.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    t("recent_searches", lang),
                    fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
                // A 999dp corner radius turns the clear button into a pill at any size.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .clickable { RecentSearchStore.clear(context) }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(
                        "🗑 " + t("clear", lang),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Tapping a row only replaces the query through `onQueryChange`. The caller is
            // expected to supply new results, and this screen then leaves the blank-query branch.
            recent.forEach { q ->
                RecentSearchRow(q) { onQueryChange(q) }
            }
        }
        // With a blank query the function stops here, so no chips or list appear even if `results`
        // is not empty.
        return
    }

    if (results.isEmpty()) {
        // With no results, the screen shows only this message, without chips.
        EmptyState(emoji = "🔍", message = t("no_results", lang))
        return
    }

    // Tab sayıları hesapla
    val counts = remember(results) {
        // The counts are recomputed only when `results` changes, and the favourite count comes
        // from `FavoritesRepository` at that moment. Because the three type predicates do not
        // overlap, the TV, film and series counts add up to `ALL`. For example, five results split
        // as 2 TV, 2 film and 1 series give `ALL` 5.
        mapOf(
            SearchCat.ALL    to results.size,
            SearchCat.TV     to results.count { sIsTv(it) },
            SearchCat.FILM   to results.count { sIsMovie(it) },
            SearchCat.SERIES to results.count { sIsSeries(it) },
            SearchCat.FAV    to results.count { FavoritesRepository.isFavorite(it) }
        )
    }

    // Seçili sekmenin sonuçta olmaması durumunda ALL'a dön
    val effectiveCat = if (selectedCat != SearchCat.ALL && (counts[selectedCat] ?: 0) == 0) SearchCat.ALL else selectedCat

    // For example, if FILM is selected and new results hold no films, `effectiveCat` becomes ALL.
    // `selectedCat` stays FILM, so the FILM tab is selected again once films come back.
    Spacer(Modifier.height(8.dp))

    // Kategori sekmeleri; boş kategoriler (ALL hariç) gösterilmez.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Chips appear in the order the `SearchCat` values are declared.
        SearchCat.values().forEach { cat ->
            val count = counts[cat] ?: 0
            // ALL always appears, and other chips only with a count above zero. This keeps a
            // selectable chip for `effectiveCat`.
            if (cat == SearchCat.ALL || count > 0) {
                // The highlight follows `effectiveCat`, not `selectedCat`, so it sits on the tab
                // that is actually shown.
                val isSel = cat == effectiveCat
                SearchCatChip(
                    label = t(cat.labelKey, lang),
                    count = count,
                    selected = isSel,
                    onSelect = { selectedCat = cat }
                )
            }
        }
    }

    Spacer(Modifier.height(8.dp))

    // These are the same predicates used for the counts, so a type chip's number equals the length
    // of the list shown under it.
    val filtered = when (effectiveCat) {
        SearchCat.ALL    -> results
        SearchCat.TV     -> results.filter { sIsTv(it) }
        SearchCat.FILM   -> results.filter { sIsMovie(it) }
        SearchCat.SERIES -> results.filter { sIsSeries(it) }
        SearchCat.FAV    -> results.filter { FavoritesRepository.isFavorite(it) }
    }

    // The list uses the wrapped callback, so picking a channel here saves the query before calling
    // `onSelect`.
    ChannelList(
        channels      = filtered,
        epgPrograms   = epgPrograms,
        lang          = lang,
        onSelect      = onChannelSelected
    )
}

/** Son aramalar listesindeki bir satır; tıkta o sorgu yeniden aranır. */
@Composable
private fun RecentSearchRow(query: String, onClick: () -> Unit) {
    // `onFocusChanged` comes before `clickable`, so it reports the focus of the focus target that
    // `clickable` adds. The row outlines only while focused, as on a remote-driven screen.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 3.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(10.dp))
            .border(
                if (focused) 2.dp else 0.dp,
                if (focused) MaterialTheme.colorScheme.primary else Color.Transparent,
                RoundedCornerShape(10.dp)
            )
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("🕘", fontSize = 14.sp)
        Spacer(Modifier.width(10.dp))
        Text(query, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
    }
}

@Composable
private fun SearchCatChip(
    label: String,
    count: Int,
    selected: Boolean,
    onSelect: () -> Unit
) {
    // Selection and focus are shown separately: selection sets the fill and text colours, while
    // focus adds only the 2dp border. A chip can therefore look both selected and focused.
    var focused by remember { mutableStateOf(false) }
    val bg = if (selected) MaterialTheme.colorScheme.primary
             else MaterialTheme.colorScheme.surfaceVariant
    val fg = if (selected) MaterialTheme.colorScheme.onPrimary
             else MaterialTheme.colorScheme.onSurface
    Box(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(999.dp))
            .border(
                width = if (focused) 2.dp else 0.dp,
                color = if (focused) MaterialTheme.colorScheme.primary else Color.Transparent,
                shape = RoundedCornerShape(999.dp)
            )
            .background(bg)
            .clickable(onClick = onSelect)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            text = "$label ($count)",
            color = fg,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
