package com.eltedor.silatvpro.ui.touch

import com.eltedor.silatvpro.model.Channel

/** Sıralı grupları canlı listede eşleştirip bölümleri üretir (mantık [TouchCatalog.sections]'ta). */
fun liveSections(liveOrder: List<String>, live: List<Channel>): List<TouchCatalog.GroupSection> =
    TouchCatalog.sections(liveOrder, live)
