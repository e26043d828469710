package com.eltedor.silatvpro.ui.touch

import androidx.compose.runtime.State
import com.eltedor.silatvpro.model.Channel

/** Canlı kanalların temel grup listesi ([TouchCatalog.baseGroups]). */
fun liveBaseGroups(live: State<List<Channel>>): List<String> = TouchCatalog.baseGroups(live.value)
