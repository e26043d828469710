/*
 * A no-argument action that stores its platform as the selected one and clears the expanded pair.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.runtime.MutableState
import com.eltedor.silatvpro.engine.PlatformEngine

internal class PlatformSelectAndCollapse(
    private val candidate: PlatformEngine.Platform,
    private val selectedState: MutableState<PlatformEngine.Platform?>,
    private val expandedState: MutableState<Pair<String, Int>?>,
) : () -> Unit {
    override fun invoke() {
        // Both are Compose MutableState writes, so anything reading them recomposes.
        selectedState.value = candidate
        expandedState.value = null   // collapse the expanded series row
    }
}
