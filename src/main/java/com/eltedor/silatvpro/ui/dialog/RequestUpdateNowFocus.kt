package com.eltedor.silatvpro.ui.dialog

import androidx.compose.ui.focus.FocusRequester

internal class RequestUpdateNowFocus(
    private val focusRequester: FocusRequester
) : suspend () -> Unit {

    /**
     * runCatching also catches CancellationException, so cancelling the caller is not rethrown
     * here.
     */
    override suspend fun invoke() {
        // The requester may not be attached yet; failures are ignored.
        runCatching {
            focusRequester.requestFocus()
        }
    }
}
