package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Singleton lambda'lar — Kotlin bunları bir Function nesnesine sarar.
internal val diagnoseLabel: @Composable RowScope.() -> Unit =
    {
        Text("🔍 Tanı")
    }

/**
 * Same text as diagnoseLabel but a separate object, so editing one leaves the other unchanged.
 */
internal val diagnoseLabelSecondary: @Composable RowScope.() -> Unit = {
    Text("🔍 Tanı")
}
