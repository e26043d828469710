/*
 * A thin suspending pass-through that calls aceStreamTestRefresh with all five arguments in their
 * original order.
 */
package com.eltedor.silatvpro.ui.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import com.eltedor.silatvpro.data.AceStreamManager

// Re-runs the AceStream test screen refresh for the sample.
internal suspend fun aceStreamRefreshAfterMinimalLaunch(
    context: Context,
    sample: String,
    loading: MutableState<Boolean>,
    diag: MutableState<AceStreamManager.FullDiag?>,
    logLines: MutableState<List<String>>,
) {
    // Any exception thrown by aceStreamTestRefresh is not caught here and passes straight to the
    // caller's coroutine.
    aceStreamTestRefresh(context, sample, loading, diag, logLines)
}
