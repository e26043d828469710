/*
 * Draws the schedule row for the program at an index and marks it live when now lies between its
 * start and stop times. A click on any row selects the same bound channel and closes the dialog.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.EpgProgram

import java.text.SimpleDateFormat

import kotlin.Pair

private class EpgScheduleItemContent(private val items: List<Pair<String, EpgProgram>>, private val now: Long, private val timeFormat: SimpleDateFormat, private val onSelect: (Channel) -> Unit, private val channel: Channel, private val onDismiss: () -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val program = items[index].second
        // Program şu an yayında mı
        val isLiveNow = now <= program.stopMillis && program.startMillis <= now
        EpgProgramRow(program, isLiveNow, timeFormat, remember(onSelect, channel, onDismiss) { EpgScheduleDialogOnClick(onSelect, channel, onDismiss) })
    }
}
