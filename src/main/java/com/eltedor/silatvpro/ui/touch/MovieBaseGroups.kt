package com.eltedor.silatvpro.ui.touch

import androidx.compose.runtime.State
import com.eltedor.silatvpro.model.Channel

/** Filmlerin temel grup listesi ([TouchCatalog.baseGroups]). */
fun movieBaseGroups(movies: State<List<Channel>>): List<String> = TouchCatalog.baseGroups(movies.value)
