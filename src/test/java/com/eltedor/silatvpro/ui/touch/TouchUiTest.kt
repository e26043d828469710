package com.eltedor.silatvpro.ui.touch

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import com.eltedor.silatvpro.launcher.AppDriver
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.repository.WatchHistoryRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The touch UI through MainActivity as the host starts it, on a phone- and a tablet-sized screen,
 * with the stand-in hosts serving the default playlist. (The first-run chooser is ShellStartTest's.)
 */
@RunWith(RobolectricTestRunner::class)
class TouchUiTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private var driver: AppDriver? = null

    // The activity ends with each test, so that nothing it left scheduled stalls the next one.
    @After fun close() { driver?.close() }

    /** Starts the app with the interface already chosen (AUTO: the screen size decides), in English. */
    private fun touchHome(): AppDriver = AppDriver(mapOf("ui_mode" to "auto", "app_lang" to "en")).also { d ->
        driver = d
        d.until("the playlist on Home") { d.shows("Kuzey Işığı (2019)") }
    }

    /** Where the "More" destination's glyph lies, as fractions of the window: left, top. */
    private fun moreGlyphAt(d: AppDriver): Pair<Float, Float> {
        val b = d.boundsOf("\u2630")
        val root = d.activity.window.decorView
        return b.left / root.width to b.top / root.height
    }

    @Test @Config(qualifiers = "w411dp-h891dp-normal-port")
    fun phoneHasTheBottomBarHomeRowsFromTheStoresAndAMovieCardPlays() {
        WatchHistoryRepository.init(ctx)
        WatchHistoryRepository.record(
            Channel("Köprü Altı S01E02", "Dizi", "https://streams.example/vod/kopru-alti-s01e02.mp4", isLive = false), 60_000, 120_000,
        )
        FavoritesRepository.init(ctx)
        FavoritesRepository.importUrls(listOf("https://streams.example/live/kanal-bir.m3u8"))
        val d = touchHome()
        assertTrue("the bottom bar sits at the bottom", moreGlyphAt(d).second > 0.8f)
        // Neither shows on the phone's Home but for these rows: episodes and live channels have none.
        d.until("the home rows") { d.shows("Continue watching") && d.shows("Köprü Altı S01E02") && d.shows("Kanal Bir") }

        d.click("Kuzey Işığı (2019)")
        d.until("the player view") { hasPlayerView(d.activity.window.decorView) }
    }

    @Test @Config(qualifiers = "w1280dp-h800dp-large-land")
    fun tabletHasTheRail() {
        val d = touchHome()
        val (left, _) = moreGlyphAt(d)
        assertTrue("the rail sits on the left", left < 0.1f)
        assertTrue("the rail carries Live TV", d.shows("Live TV"))
    }

    @Test @Config(qualifiers = "w411dp-h891dp-normal-port")
    fun moreChoosesTheInterfaceAgainAndSwitchesToClassicForThisSessionOnly() {
        val d = touchHome()
        d.click("\u2630")
        d.click("Choose interface")
        d.until("the chooser") { d.shows("Android TV") }
        d.click("Mobile")
        d.until("the touch UI again") { !d.shows("Android TV") && d.shows("Kuzey Işığı (2019)") }
        val saved = d.app.getSharedPreferences(TouchUiGate.PREFS, 0).getString(TouchUiGate.PREF_KEY, null)

        d.click("\u2630")
        d.click("Classic (TV) interface")
        d.until("the TV shell") { !d.shows("\u2630") && d.shows("Live TV") }
        assertEquals("the saved choice stays", saved, d.app.getSharedPreferences(TouchUiGate.PREFS, 0).getString(TouchUiGate.PREF_KEY, null))
    }

    @Test @Config(qualifiers = "sw360dp")
    fun televisionUiModeWinsOverAPhoneWidthAndOnlyAutoFollowsANewWidth() {
        assertEquals(DeviceClass.PHONE, DeviceProfile.detect(ctx))
        shadowOf(ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(DeviceClass.TV, DeviceProfile.detect(ctx))
        assertEquals(DeviceClass.PHONE, DeviceProfile.afterConfigurationChange(DeviceClass.TABLET, UiModePreference.AUTO, 400))
        assertEquals(DeviceClass.TABLET, DeviceProfile.afterConfigurationChange(DeviceClass.TABLET, UiModePreference.TABLET, 400))
    }

    private fun hasPlayerView(v: View): Boolean =
        v.javaClass.name == "androidx.media3.ui.PlayerView" ||
            (v is ViewGroup && (0 until v.childCount).any { hasPlayerView(v.getChildAt(it)) })
}
