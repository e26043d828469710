package com.eltedor.silatvpro.ui.touch

import com.eltedor.silatvpro.i18n.MenuItem

/**
 * Dokunmatik kabuk için saf yerleşim kuralları (composable yok): hedefler, kart türleri,
 * yön ve kenar boşluğu. Tablet raylı, diğerleri alt çubuklu gösterilir (bkz. SilaTouchApp).
 */
object TouchLayoutRules {

    /** Kabuğun hedefleri; [menu] paylaşılan menü etiketini/ikonunu ve PIN kilidini verir. */
    enum class Destination(val menu: MenuItem?) {
        HOME(MenuItem.HOME),
        LIVE(MenuItem.LIVE),
        MOVIES(MenuItem.MOVIES),
        SERIES(MenuItem.SERIES),
        FAVORITES(MenuItem.FAVORITES),
        EXTENSIONS(MenuItem.EXTENSIONS),
        MORE(null),
    }

    /** Kart biçimi: film/dizi posteri (dikey) veya kanal kartı (geniş). */
    enum class CardKind { POSTER, WIDE }

    /** Genişlik yükseklikten büyükse yatay. */
    fun isLandscape(widthDp: Int, heightDp: Int): Boolean = widthDp > heightDp

    /**
     * Gezinme öğeleri. Telefonun alt çubuğu beş öğe taşır (Canlı TV ve Kaynaklar "Daha Fazla"
     * altında); tabletin rayı hepsini gösterir.
     */
    fun destinationsFor(device: DeviceClass): List<Destination> = when (device) {
        DeviceClass.TABLET -> Destination.entries.toList()
        else -> listOf(
            Destination.HOME, Destination.MOVIES, Destination.SERIES,
            Destination.FAVORITES, Destination.MORE,
        )
    }

    /** İçerik kenar boşluğu (dp). */
    fun paddingDp(device: DeviceClass): Int = when (device) {
        DeviceClass.PHONE -> 12
        DeviceClass.TABLET -> 24
        DeviceClass.TV -> 48
    }
}
