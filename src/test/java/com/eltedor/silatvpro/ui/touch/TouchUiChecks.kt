package com.eltedor.silatvpro.ui.touch

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eltedor.silatvpro.MainViewModel
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.WatchHistoryRepository
import com.eltedor.silatvpro.ui.screens.ScreenDriver
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.Collections

/** Device class, the first-run chooser and its saved choice, and the touch home and cards. */
// Not yet in the default test run (its name doesn't end in Test): written, but not yet seen to pass;
// run it with -Dtest=<this class> and rename it to ...Test once it passes.
@RunWith(RobolectricTestRunner::class)
class TouchUiChecks {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test @Config(qualifiers = "sw360dp")
    fun phoneWidthIsPhoneAndTelevisionUiModeIsTv() {
        assertEquals(DeviceClass.PHONE, DeviceProfile.detect(ctx))
        shadowOf(ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType =
            Configuration.UI_MODE_TYPE_TELEVISION
        assertEquals(DeviceClass.TV, DeviceProfile.detect(ctx))
    }

    @Test @Config(qualifiers = "sw720dp")
    fun tabletWidthIsTabletAndGetsTheFullRail() {
        assertEquals(DeviceClass.TABLET, DeviceProfile.detect(ctx))
        // The tablet rail carries Live and Sources; the phone's bottom bar keeps five and "More".
        assertTrue(TouchLayoutRules.Destination.LIVE in TouchLayoutRules.destinationsFor(DeviceClass.TABLET))
        assertEquals(
            listOf("HOME", "MOVIES", "SERIES", "FAVORITES", "MORE"),
            TouchLayoutRules.destinationsFor(DeviceClass.PHONE).map { it.name },
        )
    }

    @Test fun chooserHandsOnTheTappedCardAndTheSavedChoiceWinsAtTheNextStart() {
        var chosen: DeviceClass? = null
        val d = ScreenDriver { WelcomeChooser(DeviceClass.TABLET) { chosen = it } }
        d.until("cards") { "Tablet" in d.texts() }
        d.click("Android TV")
        d.until("choice") { chosen != null }
        assertEquals(DeviceClass.TV, chosen)

        // Saved as MainActivity saves it, read back at the next start on the same tablet.
        val prefs = ctx.getSharedPreferences(TouchUiGate.PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(TouchUiGate.PREF_KEY, WelcomeRules.preferenceFor(chosen!!, DeviceClass.TABLET).key).commit()
        val saved = UiModePreference.fromKey(prefs.getString(TouchUiGate.PREF_KEY, null))
        assertEquals(DeviceClass.TV, TouchUiGate.effective(DeviceClass.TABLET, saved, true))
        // Choosing what was detected is stored as AUTO, so a narrower screen later follows detection.
        val auto = WelcomeRules.preferenceFor(DeviceClass.TABLET, DeviceClass.TABLET)
        assertEquals(UiModePreference.AUTO, auto)
        assertEquals(DeviceClass.PHONE, DeviceProfile.afterConfigurationChange(DeviceClass.TABLET, auto, 400))
        assertEquals(DeviceClass.TABLET, DeviceProfile.afterConfigurationChange(DeviceClass.TABLET, UiModePreference.TABLET, 400))
    }

    @Test fun homeShowsContinueWatchingAndFavouritesAndAMovieCardOpensThePlayer() {
        val requests = Collections.synchronizedList(mutableListOf<String>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> requests += ex.requestURI.path; ex.sendResponseHeaders(404, -1); ex.close() }
        server.start()
        try {
            val movie = Channel("Old Film", "Movies", "http://127.0.0.1:${server.address.port}/film.mp4", isLive = false, year = 1999)
            val entry = WatchHistoryRepository.WatchEntry("http://x/ep1", "Resumed Show", "Series", "", 60_000, 120_000, 1, 1)
            val data = TouchHomeData(listOf(entry), listOf(movie), emptyList(), emptyList())
            val vm = MainViewModel(ctx)
            var playing by mutableStateOf<Channel?>(null)
            val d = ScreenDriver {
                TouchHomeScreen(DeviceClass.PHONE, Lang.EN, false, data, {}, {}, { playing = it }, {})
                playing?.let { TouchPlaybackHost(it, vm, Lang.EN, { c -> playing = c }, { playing = null }) }
            }
            val shown = d.texts()
            assertTrue(shown.toString(), "Continue watching" in shown && "Resumed Show" in shown)
            assertTrue(shown.toString(), "Favorites" in shown)
            d.click("Old Film")
            assertEquals(movie, playing)
            d.until("the player's request") { "/film.mp4" in requests }
        } finally {
            server.stop(0)
        }
    }
}
