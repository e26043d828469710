/*
 * Shows a full-width dialog that manages categories. It first builds a base list: the ordered
 * "All" categories, one section's groups, the platforms that have content, or the world countries.
 * It then filters that list by a trimmed, case-insensitive query and draws one row per match. The
 * heavy lists are built with produceState away from the main thread, so a null base list means the
 * data is still loading and the loading state is shown. CategoryManager holds the hidden flags and
 * the order, and its version is read so that the lists and rows recompute after each change. The
 * bulk actions act only on the ids shown under the current query, and hiding them first asks for
 * confirmation. AllCategoriesHiddenPanel is a separate, stateless panel whose button hands control
 * to the caller.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.eltedor.silatvpro.data.CategoryManager
import com.eltedor.silatvpro.data.CategorySections
import com.eltedor.silatvpro.engine.ContentType
import com.eltedor.silatvpro.engine.GroupEngine
import com.eltedor.silatvpro.engine.PlatformEngine
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.menuLabel
import com.eltedor.silatvpro.i18n.menuLabelText
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.ConfirmDialog
import com.eltedor.silatvpro.ui.components.EmptyState
import com.eltedor.silatvpro.ui.components.LoadingState
import com.eltedor.silatvpro.ui.components.TvActionButton
import com.eltedor.silatvpro.ui.theme.Dimens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Kategori yönetimi: "Tümü" ya da seçili bölümün kategorilerini aramayla süzüp
 * toplu gösterme/gizleme ve sıralamayı sıfırlama diyaloğu.
 */
