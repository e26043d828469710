/*
 * Requests focus on the given requester and swallows any exception the request throws.
 */
package com.eltedor.silatvpro

import androidx.compose.ui.focus.FocusRequester

fun requestCancelFocus(cancelFocus: FocusRequester) {
    runCatching { cancelFocus.requestFocus() }
}
