/*
 * Shows a confirmation dialog for a navigation that PopupGuard has held back, and reports the
 * user's choice through onOpen or onCancel. The request key restarts the display timestamp, the
 * armed flag and the arming effect, so each new request gets its own delay. Focus goes to cancel
 * first, and after 700 ms the effect sets armed, which relabels the Open button and lets its click
 * through. An Open press calls onOpen only when both armed and PopupGuard.isConfirmArmed allow it;
 * any dismissal counts as cancel.
 */
package com.eltedor.silatvpro.ui.dialog

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.eltedor.silatvpro.provider.PopupGuard
import com.eltedor.silatvpro.ui.components.TvActionButton
import kotlinx.coroutines.delay

/**
 * Confirmation dialog shown when [PopupGuard] asks the user whether another
 * site may be opened in place of the current page.
 *
 * Both choices are [TvActionButton]s so they are reachable with a remote's
 * D-pad. Initial focus goes to cancel, and open presses are ignored until the
 * dialog has been armed (700 ms after it appears) and
 * [PopupGuard.isConfirmArmed] agrees.
 */
@Composable
fun PopupConfirmDialog(
    turkish: Boolean,
    request: PopupGuard.Decision.AskUser,
    onOpen: () -> Unit,
    onCancel: () -> Unit,
) {
    val cancelFocus = remember { FocusRequester() }
    // Uses uptimeMillis, a monotonic clock, so changing the wall clock cannot shorten the wait. It
    // is keyed on request, so a new request restarts the timing from zero.
    val shownAtMs = remember(request) { SystemClock.uptimeMillis() }
    // Also keyed on request, so a request replacing the one on screen starts unarmed again even if
    // the old one was armed.
    var armed by remember(request) { mutableStateOf(false) }

    // Restarts whenever request changes, which cancels a pending delay for the old request. It is
    // also cancelled when the dialog leaves composition, so armed is never set after that.
    LaunchedEffect(request) {
        // Put the remote's initial focus on the SAFE action (cancel) — never on
        // Open — so an accidental OK while the dialog appears does not open.
        runCatching { cancelFocus.requestFocus() }
        delay(700L)
        armed = true
    }

    // Back press or a touch outside the dialog calls onCancel, so any dismissal that is not an
    // explicit Open leaves the page as it is.
    Dialog(onDismissRequest = onCancel) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .padding(20.dp),
        ) {
            // Only AUTO_REDIRECT gets its own title. OTHER_SITE and UNKNOWN_PAGE share the generic
            // "another site" title.
            Text(
                text =
                    if (request.reason == PopupGuard.Reason.AUTO_REDIRECT) {
                        localized(turkish, "Sayfa başka siteye geçmek istiyor", "The page wants to go to another site")
                    } else {
                        localized(turkish, "Başka bir site açılmak isteniyor", "Another site wants to open")
                    },
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The host stays visible in full up to two lines and is ellipsised beyond that, so a
            // long host cannot push the buttons out of view.
            Text(
                text = request.host,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // This when is used as a value and has no else, so it must cover every Reason. A new
            // Reason constant needs a branch here before this compiles.
            Text(
                text =
                    when (request.reason) {
                        PopupGuard.Reason.OTHER_SITE ->
                            localized(
                                turkish,
                                "Bu istek reklam olabilir. Vazgeçerseniz film sayfası olduğu gibi kalır. " +
                                    "Açarsanız bu site sayfanın yerine yüklenir.",
                                "This may be an ad. If you cancel, the movie page stays as it is. " +
                                    "If you open it, this site replaces the page.",
                            )
                        PopupGuard.Reason.AUTO_REDIRECT ->
                            localized(
                                turkish,
                                "Sayfa, siz bir şey seçmeden başka bir siteye geçmek istiyor; " +
                                    "bu genellikle reklam yönlendirmesidir. Vazgeçerseniz bu sayfada kalırsınız.",
                                "The page wants to switch to another site without you selecting anything; " +
                                    "this is usually an ad redirect. If you cancel, you stay on this page.",
                            )
                        PopupGuard.Reason.UNKNOWN_PAGE ->
                            localized(
                                turkish,
                                "Açık sayfanın adresi belirlenemedi; güvenlik için onayınız isteniyor. " +
                                    "Vazgeçerseniz sayfa olduğu gibi kalır.",
                                "The current page address could not be determined, so your confirmation " +
                                    "is needed. If you cancel, the page stays as it is.",
                            )
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            Spacer(modifier = Modifier.height(14.dp))
            // cancelFocus is attached to this cancel button, so the initial focus request lands here
            // rather than on Open.
            TvActionButton(
                text = localized(turkish, "Vazgeç, sayfada kal", "Cancel, stay on the page"),
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth(),
                focusRequester = cancelFocus,
                transparent = true,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The label changes once armed flips. It leaves out the host while waiting and shows
            // "Open: " plus the host afterwards, so a host of example.com reads "Open:
            // example.com".
            TvActionButton(
                text =
                    if (armed) {
                        localized(turkish, "Aç: ", "Open: ") + request.host
                    } else {
                        localized(turkish, "Aç (bir saniye…)", "Open (one moment…)")
                    },
                onClick = {
                    // Only honour an open press once armed and once PopupGuard
                    // accepts the time elapsed since the dialog was shown.
                    val nowMs = SystemClock.uptimeMillis()
                    if (armed && PopupGuard.isConfirmArmed(shownAtMs, nowMs)) {
                        onOpen()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Both language strings are passed in and the flag only picks one, so every call site must supply
 * a Turkish and an English text.
 */
private fun localized(turkish: Boolean, tr: String, en: String): String = if (turkish) tr else en
