package com.eltedor.silatvpro.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import com.eltedor.silatvpro.engine.PlatformEngine.MatchIndex
import com.eltedor.silatvpro.engine.PlatformEngine.Platform
import com.eltedor.silatvpro.model.MovieInfo

// Small state helpers and event callbacks used by the search bar, the platform and season
// selection, and the content row filter.
fun searchBarFocusChanged(isFocusedState: MutableState<Boolean>, focusState: FocusState) {
    // hasFocus is true while the bar or any child inside it holds focus, so moving focus into the
    // text field keeps the bar marked focused.
    setSearchBarFocus(isFocusedState, focused = focusState.hasFocus)
}

private fun readSearchFieldFocus(isFocusedState: MutableState<Boolean>): Boolean = isFocusedState.value

private fun setSearchFieldFocus(isFocusedState: MutableState<Boolean>, focused: Boolean) {
    isFocusedState.value = focused
}

fun searchFieldFocusChanged(isFocusedState: MutableState<Boolean>, focusState: FocusState) {
    // isFocused is true only for this node itself, unlike the hasFocus check used for the whole
    // bar.
    setSearchFieldFocus(isFocusedState, focused = focusState.isFocused)
}

fun clearSearchText(onSearchTextChange: (String) -> Unit) {
    // The caller owns the text, so clearing goes through its callback.
    onSearchTextChange("")
}

// Default row filter: no entry is marked.
fun rejectRowEntry(rowIndex: Int): Boolean = false

fun setSelectedPlatform(selectedPlatform: MutableState<Platform>, platform: Platform) {
    selectedPlatform.value = platform
}

/**
 * Passing null leaves no season selected.
 */
fun setSelectedSeason(selectedRound: MutableState<Pair<String, Int>?>, selection: Pair<String, Int>?) {
    selectedRound.value = selection
}

private fun setSearchQuery(searchQuery: MutableState<String>, query: String) {
    searchQuery.value = query
}

private fun readMatchIndex(matchIndex: State<Pair<MatchIndex, Map<String, Int>>>): Pair<MatchIndex, Map<String, Int>> {
    return matchIndex.value
}

private fun setHeroInfo(heroInfo: MutableState<MovieInfo?>, info: MovieInfo?) {
    heroInfo.value = info
}
