package com.eltedor.silatvpro.ui.dialog

import com.eltedor.silatvpro.provider.ProviderHub
import com.eltedor.silatvpro.provider.ProviderPlayback
import com.eltedor.silatvpro.provider.SourceItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Seçilen içeriği [ProviderHub] üzerinden IO'da oynatmaya hazırlar. */
suspend fun prepareOutcome(
    hub: ProviderHub,
    item: SourceItem,
): ProviderPlayback.Outcome = withContext(Dispatchers.IO) { hub.prepare(item) }
