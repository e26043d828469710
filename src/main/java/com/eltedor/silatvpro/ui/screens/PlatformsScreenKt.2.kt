package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.eltedor.silatvpro.engine.PlatformEngine
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.ui.components.EmptyState
import com.eltedor.silatvpro.ui.components.LoadingState
import com.eltedor.silatvpro.ui.theme.Dimens

private fun LazyListScope.platformRowItems(list: List<PlatformEngine.Platform>, itemWidth: androidx.compose.ui.unit.Dp, itemHeight: androidx.compose.ui.unit.Dp, favIds: Map<String, List<Series>>, selectedPlatform: PlatformEngine.Platform?, lang: Lang, playingIdState: MutableState<String?>, savedIdState: MutableState<String?>) {
    // The "fav_" prefix keeps these keys apart from the plain id keys used by platformIdRowItems.
    // Keys must still be unique within one row, so the same platform id twice here makes Compose
    // throw.
    items(count = list.size, key = { "fav_${list[it].id}" }) { index ->
        platformRowCard(list = list, index = index, itemWidth = itemWidth, itemHeight = itemHeight, favIds = favIds, selectedPlatform = selectedPlatform, lang = lang, playingIdState = playingIdState, savedIdState = savedIdState)
    }
}

private fun LazyListScope.platformIdRowItems(list: List<PlatformEngine.Platform>, itemWidth: Dp, itemHeight: Dp, favIds: Map<String, List<Series>>, selectedPlatform: PlatformEngine.Platform?, lang: Lang, playingIdState: MutableState<String?>, savedIdState: MutableState<String?>) {
    // Keys are the raw platform ids, so a list that repeats an id makes Compose throw.
    items(count = list.size, key = { list[it].id }) { index ->
        platformRowCard(list = list, index = index, itemWidth = itemWidth, itemHeight = itemHeight, favIds = favIds, selectedPlatform = selectedPlatform, lang = lang, playingIdState = playingIdState, savedIdState = savedIdState)
    }
}

@Composable
private fun BoxWithConstraintsScope.platformsRow(list: List<PlatformEngine.Platform>, favIds: Map<String, List<Series>>, selectedPlatform: PlatformEngine.Platform?, lang: Lang, playingIdState: MutableState<String?>, savedIdState: MutableState<String?>) {
    // Six cards per row, clamped between 176 and 210 dp wide.
    val itemWidth = (maxWidth - Dimens.spaceMd * 5f) / 6f
    // On narrow screens cards stay 176 dp and the row scrolls instead of shrinking. For example,
    // 1200 dp wide with 16 dp gaps gives (1200 − 80) / 6 ≈ 186.7 dp.
    val widthClamped = itemWidth.coerceIn(176.dp, 210.dp)
    // Height follows the clamped width, so it ranges from about 204 dp (176 × 1.16) to about 244
    // dp (210 × 1.16).
    val itemHeight = widthClamped * 1.16f
    LazyRow(
        modifier = Modifier.fillMaxWidth().height(itemHeight + Dimens.spaceMd),
        contentPadding = PaddingValues(vertical = Dimens.spaceXs),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
    ) {
        platformIdRowItems(list = list, itemWidth = widthClamped, itemHeight = itemHeight, favIds = favIds, selectedPlatform = selectedPlatform, lang = lang, playingIdState = playingIdState, savedIdState = savedIdState)
    }
}

@Composable
private fun LazyItemScope.platformsItem(list: List<PlatformEngine.Platform>, favIds: Map<String, List<Series>>, selectedPlatform: PlatformEngine.Platform?, lang: Lang, playingIdState: MutableState<String?>, savedIdState: MutableState<String?>) {
    // BoxWithConstraints supplies the maxWidth that platformsRow uses to size its cards.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        platformsRow(list = list, favIds = favIds, selectedPlatform = selectedPlatform, lang = lang, playingIdState = playingIdState, savedIdState = savedIdState)
    }
}

@Composable
private fun LazyItemScope.platformsSearchItem(lang: Lang, queryState: MutableState<String>) {
    // Remembering the lambda keeps the same instance across recompositions.
    val onQueryChange = remember { { query: String -> queryState.value = query } }
    PlatformSearchBar(queryState.value, onQueryChange, lang)
}

@Composable
private fun LazyItemScope.platformsLoadingItem(lang: Lang) {
    // A fixed height gives the loading indicator room inside the lazy list.
    Box(Modifier.fillMaxWidth().height(260.dp)) {
        LoadingState(t("loading", lang))
    }
}

@Composable
private fun LazyItemScope.platformsNoContentItem(lang: Lang) {
    EmptyState("🎬", t("no_platform_content", lang))
}

@Composable
private fun LazyItemScope.platformsNoResultsItem(lang: Lang) {
    EmptyState("🔍", t("no_results", lang))
}

@Composable
private fun LazyItemScope.platformsSeriesLabelItem(lang: Lang) {
    PlatformSectionLabel(t("series", lang), 22.dp)
}

/**
 * Series with the same name and group title share a key.
 */
private fun seriesKey(series: Series) = "${series.name}|${series.groupTitle}"
