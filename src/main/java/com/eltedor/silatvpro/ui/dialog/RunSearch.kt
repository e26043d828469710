/*
 * Runs the scoped search on IO, clears busy, publishes the per-provider outcomes and status lines,
 * then picks the status message.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.provider.MultiSourceSearch
import com.eltedor.silatvpro.provider.ProviderHub
import com.eltedor.silatvpro.provider.ProviderResult
import com.eltedor.silatvpro.provider.SourceScope
import com.eltedor.silatvpro.provider.SourceScopes

/** Seçilen kapsamda çoklu arama çalıştırır ve sonuç/durum satırlarını günceller. */
suspend fun runSearch(
    noResults: String,
    chosen: SourceScope,
    hub: ProviderHub,
    turkish: Boolean,
    query: MutableState<String>,
    busy: MutableState<Boolean>,
    outcomes: MutableState<List<MultiSourceSearch.Outcome>>,
    statusLines: MutableState<List<SourceScopes.StatusLine>>,
    status: MutableState<String?>,
) {
    // query.value is read inside the IO block, so the searched text is whatever it holds when that
    // block runs.
    val res = searchSources(chosen, hub, turkish, query)
    busy.value = false
    outcomes.value = res.outcomes
    // res.message wins when set; otherwise two Ok results with empty items and no Failure give
    // noResults, while any Failure gives null.
    statusLines.value = res.lines
    // Ne sonuç ne hata varsa "sonuç yok" metnini göster.
    status.value =
        res.message
            ?: if (res.outcomes.none { it.result is ProviderResult.Ok && it.result.value.items.isNotEmpty() } &&
                res.outcomes.none { it.result is ProviderResult.Failure }
            ) noResults else null
}
