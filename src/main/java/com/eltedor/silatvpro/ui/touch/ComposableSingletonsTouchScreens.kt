/*
 * Holds four composable lambdas as object properties, so each lambda is created once and the same
 * instance is reused on every recomposition. Three take a LazyItemScope receiver and serve as
 * lazy-list items: a loading spinner, a bold title and a bottom gap. The fourth takes a RowScope
 * receiver and shows a back arrow.
 */
package com.eltedor.silatvpro.ui.touch

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * TouchScreens içinde kullanılan, durum taşımayan @Composable lambda singleton'ları.
 */
internal object ComposableSingletonsTouchScreens {
    // <editor-fold desc="Singleton lambdas">
    internal val loadingRow: @Composable() (LazyItemScope.() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            // The spinner is centered in a full-width box with 32dp padding on every side, so the
            // row is 64dp taller than the spinner.
            CircularProgressIndicator()
        }
    }

    /**
     * The title string is a fixed literal, not a string resource.
     */
    internal val appTitle: @Composable() (LazyItemScope.() -> Unit) = {
        Text(
            text = "SılaTV PRO",
            modifier = Modifier.padding(top = 12.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
    }

    /**
     * The box has no content, so its height comes only from the padding, which leaves a 16dp gap.
     */
    internal val bottomSpacer: @Composable() (LazyItemScope.() -> Unit) = {
        Box(
            modifier = Modifier.padding(bottom = 16.dp)
        ) { }
    }

    /**
     * Because of the RowScope receiver, this lambda can only run inside Row-scoped content.
     */
    internal val backArrow: @Composable() (RowScope.() -> Unit) = {
        Text("←")
    }
    // </editor-fold>
}
