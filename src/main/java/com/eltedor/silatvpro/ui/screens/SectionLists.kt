package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.i18n.MenuItem

// Menu bolumlerine gore grup listeleri ve platform ogeleri.
internal class SectionLists(
    val groups: Map<MenuItem, List<String>>,
    val platforms: List<CatItem>,
)
