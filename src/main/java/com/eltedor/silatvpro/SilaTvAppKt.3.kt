package com.eltedor.silatvpro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.menuLabel
import com.eltedor.silatvpro.i18n.menuLabelText
import com.eltedor.silatvpro.ui.components.FocusableSidebarButton
import com.eltedor.silatvpro.ui.components.menuIcon
import com.eltedor.silatvpro.ui.theme.NavMenuController

// Sidebar of the main screen: the app title and the focusable menu buttons.
@Composable
private fun BoxWithConstraintsScope.sidebarContent(
    lang: Lang,
    selectedMenu: MutableState<MenuItem>,
    selectedCategory: MutableState<String>,
    selectedSeries: MutableState<Series?>,
    searchQuery: MutableState<String>,
    searchOpen: MutableState<Boolean>
) {
    // Minimum height of the menu column below the title
    val menuMinHeight = (maxHeight - 43.dp).coerceAtLeast(0.dp)

    // Bottom padding sits outside the scroll, while the inner padding sits inside it and scrolls
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 4.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Brand header
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = Color(0xFF1E88E5))) { append("SılaTV ") }
                withStyle(SpanStyle(color = Color.White)) { append("PRO") }
            },
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        val firstSidebarButtonFocusRequester = remember { FocusRequester() }
        // Runs once when this sidebar first enters composition, putting initial focus on the first
        // menu button. Only the button at index 0 takes this requester, so visibleItems must not
        // be empty.
        LaunchedEffect(Unit) { firstSidebarButtonFocusRequester.requestFocus() }

        // The minimum height lets SpaceEvenly spread the buttons over the space left below the
        // title. For example, a maxHeight of 540dp gives a minimum of 497dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = menuMinHeight),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start
        ) {
            NavMenuController.visibleItems.forEachIndexed { index, tab ->
                val tr = menuLabelText(tab, lang)
                // Choosing a tab resets the category to "__ALL__", clears the series and query,
                // and closes search, so each tab opens unfiltered.
                FocusableSidebarButton(
                    title = tr,
                    isActive = selectedMenuItem(selectedMenu) == tab,
                    focusRequester = if (index == 0) firstSidebarButtonFocusRequester else null,
                    icon = menuIcon(tab),
                    onClick = {
                        setSelectedMenuItem(selectedMenu, tab)
                        setSelectedCategory(selectedCategory, "__ALL__")
                        setSelectedSeries(selectedSeries, null)
                        setSearchQuery(searchQuery, "")
                        setSearchOpen(searchOpen, false)
                    }
                )
            }
        }
    }
}

private fun selectCategory(selectedCategory: MutableState<String>, category: String) {
    setSelectedCategory(selectedCategory, category)
}

private fun openSearch(searchExpanded: MutableState<Boolean>) {
    setSearchExpanded(searchExpanded, true)
}

private fun toggleSearch(searchOpen: MutableState<Boolean>, searchQuery: MutableState<String>) {
    // The state is read back after the flip, so the query is cleared only when search has just
    // been closed.
    setSearchOpen(searchOpen, !isSearchOpen(searchOpen))
    if (!isSearchOpen(searchOpen)) setSearchQuery(searchQuery, "")
}

/**
 * Uses the SEARCH menu label in the given language.
 */
private fun SemanticsPropertyReceiver.searchContentDescription(lang: Lang) {
    contentDescription = menuLabel(MenuItem.SEARCH, lang)
}
