package com.eltedor.silatvpro.ui.dialog

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.provider.ProviderHub
import com.eltedor.silatvpro.provider.SourceScope
import com.eltedor.silatvpro.provider.SourceScopes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Seçilen kapsamda sorguyu IO'da çalıştırır; sonucu üretir. */
suspend fun searchSources(
    chosen: SourceScope,
    hub: ProviderHub,
    turkish: Boolean,
    query: MutableState<String>,
): SourceScopes.Result =
    withContext(Dispatchers.IO) { SourceScopes.search(chosen, hub, query.value, turkish) }
