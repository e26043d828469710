/*
 * Looks up a content URI's display name through the view model, possibly null.
 */
package com.eltedor.silatvpro

import android.net.Uri

private class LocalFileNameQuery(
    private val viewModel: MainViewModel,
    private val uri: Uri
) {
    suspend fun execute(): String? = viewModel.queryDisplayName(uri)
}
