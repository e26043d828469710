/*
 * Wraps each MutableState in a setter lambda and passes the setters, along with the channel,
 * context and dismiss callback, to detectAndLaunch.
 */
package com.eltedor.silatvpro.ui.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import com.eltedor.silatvpro.model.Channel

internal suspend fun launchAceStream(
    channel: Channel,
    context: Context,
    onDismiss: () -> Unit,
    checking: MutableState<Boolean>,
    launchFailed: MutableState<Boolean>,
    failReason: MutableState<String>,
    installed: MutableState<Boolean>,
) {
    // A null fail reason is stored as an empty string because failReason holds a non-null String.
    detectAndLaunch(channel, context, onDismiss, { checking.value = it }, { launchFailed.value = it },
        { failReason.value = it.orEmpty() }, { installed.value = it })
}
