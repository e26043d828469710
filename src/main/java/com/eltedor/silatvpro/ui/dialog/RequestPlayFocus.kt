/*
 * Asks playFocus for focus only when playable is true, and ignores any exception that requestFocus
 * throws.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.ui.focus.FocusRequester

internal fun requestPlayFocus(playable: Boolean, playFocus: FocusRequester) {
    if (playable) runCatching { playFocus.requestFocus() }
}
