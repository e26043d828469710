package com.eltedor.silatvpro.ui.touch

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.repository.WatchHistoryRepository

/** Lists shown on the touch home screen; null hides a row (its section is PIN-locked). */
class TouchHomeData(
    val continueWatching: List<WatchHistoryRepository.WatchEntry>?,
    val favorites: List<Channel>?,
    val newestMovies: List<Channel>?,
    val newestSeries: List<Series>?,
)
