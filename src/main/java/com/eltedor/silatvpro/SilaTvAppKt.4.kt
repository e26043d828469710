package com.eltedor.silatvpro

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.search.SmartSearch
import com.eltedor.silatvpro.ui.components.deleteIcon
import com.eltedor.silatvpro.ui.components.iconClose
import com.eltedor.silatvpro.ui.components.iconPower
import com.eltedor.silatvpro.ui.components.iconSearch
import com.eltedor.silatvpro.update.UpdateManifest

@Composable
private fun SearchToggleIcon(expanded: MutableState<Boolean>) {
    Icon(
        imageVector = if (isSearchOpen(expanded)) iconClose else iconSearch,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

@Composable
private fun ClearContinueIcon(lang: Lang) {
    Icon(
        imageVector = deleteIcon,
        contentDescription = t("clear_continue_desc", lang),
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

private fun showSearchBar(
    expanded: MutableState<Boolean>,
) {
    setSearchBarVisible(expanded, true)
}

private fun openSettingsReset(
    selectedMenu: MutableState<MenuItem>,
    category: MutableState<String>,
    selectedSeries: MutableState<Series?>,
    searchText: MutableState<String>,
    expanded: MutableState<Boolean>,
    resetPending: MutableState<Boolean>,
) {
    // This does the same resets as onMenuPicked for SETTINGS, and also raises resetPending, which
    // is set last.
    setSelectedMenu(selectedMenu, MenuItem.SETTINGS)
    // "__ALL__" is the category value written on every menu change here; any filter reading the
    // category must accept this exact string.
    setCategory(category, "__ALL__")
    setSelectedSeries(selectedSeries, null)
    setSearchText(searchText, "")
    setSearchExpanded(expanded, false)
    setResetPending(resetPending, true)
}

private fun showExitDialog(
    exitDialog: MutableState<Boolean>,
) {
    setExitDialogShown(exitDialog, true)
}

@Composable
private fun ExitIcon(lang: Lang) {
    Icon(
        imageVector = iconPower,
        contentDescription = t("exit_app", lang),
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

private fun readFlag(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun onSearchTextChanged(
    text: MutableState<String>,
    value: String,
) {
    setSearchText(text, value)
}

private fun onSearchFocusChanged(
    focused: MutableState<Boolean>,
    state: FocusState,
) {
    // This is written on every focus change, so the flag becomes false when focus leaves, not only
    // true when it arrives.
    writeFlag(focused, state.isFocused)
}

private fun matchesSearch(
    tokens: List<String>,
    channel: Channel,
): Boolean = SmartSearch.matches(channel.name, channel.seriesName, tokens)

private fun readStringSet(
    state: MutableState<Set<String>>,
): Set<String> = state.value

private fun readPageIndex(
    state: MutableState<Int>,
): Int = state.value

// ── Small UI-state commands ───────────────
private fun clearPendingMenu(pending: MutableState<MenuItem?>) {
    setPendingMenu(pending, null)
}

private fun addMenuItemToSet(
    menuSet: MutableState<Set<MenuItem>>,
    current: MutableState<MenuItem>,
) {
    // The menu set only grows here, and adding an item that is already present leaves it
    // unchanged.
    setMenuSet(menuSet, readMenuSet(menuSet) + readSelectedMenu(current))
}

private fun selectHome(current: MutableState<MenuItem>) {
    setSelectedMenu(current, MenuItem.HOME)
}

private fun copyMenuToPending(
    current: MutableState<MenuItem>,
    pending: MutableState<MenuItem?>,
) {
    setPendingMenu(pending, readSelectedMenu(current))
}

private fun onMenuPicked(
    current: MutableState<MenuItem>,
    category: MutableState<String>,
    selectedSeries: MutableState<Series?>,
    searchText: MutableState<String>,
    expanded: MutableState<Boolean>,
    item: MenuItem,
) {
    // Switching tabs drops the category, the selected series, the search text and the expanded
    // search, so the new tab opens unfiltered.
    setSelectedMenu(current, item)
    setCategory(category, "__ALL__")
    setSelectedSeries(selectedSeries, null)
    setSearchText(searchText, "")
    setSearchExpanded(expanded, false)
}

private fun openChannelFromList(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    // Open helpers set the channel first and then show the player, so the player is never made
    // visible while the previous channel is still selected.
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun queueChannel(
    pending: MutableState<Channel>,
    channel: Channel,
) {
    // Queue helpers only store the channel as pending and leave the player hidden.
    setPendingChannel(pending, channel)
}

private fun openChannelFromSearch(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun openChannelFromRecent(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun queueChannelFromGrid(
    pending: MutableState<Channel>,
    channel: Channel,
) {
    setPendingChannel(pending, channel)
}

private fun openResolvedChannel(
    viewModel: MainViewModel,
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    picked: Channel,
) {
    // This is the only open helper that passes the channel through resolveFreshChannel with the
    // view model's current list; the other openChannelFrom helpers show the channel exactly as
    // given.
    val fresh = resolveFreshChannel(viewModel.channels, picked)
    setSelectedChannel(selected, fresh)
    setPlayerVisible(showPlayer, true)
}

private fun openChannelFromCategory(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun openChannelFromFavorites(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun applyUpdateManifest(
    updateManifest: MutableState<UpdateManifest>,
    manifest: UpdateManifest,
) {
    setUpdateManifest(updateManifest, manifest)
}

private fun openChannelFromHistory(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun onQueryChanged(
    query: MutableState<String>,
    text: String,
) {
    setQuery(query, text)
}

private fun openChannelFromSeries(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun selectSeries(
    selectedSeries: MutableState<Series?>,
    series: Series,
) {
    setSelectedSeries(selectedSeries, series)
}

private fun clearSelectedSeries(
    selectedSeries: MutableState<Series?>,
) {
    setSelectedSeries(selectedSeries, null)
}

private fun openChannelFromBanner(
    selected: MutableState<Channel>,
    showPlayer: MutableState<Boolean>,
    channel: Channel,
) {
    setSelectedChannel(selected, channel)
    setPlayerVisible(showPlayer, true)
}

private fun onPageChanged(
    page: MutableState<Int>,
    value: Int,
) {
    setPageIndex(page, value)
}

private fun queueChannelFromBanner(
    pending: MutableState<Channel>,
    channel: Channel,
) {
    setPendingChannel(pending, channel)
}

private fun onFavoriteChannelPicked(
    viewModel: MainViewModel,
    current: MutableState<MenuItem>,
    selectedSeries: MutableState<Series?>,
    pending: MutableState<Channel>,
    fav: Channel,
) {
    // Series favorites are matched against series rebuilt from the current non-live channels, and
    // both the name and the group title must equal the favorite's seriesName and group; a match on
    // name alone is not enough.
    if (FavoritesRepository.isSeriesFav(fav)) {
        // Favorilenmiş dizi bölümü → o diziyi Diziler sekmesinde aç.
        // Dizi bulunamazsa kanalın kendisini kullan.
        val series = M3UEnrichment.buildSeries(viewModel.channels.filter { !it.isLive })
            .firstOrNull { it.name == fav.seriesName && it.groupTitle == fav.group }
        if (series != null) {
            // Unlike onMenuPicked, this switch to the Series tab leaves the category and the
            // search text as they are.
            setSelectedMenu(current, MenuItem.SERIES)
            setSelectedSeries(selectedSeries, series)
        } else {
            setPendingChannel(pending, fav)
        }
    } else {
        // Channels that are not series favorites always go to the pending slot and never open the
        // player directly from here.
        setPendingChannel(pending, fav)
    }
}
