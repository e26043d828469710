/*
 * Tests openExternalPlayer against Robolectric's package manager. registerViewer installs a fake
 * activity with an ACTION_VIEW filter for http. Each test then hands over a channel and reads back
 * the intent Robolectric recorded, the toasts shown and the showPlayer flag. The tests expect that
 * flag to be false after either outcome.
 */
package com.eltedor.silatvpro.player

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.mutableStateOf
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.openExternalPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The EXTERNAL player mode: the channel goes to another app by ACTION_VIEW with its MIME type. */
@RunWith(RobolectricTestRunner::class)
class ExternalPlayerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The component is pkg plus .Player, and the filter is added only if the activity is not
     * already present. A null type leaves the filter without a MIME type, as the stub-package test
     * uses it.
     */
    private fun registerViewer(pkg: String, type: String?) {
        val component = ComponentName(pkg, "$pkg.Player")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            if (type != null) addDataType(type)
        })
    }

    @Test fun hlsChannelOpensInTheInstalledPlayerWithItsMimeType() = runBlocking {
        registerViewer("org.example.videoplayer", "application/vnd.apple.mpegurl")
        // Starts true so the final assertion shows that the call cleared it.
        val showPlayer = mutableStateOf(true)
        val url = "http://127.0.0.1:8080/live/kanal.m3u8"
        openExternalPlayer(app, Channel("Kanal", "Live", url), Lang.EN, showPlayer)

        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals(url, sent.dataString)
        assertEquals("application/vnd.apple.mpegurl", sent.type)
        assertFalse(showPlayer.value)
    }

    @Test fun onlyAFrameworkStubHandlerMeansNoPlayerAndAToast() = runBlocking {
        // A handler does match ACTION_VIEW for http here, yet the test expects no activity to be
        // started and exactly one toast, because the handler's package is the framework stubs
        // package.
        registerViewer("com.android.tv.frameworkpackagestubs", null)
        val showPlayer = mutableStateOf(true)
        openExternalPlayer(app, Channel("Film", "Movies", "http://127.0.0.1:8080/vod/film.mp4"), Lang.EN, showPlayer)

        // A null nextStartedActivity means no intent was sent at all.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(showPlayer.value)
    }
}
