/*
 * Holds button labels as top-level lambdas, each emitting one fixed Text in a RowScope, so one
 * instance is reused on every composition.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Singleton lambda'lar — Kotlin bunları bir Function nesnesine sarar.
internal val refreshLabel: @Composable RowScope.() -> Unit =
    {
        Text("↻ Yenile")
    }

internal val copyLabel: @Composable RowScope.() -> Unit =
    {
        Text("📋 Kopyala")
    }

internal val closeLabel: @Composable RowScope.() -> Unit =
    {
        Text("Kapat")
    }
