/*
 * Groups a series with a year and the channel that represents it.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series

data class HomeSeriesEntry(
    val series: Series,
    val year: Int,
    val representative: Channel,
)
