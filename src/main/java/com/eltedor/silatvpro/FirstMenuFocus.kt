/*
 * Requests focus on the given requester, letting any exception the request throws propagate.
 */
package com.eltedor.silatvpro

import androidx.compose.ui.focus.FocusRequester

fun requestFirstMenuFocus(firstMenuFocusRequester: FocusRequester) {
    firstMenuFocusRequester.requestFocus()
}
