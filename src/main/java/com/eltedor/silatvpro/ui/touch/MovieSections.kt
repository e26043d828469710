package com.eltedor.silatvpro.ui.touch

import androidx.compose.runtime.State
import com.eltedor.silatvpro.model.Channel

/** Sıralı grupları film listesinde eşleştirip bölümleri üretir ([liveSections] ile aynı). */
fun movieSections(movieOrder: List<String>, movies: State<List<Channel>>): List<TouchCatalog.GroupSection> =
    TouchCatalog.sections(movieOrder, movies.value)
