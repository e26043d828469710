/*
 * Turns cached World TV countries into category items ordered by their flag-and-name label.
 */
package com.eltedor.silatvpro.ui.screens

import android.content.Context
import com.eltedor.silatvpro.data.world.WorldTvCache

internal class WorldCountryItemsLoader(
    private val context: Context,
) {
    suspend fun load(): List<CatItem> {
        // A loading failure gives an empty list instead of an exception.
        val countries = runCatching {
            WorldTvCache.loadCountries(context.cacheDir, true)
        }.getOrDefault(emptyList())
        // Sorting uses the whole trimmed label, so the flag text decides the order first.
        return countries
            .map { CatItem(it.code, "${it.flag} ${it.name}".trim()) }
            .sortedBy { it.label }
    }
}

/** World TV countries as category items for the WORLD_TV section of category management. */
internal suspend fun loadWorldCountries(context: Context): List<CatItem> = WorldCountryItemsLoader(context).load()
