package com.eltedor.silatvpro.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn

import com.eltedor.silatvpro.engine.StatsEngine
import com.eltedor.silatvpro.i18n.Lang

/**
 * Bir grup (kategori) satırı — logo + emoji + ad ve kanal sayısı.
 * Listedeki ilk grup "tümü" satırıdır; seçim anahtarı "__ALL__" olur ve
 * sayı olarak tüm grupların toplamı gösterilir.
 */
@Composable
fun LazyItemScope.GroupSidebarItem(
    items: List<Pair<*, String>>,
    i: Int,
    groups: List<String>,
    showGenreEmoji: Boolean,
    groupCounts: Map<String, Int>,
    groupLogos: Map<String, String>,
    showCategoryIcons: Boolean,
    selectedGroup: String?,
    onSelect: (String) -> Unit,
) {
    val group = items[i].second
    // Only the first row counts as "all", when its name equals the first entry of groups; with an
    // empty groups list no row is "all".
    val isAll = i == 0 && group == groups.firstOrNull()
    // This key goes to onSelect and is compared with selectedGroup, so the "all" row is selected
    // only when selectedGroup is "__ALL__".
    val groupKey = if (isAll) "__ALL__" else group
    // The "all" row keeps its raw name; other names go through cleanGroupDisplayName.
    val cleanName = if (isAll) group else cleanGroupDisplayName(group)
    // Ayar kapalıysa ya da "tümü" satırıysa emoji eklenmez
    val emoji = if (isAll || !showGenreEmoji) "" else StatsEngine.emojiForGroup(group)
    val countSuffix = if (isAll) {
        // Sums every group's count, e.g. {A=3, B=5} shows " (8)"; a zero total shows no suffix.
        val total = groupCounts.values.sum()
        if (total > 0) " ($total)" else ""
    } else {
        // A missing or zero count shows no parentheses.
        val c = groupCounts[group] ?: 0
        if (c > 0) " ($c)" else ""
    }
    val displayName = buildString {
        if (emoji.isNotBlank()) append("$emoji ")
        append(cleanName)
        append(countSuffix)
    }
    // The logo is looked up by the raw group name, not by groupKey.
    val logo = groupLogos[group]
    // Focus is kept per row across recompositions and drives both the highlight and the content.
    val isFocused = remember { mutableStateOf(false) }
    val itemShape = RoundedCornerShape(12.dp)
    val baseModifier = Modifier
        .fillMaxWidth()
        .padding(bottom = 6.dp)
        .onFocusChanged { isFocused.value = it.isFocused }
        .tvFocusHighlight(isFocused.value, shape = itemShape, scale = 1.05f)
    val modifier = if (showCategoryIcons) {
        baseModifier.border(1.5.dp, CategoryBorderRed, itemShape)
    } else baseModifier
    Button(
        onClick = { onSelect(groupKey) },
        modifier = modifier,
        shape = itemShape,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        colors = when {
            // With category icons, selection is shown by a purple container instead of the primary
            // color.
            showCategoryIcons -> ButtonDefaults.buttonColors(
                containerColor = if (selectedGroup == groupKey) CategorySelectedPurple else CategoryCardPurple,
                contentColor = Color.White,
            )
            // Seçili satır birincil renk zeminle gösterilir
            selectedGroup == groupKey -> ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
            )
            else -> ButtonDefaults.buttonColors()
        },
        border = null,
    ) {
        GroupSidebarRowContent(showCategoryIcons, logo, displayName, group, isAll, isFocused)
    }
}

/**
 * Grup (kategori) şeridi: ilk satır "tümü", ardından her grup bir [GroupSidebarItem].
 * Rows are keyed by the group name, made unique by [withStableKeys].
 */
@Composable
fun GroupSidebarColumn(
    groups: List<String>,
    selectedGroup: String?,
    groupCounts: Map<String, Int>,
    groupLogos: Map<String, String>,
    showGenreEmoji: Boolean,
    showCategoryIcons: Boolean,
    lang: Lang,
    onSelect: (String) -> Unit,
) {
    val items = remember(groups) { withStableKeys(groups) { it } }
    LazyColumn(
        modifier = Modifier.width(230.dp).fillMaxHeight(),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
    ) {
        items(
            count = items.size,
            key = { items[it].first },
            contentType = GroupSidebarItemContentType(GroupSidebarNoContentType, groups),
        ) { i ->
            GroupSidebarItem(
                items, i, groups, showGenreEmoji, groupCounts, groupLogos, showCategoryIcons, selectedGroup, onSelect,
            )
        }
    }
}