@Composable
fun CategoryManagementScreen(
    categories: List<String>,
    lang: Lang,
    onClose: () -> Unit,
    /** Kanallar ve içerik türleri: bölüm listeleri composition içinde değil, produceState ile hesaplanır. */
    channels: List<Channel> = emptyList(),
    channelTypes: Map<String, ContentType> = emptyMap(),
    // Başlangıçta seçili sekme: null = "Tümü".
    initialSection: MenuItem? = null,
) {
    // The context is read here during composition because loadWorldCountries runs inside a
    // producer coroutine, where composition locals cannot be read.
    val context = LocalContext.current
    val catVersion = CategoryManager.version   // sürüm değişince temel liste yeniden hesaplanır
    // The state is remembered without a key, so initialSection only sets the first tab. Later
    // changes to the parameter do not move the selection; the tab buttons do that.
    var selected by remember { mutableStateOf(initialSection) }

    // Ağır hesaplar composition DIŞINDA: önce null → yükleniyor gösterilir,
    // sonra hesap Dispatchers.Default/IO'dan döner.
    val lists by produceState<SectionLists?>(null, channels, channelTypes) {
        // withContext returns to the producer's own context, so value is assigned there rather
        // than on the Default pool.
        value = withContext(Dispatchers.Default) { buildSectionLists(channels, channelTypes) }
    }
    // Dünya ülke listesi IO'da yüklenir.
    val worldCountries by produceState<List<CatItem>?>(null) {
        value = withContext(Dispatchers.IO) { loadWorldCountries(context) }
    }

    // Bölüm seçiliyse o bölümün filtresiz listesi; seçili değilse "Tümü" kategorileri.
    val baseList: List<CatItem>? = remember(catVersion, selected, lists, worldCountries, categories) {
        when (val s = selected) {
            null -> CategoryManager.ordered(categories).map { CatItem(it, it) }
            MenuItem.PLATFORMS -> lists?.platforms
            MenuItem.WORLD_TV -> worldCountries
            else -> lists?.groups?.get(s)?.let { g ->
                CategoryManager.ordered(g).map { CatItem(it, it) }
            }
        }
    }

    var showConfirm by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }

    // Aramaya göre filtre (büyük/küçük harf duyarsız).
    // The query is trimmed, so a whitespace-only query shows the whole list. For example, " spor "
    // matches "Spor TV".
    val filtered = remember(baseList, query) {
        // While loading, orEmpty gives an empty source. The list area checks baseList for null
        // before filtered, so a list that is still loading is not shown as "no results".
        val src = baseList.orEmpty()
        val q = query.trim()
        if (q.isEmpty()) src else src.filter { it.label.contains(q, ignoreCase = true) }
    }
    // ids is recomputed on every composition from the visible rows. The bulk show action and the
    // hide confirmation therefore apply to exactly what the current query shows.
    val ids = filtered.map { it.id }

    // usePlatformDefaultWidth = false lets the 0.92 width and 0.9 height fractions below measure
    // against the whole window rather than the platform's default dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.9f)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(Dimens.radiusLg))
                .padding(Dimens.spaceLg)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("🗂 " + t("cat_mgmt", lang), Modifier.weight(1f),
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                TvActionButton(t("close", lang), onClose)
            }
            Text(t("cat_mgmt_desc", lang),
                Modifier.padding(top = Dimens.spaceXs, bottom = Dimens.spaceSm),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)

            // Bölüm sekmeleri (yalnız kanal varsa); "Tümü" seçiliyken tüm kategoriler.
            if (channels.isNotEmpty()) {
                // The row scrolls horizontally because the "All" tab plus every entry in
                // ALL_SECTIONS can be wider than the dialog.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                        .padding(bottom = Dimens.spaceSm),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spaceXs),
                ) {
                    // The count in this tab is the size of the incoming categories list, not of
                    // the ordered or filtered list.
                    TvActionButton(
                        "🗂 " + t("all", lang) + " (" + categories.size + ")",
                        onClick = { selected = null },
                        active = selected == null,
                    )
                    CategorySections.ALL_SECTIONS.forEach { s ->
                        // Sayı yalnız ilgili liste hazırsa gösterilir.
                        val n = when (s) {
                            MenuItem.PLATFORMS -> lists?.platforms?.size
                            MenuItem.WORLD_TV -> worldCountries?.size
                            else -> lists?.groups?.get(s)?.size
                        }
                        TvActionButton(
                            menuLabel(s, lang) + (if (n != null) " ($n)" else ""),
                            onClick = { selected = s },
                            active = selected == s,
                        )
                    }
                }
                Text(
                    t(if (selected == null) "cat_tab_all_hint" else "cat_tab_section_hint", lang),
                    Modifier.padding(bottom = Dimens.spaceSm),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Toplu işlemler (filtreye UYAR; gizle onayla korunur).
            Row(
                Modifier.fillMaxWidth().padding(bottom = Dimens.spaceSm),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spaceXs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // There are four cases. In "All" with an empty query, everything is shown. In
                // "All" with a query, only the matching ids are unhidden in every group section.
                // In a section with an empty query, the whole section is shown. In a section with
                // a query, only the matching ids are shown. selected is non-null in the last two
                // branches because the null case is taken first.
                TvActionButton("👁 " + t("cat_show_all", lang),
                    onClick = {
                        if (selected == null) {
                            if (query.isBlank()) CategoryManager.showAll()
                            else CategoryManager.setHiddenForAllGroupSections(ids, false)
                        } else if (query.isBlank()) {
                            CategoryManager.showAllIn(selected!!)
                        } else {
                            CategoryManager.setHiddenFor(selected!!, ids, false)
                        }
                    })
                // The confirm dialog only opens when something matches, so confirming never hides
                // an empty set.
                TvActionButton("🚫 " + t("cat_hide_all", lang),
                    onClick = { if (filtered.isNotEmpty()) showConfirm = true })
                // Sıra sıfırlama yalnız "Tümü" görünümünde.
                if (selected == null) {
                    // This button exists only in the "All" view, so the order is reset only from
                    // there.
                    TvActionButton("↕ " + t("cat_reset_order", lang),
                        onClick = { CategoryManager.resetOrder() })
                }
            }

            // Arama kutusu (filtre).
            Row(
                Modifier.fillMaxWidth().padding(bottom = Dimens.spaceSm)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("🔍", fontSize = 15.sp)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) {
                    // The Box stacks this hint under the text field, so it acts as a placeholder
                    // until the first non-blank character is typed.
                    if (query.isBlank()) Text(t("cat_search_hint", lang),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                    BasicTextField(value = query, onValueChange = { query = it },
                        Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp),
                        singleLine = true)
                }
            }

            // Liste: baseList null = henüz yükleniyor.
            when {
                // The order of the branches matters. Loading is checked before emptiness, and an
                // empty world list gets its own message before the generic "no results".
                baseList == null -> LoadingState()
                // Dünya TV listesi boşsa bilgi gösterilir.
                selected == MenuItem.WORLD_TV && baseList.isEmpty() -> EmptyState(
                    emoji = "🌍",
                    title = menuLabelText(MenuItem.WORLD_TV, lang),
                    message = t("cat_world_need_open", lang),
                )
                // At this point the base list exists, so an empty filtered list means the query
                // matched nothing, or the section itself has no items.
                filtered.isEmpty() -> EmptyState(
                    emoji = "🗂",
                    title = t("cat_mgmt", lang),
                    message = t("no_results", lang),
                )
                else -> LazyColumn(
                    Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Dimens.spaceXs),
                ) {
                    // Each id is used as the item key, so ids must be unique within filtered,
                    // since LazyColumn rejects duplicate keys. This also keeps each row's state
                    // tied to its category when filtering shifts the indices.
                    items(filtered.size, key = { filtered[it].id }) { i ->
                        CategoryListItem(filtered, selected, lang, categories, i)
                    }
                }
            }
        }
    }

    // The confirmation is composed next to the Dialog, not inside it. On confirm it reads selected
    // and ids from the latest composition, so the hidden set matches the rows on screen.
    if (showConfirm) {
        // The body text replaces {n} with the number of matching rows; for example, 12 matches
        // turn {n} into "12".
        ConfirmDialog(
            title = "🚫 " + t("cat_hide_all", lang),
            confirmLabel = t("cat_hide_all", lang),
            cancelLabel = t("cancel", lang),
            onConfirm = {
                if (selected == null) CategoryManager.setHiddenForAllGroupSections(ids, true)
                else CategoryManager.setHiddenFor(selected!!, ids, true)
                showConfirm = false
            },
            onDismiss = { showConfirm = false },
            body = t("cat_hide_all_confirm", lang).replace("{n}", filtered.size.toString()),
            destructive = true,
        )
    }
}

