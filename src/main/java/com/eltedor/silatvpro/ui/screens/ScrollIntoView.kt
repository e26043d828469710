package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Scope for this code: scroll into view
 */
private suspend fun scrollIntoView(requester: BringIntoViewRequester, ) {
        // Suspends until the requester's content has been scrolled into view.
        requester.bringIntoView()
}
