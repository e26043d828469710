/*
 * Runs the search on the IO dispatcher, then stores its report in Compose state before clearing
 * the busy flag.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.runtime.MutableState

import com.eltedor.silatvpro.provider.OnlineSearchReport
import com.eltedor.silatvpro.provider.OnlineSearchService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchOnline(
  service: OnlineSearchService,
  q: String,
  only: String?,
  report: MutableState<OnlineSearchReport?>,
  busy: MutableState<Boolean>,
) {
  val rep = withContext(Dispatchers.IO) { service.search(q, only) }
  report.value = rep
  // This is set last, so the report is already visible when busy turns false.
  busy.value = false
}
