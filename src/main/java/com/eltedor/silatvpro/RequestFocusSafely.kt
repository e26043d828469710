/*
 * Requests focus on a requester, discarding any exception the request throws.
 */
package com.eltedor.silatvpro

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestFocusSafely(requester: FocusRequester) {

    runCatching {
        requester.requestFocus()
    }
}
