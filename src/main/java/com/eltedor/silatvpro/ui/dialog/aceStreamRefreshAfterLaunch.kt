/*
 * Delegates to aceStreamTestRefresh with every argument passed through unchanged, suspending until
 * that refresh completes.
 */
package com.eltedor.silatvpro.ui.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import com.eltedor.silatvpro.data.AceStreamManager

// Re-runs the AceStream test screen refresh for the sample.
internal suspend fun aceStreamRefreshAfterLaunch(
    context: Context,
    sample: String,
    loading: MutableState<Boolean>,
    diag: MutableState<AceStreamManager.FullDiag?>,
    logLines: MutableState<List<String>>,
) {
    // The MutableState holders are the same objects the caller owns, so updates made during the
    // refresh are visible to it.
    aceStreamTestRefresh(context, sample, loading, diag, logLines)
}
