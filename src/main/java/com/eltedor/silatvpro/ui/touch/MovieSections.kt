package com.eltedor.silatvpro.ui.touch

import com.eltedor.silatvpro.model.Channel

/** Sıralı grupları film listesinde eşleştirip bölümleri üretir ([liveSections] ile aynı). */
fun movieSections(movieOrder: List<String>, movies: List<Channel>): List<TouchCatalog.GroupSection> =
    TouchCatalog.sections(movieOrder, movies)
