package com.eltedor.silatvpro.ui.touch

import com.eltedor.silatvpro.engine.ContentType
import com.eltedor.silatvpro.model.Channel

/**
 * Canlı kanal listesi: `TouchCatalog.live`'un ince sarmalayıcısı.
 * Filtreleme mantığı orada; bu dosya yalnız akışı bağlar.
 */
fun liveItems(
    channels: List<Channel>,
    types: Map<String, ContentType>,
    dead: Set<String>,
): List<Channel> = TouchCatalog.live(channels, types, deadUrls = dead)
