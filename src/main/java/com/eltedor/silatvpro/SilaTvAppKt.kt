package com.eltedor.silatvpro

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.eltedor.silatvpro.engine.ContentType
import com.eltedor.silatvpro.engine.GroupEngine
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.provider.BackPolicy
import com.eltedor.silatvpro.update.UpdateManifest

// Small state readers and writers used by the app shell, the root back-action
// handler, and the group filter predicates.
internal fun emptyAction() = Unit

private fun readUpdateManifest(state: MutableState<UpdateManifest?>): UpdateManifest? = state.value

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSearchOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSearchOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedChannel(state: MutableState<Channel?>): Channel? = state.value

private fun isPlayerVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setPlayerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readChannels(state: MutableState<List<Channel>>): List<Channel> = state.value

private fun readMenuItem(state: MutableState<MenuItem>): MenuItem = state.value

private fun readMenuItems(state: MutableState<Set<MenuItem>>): Set<MenuItem> = state.value

private fun readGroupFilter(state: MutableState<String>): String = state.value

internal fun readSelectedSeries(state: MutableState<Series?>): Series? = state.value

private fun readSectionMenu(state: MutableState<MenuItem?>): MenuItem? = state.value

private fun readPreviewChannel(state: MutableState<Channel?>): Channel? = state.value

private fun readSearchQuery(state: MutableState<String>): String = state.value

private fun readSectionSearch(state: MutableState<String>): String = state.value

private fun isFavoritesOnly(state: MutableState<Boolean>): Boolean = state.value

private fun setFavoritesOnly(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSettingsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSettingsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoginOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setLoginOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPinPrompt(state: MutableState<Boolean>): Boolean = state.value

private fun setPinPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isEpgOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setEpgOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAboutOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAboutOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isExitHintArmed(state: MutableState<Boolean>): Boolean = state.value

private fun setExitHintArmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Applies one back-navigation result from BackPolicy to the shell state and touches only the
 * states passed in.
 */
internal fun handleRootAction(
    action: BackPolicy.RootAction,
    context: Context,
    lang: Lang,
    sectionSearch: MutableState<String>,
    favoritesOnly: MutableState<Boolean>,
    menuItem: MutableState<MenuItem>,
    groupFilter: MutableState<String>,
    selectedSeries: MutableState<Series?>,
    exitHintArmed: MutableState<Boolean>
) {
    when (action) {
        // Clearing the section search also turns off favorites-only, but the menu item, group
        // filter and selected series stay as they are.
        BackPolicy.RootAction.CLEAR_SECTION_SEARCH -> {
            setSectionSearch(sectionSearch, "")
            setFavoritesOnly(favoritesOnly, false)
        }
        BackPolicy.RootAction.GO_HOME -> {
            setMenuItem(menuItem, MenuItem.HOME)
            // "__ALL__" is the group-filter value that resetGroupFilter also writes; keep the two
            // in step.
            setGroupFilter(groupFilter, "__ALL__")
            setSelectedSeries(selectedSeries, null)
            setSectionSearch(sectionSearch, "")
            setFavoritesOnly(favoritesOnly, false)
            // Going home disarms the exit hint, so the next Back at home has to arm it again
            // before EXIT can follow.
            setExitHintArmed(exitHintArmed, false)
        }
        BackPolicy.RootAction.ARM_EXIT_HINT -> {
            setExitHintArmed(exitHintArmed, true)
            // Only Lang.TR gets the Turkish text; every other language gets English.
            Toast.makeText(context, if (lang == Lang.TR) "Çıkmak için tekrar Geri'ye basın" else "Press Back again to exit", Toast.LENGTH_SHORT).show()
        }
        // EXIT changes no state in this function, so leaving the app has to happen somewhere else.
        BackPolicy.RootAction.EXIT -> {
        }
    }
}

private fun clearSeriesSelection(state: MutableState<Series?>) {
    setSelectedSeries(state, null)
}

private fun resetGroupFilter(state: MutableState<String>) {
    setGroupFilter(state, "__ALL__")
}

private fun belongsToSeries(types: Map<String, ContentType>, channel: Channel): Boolean {
    // A type already stored for the channel's URL wins; classify runs only when the map has no
    // entry for that URL.
    return GroupEngine.belongsToMenu(channel, MenuItem.SERIES, types[channel.url] ?: GroupEngine.classify(channel))
}

private fun channelGroup(channel: Channel): String = channel.group

/**
 * Whitespace-only strings count as blank here, not only the empty string.
 */
private fun isNonBlank(value: String): Boolean = value.isNotBlank()
