/*
 * Requests focus from the given FocusRequester; any exception is caught and only its message is
 * logged as a warning.
 */
package com.eltedor.silatvpro.ui.dialog

import android.util.Log
import androidx.compose.ui.focus.FocusRequester

internal fun requestInstallFocus(installFocus: FocusRequester) {
    runCatching { installFocus.requestFocus() }
        .onFailure { Log.w("AceStream", "'Yükle' odak isteği başarısız: ${it.message}") }
}