/** One category of the management list: the id CategoryManager stores and the label shown. */
internal data class CatItem(val id: String, val label: String)

/**
 * The groups of each group section (classified as the sections list them) and the platforms that
 * have content, for the section tabs.
 */
internal fun buildSectionLists(channels: List<Channel>, channelTypes: Map<String, ContentType>): SectionLists {
    /**
     * Channels are grouped by their group name, and the predicate decides whether each channel
     * belongs to a section. The content type is looked up by the channel's url, and
     * GroupEngine.classify is used only when that url has no entry in channelTypes.
     */
    val groups = CategorySections.groupsBySection(channels, { it.group }) { channel, section ->
        GroupEngine.belongsToMenu(channel, section, channelTypes[channel.url] ?: GroupEngine.classify(channel))
    }
    /**
     * Platforms whose count is missing or zero are dropped. For example, counts {"a": 3} keeps
     * only platform "a", labelled with its wordmark.
     */
    val counts = PlatformEngine.counts(channels)
    val platforms = PlatformEngine.platforms
        .filter { (counts[it.id] ?: 0) > 0 }
        .map { CatItem(it.id, it.wordmark) }
    return SectionLists(groups, platforms)
}

/**
 * One row: the label, a show/hide toggle (in [section], or in every group section for "All") and,
 * in the "All" view, which alone keeps the order, move up / move down.
 */
@Composable
internal fun CategoryListItem(
    items: List<CatItem>,
    section: MenuItem?,
    lang: Lang,
    categories: List<String>,
    index: Int,
) {
    // index must lie within items; the LazyColumn passes indices in 0 until filtered.size.
    val item = items[index]
    // Read so the row redraws when a category is hidden or shown; the list itself stays equal.
    CategoryManager.version
    // The "All" view checks the category-wide flag, while a section view checks the flag for that
    // section only, so one category can look different from tab to tab.
    val hidden = if (section == null) CategoryManager.isHidden(item.id)
        else CategoryManager.isHidden(section, item.id)
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.radiusMd))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (hidden) 0.15f else 0.4f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            item.label,
            Modifier.weight(1f),
            color = if (hidden) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
        )
        // The toggle's click handler is built from the hidden flag as read in this composition.
        // Because the row recomposes when the version changes, the next click uses the updated
        // flag.
        TvActionButton(if (hidden) "🚫" else "👁", onClick = SetHiddenAction(section, item, hidden), active = !hidden)
        // The move buttons appear only when section is null, and they take the full categories
        // list rather than the filtered rows.
        if (section == null) {
            Spacer(Modifier.width(Dimens.spaceXs))
            TvActionButton("▲", onClick = MoveUpAction(item, categories))
            Spacer(Modifier.width(Dimens.spaceXs))
            TvActionButton("▼", onClick = MoveDownAction(item, categories))
        }
    }
}

/**
 * Shows a centered message, a hint and one highlighted button that calls onManage. It keeps no
 * state, so the caller decides when the panel appears and what managing opens.
 */
@Composable
fun AllCategoriesHiddenPanel(
    lang: Lang,
    onManage: () -> Unit,
) {
    Box(Modifier.fillMaxSize().padding(Dimens.spaceXxl), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🗂", fontSize = 56.sp)
            Spacer(Modifier.height(Dimens.spaceMd))
            Text(
                t("cat_section_all_hidden", lang),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(Dimens.spaceSm))
            Text(
                t("cat_section_all_hidden_hint", lang),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(Dimens.spaceLg))
            TvActionButton("🗂 " + t("cat_manage_button", lang), onClick = onManage, active = true)
        }
    }
}
