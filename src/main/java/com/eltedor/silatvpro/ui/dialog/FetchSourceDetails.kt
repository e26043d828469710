package com.eltedor.silatvpro.ui.dialog

import com.eltedor.silatvpro.provider.ProviderHub
import com.eltedor.silatvpro.provider.ProviderResult
import com.eltedor.silatvpro.provider.SourceDetails
import com.eltedor.silatvpro.provider.SourceItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Seçilen içeriğin detayını [ProviderHub] üzerinden IO'da alır. */
suspend fun fetchSourceDetails(
    hub: ProviderHub,
    item: SourceItem,
): ProviderResult<SourceDetails> = withContext(Dispatchers.IO) { hub.details(item) }
