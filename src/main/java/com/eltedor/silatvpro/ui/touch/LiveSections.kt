package com.eltedor.silatvpro.ui.touch

import androidx.compose.runtime.State
import com.eltedor.silatvpro.model.Channel

/** Sıralı grupları canlı listede eşleştirip bölümleri üretir (mantık [TouchCatalog.sections]'ta). */
fun liveSections(liveOrder: List<String>, live: State<List<Channel>>): List<TouchCatalog.GroupSection> =
    TouchCatalog.sections(liveOrder, live.value)
