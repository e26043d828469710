/*
 * A default season key that returns null for every season number.
 */
package com.eltedor.silatvpro.ui.screens

object SeriesItemsDefaultKey : (Int) -> Any? {
    override fun invoke(season: Int): Any? = null
}
