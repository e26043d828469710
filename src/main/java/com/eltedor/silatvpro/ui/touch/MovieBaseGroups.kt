package com.eltedor.silatvpro.ui.touch

import com.eltedor.silatvpro.model.Channel

/** Filmlerin temel grup listesi ([TouchCatalog.baseGroups]). */
fun movieBaseGroups(movies: List<Channel>): List<String> = TouchCatalog.baseGroups(movies)
