/*
 * Requests focus on whatever element the passed FocusRequester is attached to.
 */
package com.eltedor.silatvpro

import androidx.compose.ui.focus.FocusRequester

private suspend fun focusFirstMenu(firstMenuFocusRequester: FocusRequester) {
    firstMenuFocusRequester.requestFocus()
}
