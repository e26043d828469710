package com.eltedor.silatvpro.ui.touch

/**
 * Tablet layout: saf hesaplar (composable yok) —
 * her şey `DeviceClass.TABLET` ve landscape'e bağlı.
 *
 * • `seriesTwoPane` → dizilerde iki panolu görünüm.
 * • `episodeColumns` → bölüm gridinde sütun sayısı (tablet landscape geniş=3).
 */
object TabletLayoutRules {

    /** Tabletteki sezon şeridinin yan panel genişliği (dp). */
    const val SEASON_PANE_DP = 220

    /** Landscape'te "geniş tablet" eşiği (dp genişlik) → bölüm gridi 3 sütun. */
    const val WIDE_TABLET_DP = 1200

    /** Dizi detayı iki panolu mu? Yalnız tablet + yatay. */
    fun seriesTwoPane(device: DeviceClass, widthDp: Int, heightDp: Int): Boolean =
        device == DeviceClass.TABLET && TouchLayoutRules.isLandscape(widthDp, heightDp)

    /**
     * Bölüm gridi sütun sayısı.
     * Telefon = 1. Tablet portrait = 2; tablet landscape = 2, geniş
     * landscape (≥[WIDE_TABLET_DP]) = 3.
     */
    fun episodeColumns(device: DeviceClass, widthDp: Int, heightDp: Int): Int = when {
        // Every non-tablet device gets 1, regardless of size or orientation.
        device != DeviceClass.TABLET -> 1
        // Tablet portrait always gets 2, whatever the width.
        !TouchLayoutRules.isLandscape(widthDp, heightDp) -> 2
        // Checked only after the landscape test, so a portrait tablet stays at 2 even when wide.
        // For example, 1280×800 gives 3 and 1000×700 gives 2.
        widthDp >= WIDE_TABLET_DP -> 3
        else -> 2
    }
}
