/*
 * Gives each action button its label as a top-level composable lambda with the RowScope receiver
 * that Material3 button content slots take. Each lambda is created once and reused across
 * recompositions. Every one emits a single Text with a fixed string.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Singleton lambda'lar — Kotlin bunları bir Function nesnesine sarar.
internal val connectEngineLabel: @Composable RowScope.() -> Unit =
    {
        Text("🔌 Engine bağlan (Phase 1 test)")
    }

internal val disconnectEngineLabel: @Composable RowScope.() -> Unit =
    {
        Text("⏹ Engine disconnect")
    }

/**
 * Shows the same text as refreshLabel but is a separate value, so the two labels can change
 * independently.
 */
internal val testRefreshLabel: @Composable RowScope.() -> Unit =
    {
        Text("↻ Yenile")
    }

internal val retryLaunchLabel: @Composable RowScope.() -> Unit =
    {
        Text("▶ Başlatmayı dene")
    }

internal val playStoreTestLabel: @Composable RowScope.() -> Unit =
    {
        Text("⤓ Play Store/kurulum testi")
    }

internal val copyDiagnosticsLabel: @Composable RowScope.() -> Unit =
    {
        Text("📋 Tanıyı kopyala (Copy Diagnostics)")
    }

internal val exportReportLabel: @Composable RowScope.() -> Unit =
    {
        Text("⤴ Raporu dışa aktar (Export .txt)")
    }

internal val launchAbcTestLabel: @Composable RowScope.() -> Unit =
    {
        Text("🧪 Launch A/B/C testi (deneme — kalıcı değil)")
    }

internal val minimalLaunchLabel: @Composable RowScope.() -> Unit =
    {
        Text("🧪 Minimal Launch (ham URL → ACTION_VIEW, paketsiz)")
    }

/**
 * Repeats closeLabel's text as its own value, for the same reason.
 */
internal val testCloseLabel: @Composable RowScope.() -> Unit =
    {
        Text("Kapat")
    }
