package com.eltedor.silatvpro.ui.touch

import com.eltedor.silatvpro.model.Channel

/** Canlı kanalların temel grup listesi ([TouchCatalog.baseGroups]). */
fun liveBaseGroups(live: List<Channel>): List<String> = TouchCatalog.baseGroups(live)
