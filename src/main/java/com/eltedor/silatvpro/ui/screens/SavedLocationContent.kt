/*
 * Renders one saved tree URI as a SavedLocationRow, titled with the folder name taken from the
 * URI, with open and delete actions bound to that URI.
 */
package com.eltedor.silatvpro.ui.screens

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.eltedor.silatvpro.i18n.Lang

/** Per-item content for the saved-locations LazyColumn. */
private class SavedLocationContent(
    private val items: List<Uri>,
    private val lang: Lang,
    private val onOpenSaved: (Uri) -> Unit,
    private val onDelete: (Uri) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val uri = items[index]
        val displayName = folderTitleFromTreeUri(uri)
        // Both actions are remembered per callback and URI, so a row keeps the same lambda objects
        // across recompositions until either changes.
        val onOpenAction = remember(onOpenSaved, uri) { { onOpenSaved(uri) } }
        val onDeleteAction = remember(onDelete, uri) { { onDelete(uri) } }
        SavedLocationRow(
            title = displayName,
            lang = lang,
            onOpen = onOpenAction,
            onDelete = onDeleteAction,
        )
    }
}
