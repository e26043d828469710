package com.eltedor.silatvpro.ui.touch

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series

/**
 * Dizi kartlarını üretir — mantık [TouchCatalog.series] içinde;
 * bu dosya yalnız akışı bağlar.
 */
fun seriesItems(channels: List<Channel>): List<Series> = TouchCatalog.series(channels)
