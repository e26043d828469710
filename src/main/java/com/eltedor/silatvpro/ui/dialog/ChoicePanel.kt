package com.eltedor.silatvpro.ui.dialog

import com.eltedor.silatvpro.provider.PagePlayback
import com.eltedor.silatvpro.provider.PlaybackRouting

/** In-page chooser for an ambiguous open action. */
internal data class ChoicePanel(
    val action: PagePlayback.OpenAction,
    val message: String,
    val causes: List<String>,
    val options: List<PlaybackRouting.Choice>,
    /** Options that matched but are currently unusable. */
    val unavailable: List<String> = emptyList(),
)
