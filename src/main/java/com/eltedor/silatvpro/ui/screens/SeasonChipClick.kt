/*
 * Binds a season number to onSeasonToggle, so a no-argument click reports that season.
 */
package com.eltedor.silatvpro.ui.screens

internal class SeasonChipClick(
    private val onSeasonToggle: (Int) -> Unit,
    private val season: Int
) : () -> Unit {
    override fun invoke() {
        onSeasonToggle(season)
    }
}
