package com.eltedor.silatvpro.ui.touch

import com.eltedor.silatvpro.engine.ContentType
import com.eltedor.silatvpro.model.Channel

/**
 * Film listesi: `TouchCatalog.movies`'in ince sarmalayıcısı.
 * Tür/dead mantığı orada; bu dosya yalnız akışı bağlar.
 */
fun movieItems(
    channels: List<Channel>,
    types: Map<String, ContentType>,
    dead: Set<String>,
): List<Channel> = TouchCatalog.movies(channels, types, deadUrls = dead)
