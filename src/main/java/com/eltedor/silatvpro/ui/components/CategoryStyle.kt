package com.eltedor.silatvpro.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/** Kategori kartı renkleri (kategori simgeleri açıkken). */
val CategoryBorderRed = Color(0xFFE5484D)
val CategoryCardPurple = Color(0xFF2A2140)
val CategorySelectedPurple = Color(0xFF5A46C0)

/**
 * Simge for a category row. The project ships no category drawables, so this picks among the
 * platform's built-in ones by the group's keyword.
 */
@DrawableRes
fun categoryIconRes(group: String, isAll: Boolean): Int {
    if (isAll) return android.R.drawable.ic_menu_view
    val g = group.lowercase()
    return when {
        g.contains("spor") || g.contains("sport") -> android.R.drawable.ic_menu_compass
        g.contains("haber") || g.contains("news") -> android.R.drawable.ic_menu_info_details
        g.contains("müzik") || g.contains("music") -> android.R.drawable.ic_media_ff
        g.contains("çocuk") || g.contains("kids") || g.contains("çizgi") -> android.R.drawable.ic_menu_gallery
        g.contains("belgesel") || g.contains("documentary") -> android.R.drawable.ic_menu_mapmode
        else -> android.R.drawable.ic_media_play
    }
}
