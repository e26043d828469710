package com.eltedor.silatvpro

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.eltedor.silatvpro.data.CategoryManager
import com.eltedor.silatvpro.data.CategorySections
import com.eltedor.silatvpro.data.M3UEnrichment
import com.eltedor.silatvpro.data.world.WorldTvFavoritesStore
import com.eltedor.silatvpro.engine.GroupEngine
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.provider.BackPolicy
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.repository.LastLiveChannelStore
import com.eltedor.silatvpro.repository.WatchHistoryRepository
import com.eltedor.silatvpro.search.SmartSearch
import com.eltedor.silatvpro.security.PinManager
import com.eltedor.silatvpro.ui.theme.NavMenuController
import com.eltedor.silatvpro.update.UpdateManager
import kotlinx.coroutines.delay

@Composable
fun SilaTvApp(onReady: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val model = remember { MainViewModel(context.applicationContext) }
    val updateManager = remember { UpdateManager(context.applicationContext) }
    val updateState = updateManager.state.collectAsState()
    val successVersion = updateManager.successVersion.collectAsState()
    val pendingDialog = remember { mutableStateOf<Any?>(null) }
    // Splash kapanışı: yükleme başladıktan SONRA bittiğinde onReady bir kez çağrılır.
    var loadStarted by remember { mutableStateOf(false) }
    var splashDone by remember { mutableStateOf(false) }
    // Fires on each change of model.loading. onReady runs only once loading has been seen true and
    // then false. If loading is already false at first composition, nothing happens until a load
    // starts. splashDone stops later reloads from calling it again.
    LaunchedEffect(model.loading) {
        if (model.loading) loadStarted = true
        else if (loadStarted && !splashDone) {
            splashDone = true
            onReady()
        }
    }
    // Otomatik güncelleme kontrolü yalnız uygulama hazır olduktan sonra çalışır.
    LaunchedEffect(splashDone) { if (splashDone) updateManager.checkAutomaticallyOnce() }
    // These stores are set up once, when the composable first enters composition.
    LaunchedEffect(Unit) {
        FavoritesRepository.init(context)
        WorldTvFavoritesStore.init(context)
        CategoryManager.init(context)
        PinManager.init(context)
        WatchHistoryRepository.init(context)
        LastLiveChannelStore.init(context)
    }
    val activeChannel = remember { mutableStateOf<Any?>(null) }
    val channelOpen = remember { mutableStateOf(false) }
    val channelQueue = remember { mutableStateOf(emptyList<Any>()) }
    val selectedMenu = remember { mutableStateOf(MenuItem.HOME) }
    val expandedKeys = remember { mutableStateOf(emptySet<Any>()) }
    val selectedGroup = remember { mutableStateOf("__ALL__") }
    val selectedSeries = remember { mutableStateOf<Series?>(null) }
    val pendingTarget = remember { mutableStateOf<Any?>(null) }
    val menuTarget = remember { mutableStateOf<Any?>(null) }
    val searchQuery = remember { mutableStateOf("") }
    val sectionQuery = remember { mutableStateOf("") }
    val sectionSearchOpen = remember { mutableStateOf(false) }
    val firstDialogOpen = remember { mutableStateOf(false) }
    val secondDialogOpen = remember { mutableStateOf(false) }
    val thirdDialogOpen = remember { mutableStateOf(false) }
    val settingsOpenNavigation = remember { mutableStateOf(false) }
    // Ayarlar dışına çıkılınca ayar navigasyonu kapanır.
    LaunchedEffect(selectedMenu.value) {
        if (selectedMenu.value != MenuItem.SETTINGS) settingsOpenNavigation.value = false
    }
    val historyVersion = WatchHistoryRepository.version
    // WatchHistoryRepository.version is read here and used as a key. Any history change therefore
    // recomputes hasHistory.
    val hasHistory = remember(model.channels, historyVersion) { WatchHistoryRepository.recent.isNotEmpty() }
    val searchFocus = remember { FocusRequester() }
    val pendingSearchFocus = remember { mutableStateOf(false) }
    // The flag is cleared before the request so that setting it true again can retrigger the
    // effect. runCatching absorbs the exception requestFocus throws when searchFocus is not
    // attached to a focusable node.
    LaunchedEffect(pendingSearchFocus.value) {
        if (pendingSearchFocus.value) {
            pendingSearchFocus.value = false
            runCatching { searchFocus.requestFocus() }
        }
    }
    val lang = model.lang
    LaunchedEffect(Unit) {
        model.loadActiveSource(scope)
        // EPG loading is skipped when no EPG URL has been entered.
        if (model.epgUrlInput.isNotBlank()) model.loadEpgAuto(scope, model.epgUrlInput)
    }
    // Çıkış için ikinci geri basışı 2 sn bekler.
    val exitArmed = remember { mutableStateOf(false) }
    // Arming restarts this effect; after 2000 ms the second press no longer counts as an exit.
    LaunchedEffect(exitArmed.value) {
        if (exitArmed.value) {
            delay(2000)
            exitArmed.value = false
        }
    }
    // Seçili menü gizlenirse ana sayfaya dönülür.
    LaunchedEffect(NavMenuController.hidden) {
        // Changing the hidden set relaunches this effect. The group, series and section search are
        // reset along with the menu, so no stale selection from the hidden menu survives.
        if (NavMenuController.mustLeave(selectedMenu.value)) {
            selectedMenu.value = MenuItem.HOME
            selectedGroup.value = "__ALL__"
            selectedSeries.value = null
            sectionQuery.value = ""
            sectionSearchOpen.value = false
        }
    }
    val rootAction = BackPolicy.rootAction(
        selectedMenu.value == MenuItem.HOME,
        sectionSearchOpen.value || sectionQuery.value.isNotBlank(),
        exitArmed.value
    )
    // Compose gives back presses to the last enabled handler. So an open series is closed first,
    // then a selected group is cleared, and only then does the root action run. When the root
    // action is EXIT, every handler is disabled and the system back closes the activity.
    BackHandler(enabled = rootAction != BackPolicy.RootAction.EXIT) {
        handleRootBack(rootAction, context, lang, sectionQuery, sectionSearchOpen, selectedMenu, selectedGroup, selectedSeries, exitArmed)
    }
    BackHandler(enabled = selectedSeries.value != null) { selectedSeries.value = null }
    BackHandler(enabled = selectedSeries.value == null && selectedGroup.value != "__ALL__") { selectedGroup.value = "__ALL__" }

    val channelTypes = model.channelTypes
    val favoritesCount = FavoritesRepository.favorites.size
    val showGroupStrip = listOf(MenuItem.LIVE, MenuItem.SPORTS, MenuItem.MOVIES, MenuItem.ACESTREAM).contains(selectedMenu.value)
    // The first entry is always the translated "all" label. A size of 1 therefore means no group
    // is visible.
    val groups = remember(model.channels, selectedMenu.value, channelTypes, lang, CategoryManager.version) {
        if (!showGroupStrip) emptyList()
        else listOf(t("all", lang)) + CategoryManager.visible(selectedMenu.value, model.channels.filter { channel ->
            val type = channelTypes[channel.url] ?: GroupEngine.classify(channel)
            GroupEngine.belongsToMenu(channel, selectedMenu.value, type)
        }.map { it.group }.filter { it.isNotBlank() }.filterNot {
            // In Sports, a group is dropped when its last '|' segment is "haber" or "sinema". For
            // example, "TR | Sinema" gives "sinema".
            selectedMenu.value == MenuItem.SPORTS && it.substringAfterLast('|').trim().lowercase() in setOf("haber", "sinema")
        }.distinct().sorted())
    }
    val seriesCatalog = remember(model.channels, selectedMenu.value, CategoryManager.version) {
        if (selectedMenu.value == MenuItem.SERIES) M3UEnrichment.buildSeries(model.channels.filter { channel -> !channel.isLive && !CategoryManager.isHidden(MenuItem.SERIES, channel.group) && !GroupEngine.isDmaxContent(channel) }) else emptyList()
    }
    // Keyed per group name. The first channel in list order that has a logo supplies the logo.
    val groupLogos = remember(model.channels, selectedMenu.value) {
        // Menü-özel grup logoları: grupların kanallarındaki ilk logolu kanaldan.
        if (!showGroupStrip) emptyMap()
        else model.channels.filter { it.logo.isNotBlank() && it.group.isNotBlank() }
            .groupBy { it.group }
            .mapValues { (_, chs) -> chs.first().logo }
    }
    val groupCounts = remember(model.channels, selectedMenu.value, channelTypes) {
        // Menüdeki her grup için kanal sayısı.
        if (!showGroupStrip) emptyMap()
        else model.channels.filter { c ->
            val t = channelTypes[c.url] ?: GroupEngine.classify(c)
            GroupEngine.belongsToMenu(c, selectedMenu.value, t)
        }.filter { it.group.isNotBlank() }.groupingBy { it.group }.eachCount()
    }
    // Grup şeridi yalnız "Tümü" taşırken görünür gruplar varsa ya da Dizilerde bütün dizi grupları gizliyse true.
    val allGroupsHidden = remember(selectedMenu.value, groups, groupCounts, seriesCatalog, model.channels, channelTypes, CategoryManager.version) {
        when {
            // True when only "all" is shown while counted groups exist that are not blank and not
            // excluded from Sports.
            showGroupStrip -> groups.size <= 1 && groupCounts.keys.any {
                !(it.isBlank() || selectedMenu.value == MenuItem.SPORTS && CategorySections.excludedFromSports(it))
            }
            // Series has no group strip. An empty catalog counts as all hidden only if at least
            // one non-blank series group exists and every such group is hidden.
            selectedMenu.value == MenuItem.SERIES && seriesCatalog.isEmpty() -> {
                val seriesGroups = model.channels.asSequence()
                    .filter { channel ->
                        GroupEngine.belongsToMenu(channel, MenuItem.SERIES, channelTypes[channel.url] ?: GroupEngine.classify(channel))
                    }
                    .map { it.group }
                    .filter { it.isNotBlank() }
                    .toSet()
                seriesGroups.isNotEmpty() && seriesGroups.all { CategoryManager.isHidden(MenuItem.SERIES, it) }
            }
            else -> false
        }
    }
    // The index is rebuilt only when the channel list changes, not on each query.
    val smartSearchIndex = remember(model.channels) { SmartSearch.buildIndex(model.channels) }
    // A selected group bypasses the hidden-category check. Hidden categories are filtered out only
    // in the "__ALL__" view.
    val channelsAll = remember(model.channels, selectedMenu.value, selectedGroup.value, searchQuery.value, channelTypes, CategoryManager.version) {
        when (selectedMenu.value) {
            MenuItem.FAVORITES -> emptyList()
            MenuItem.HOME -> emptyList()
            MenuItem.SEARCH -> SmartSearch.search(smartSearchIndex, searchQuery.value)
            else -> model.channels.filter { channel ->
                val type = channelTypes[channel.url] ?: GroupEngine.classify(channel)
                GroupEngine.belongsToMenu(channel, selectedMenu.value, type)
            }.filter { channel ->
                selectedGroup.value == "__ALL__" || channel.group == selectedGroup.value
            }.filter { channel ->
                // "Tümü" görünümünde gizli kategorilerin kanalları listelenmez.
                selectedGroup.value != "__ALL__" || !CategoryManager.isHidden(selectedMenu.value, channel.group)
            }
        }
    }
    val layoutDirection = if (lang.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
        SilaTvAppContent(
            updateManager, lang, context, model, channelsAll, scope, showGroupStrip, groups, groupLogos, groupCounts,
            selectedMenu, selectedGroup, selectedSeries, sectionQuery, sectionSearchOpen, seriesCatalog, allGroupsHidden,
            channelTypes, favoritesCount, smartSearchIndex, searchFocus, hasHistory, firstDialogOpen, secondDialogOpen,
            settingsOpenNavigation, thirdDialogOpen, expandedKeys, pendingTarget, activeChannel, channelOpen, menuTarget,
            pendingDialog, searchQuery, channelQueue, updateState, successVersion, pendingSearchFocus
        )
    }
}
