/*
 * Renders one folder-listing entry as an LmRow in a lazy list, with a folder icon and localized
 * subtitle for directories, or a film icon and no subtitle for anything else.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t

private class FolderItemContent(
    private val items: List<LmEntry>,
    private val lang: Lang,
    private val firstFocus: FocusRequester?,
    private val onOpenFolder: (LmEntry) -> Unit,
    private val onPlay: (LmEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        LmRow(
            icon          = if (e.isDir) "📁" else "🎬",
            label         = e.name,
            subtitle      = if (e.isDir) t("lm_folder", lang) else null,
            focusRequester = if (index == 0) firstFocus else null,
            onClick       = remember(e, onOpenFolder, onPlay) {
                { if (e.isDir) onOpenFolder(e) else onPlay(e) }
            },
        )
    }
}
