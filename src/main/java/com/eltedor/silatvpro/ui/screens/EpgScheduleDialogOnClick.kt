/*
 * A click handler that selects the bound channel and then calls onDismiss, in that order.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.model.Channel

internal class EpgScheduleDialogOnClick(private val onSelect: (Channel) -> Unit, private val channel: Channel, private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() { onSelect(channel); onDismiss() }
}
