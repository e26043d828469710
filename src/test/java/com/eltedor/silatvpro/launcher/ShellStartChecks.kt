package com.eltedor.silatvpro.launcher

import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The TV shell through MainActivity as the host starts it, with the stand-in hosts serving the
 * default playlist. (Named so that surefire's default run leaves it out while MainActivity is out
 * of the build; run it with -Dtest=ShellStartChecks.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
class ShellStartChecks {

    private fun tvHome(): AppDriver = AppDriver(mapOf("ui_mode" to "tv")).also { d ->
        d.until("the playlist on Home") { d.shows("Kuzey Işığı (2019)") }
    }

    @Test
    fun firstRunShowsTheChooserAndTvGoesHome() {
        val d = AppDriver()
        d.until("the interface chooser") { d.shows("Android TV") }
        d.click("Android TV")
        d.until("Home after the chooser") { !d.shows("Android TV") && d.shows("Canlı TV") }
        assertNotNull("the choice is kept", d.app.getSharedPreferences("sila_tv_prefs", 0).getString("ui_mode", null))
    }

    @Test
    fun playlistFillsHomeRowsAndTheLiveList() {
        val d = tvHome()
        // The hero and the latest series and movies rows (the live row sits below the fold).
        assertTrue(d.shows("Köprü Altı") && d.shows("Mavi Deniz (2018)"))
        d.click("Canlı TV")
        d.until("the live list") { d.shows("Kanal Bir") && d.shows("Belgesel TV") }
        assertFalse("movies stay out of the live list", d.shows("Kuzey Işığı (2019)"))
    }

    @Test
    fun groupPickBackAndDoubleBackExit() {
        val d = tvHome()
        d.click("Canlı TV")
        d.until("the live list") { d.shows("Kanal Bir") }
        d.click("Dini")
        d.until("the Dini group alone") { d.shows("Al Quran Al Kareem") && !d.shows("Kanal Bir") }
        d.key("BACK")
        d.until("all groups again") { d.shows("Kanal Bir") }
        d.key("BACK")
        d.until("Home") { d.shows("Kuzey Işığı (2019)") }
        assertFalse(d.activity.isFinishing)
        d.key("BACK")
        assertFalse("the first Back on Home only arms the exit", d.activity.isFinishing)
        d.key("BACK")
        assertTrue("the second Back on Home leaves", d.activity.isFinishing)
    }

    @Test
    fun pickedChannelOpensThePlayer() {
        val d = tvHome()
        d.click("Canlı TV")
        d.until("the live list") { d.shows("Kanal Bir") }
        d.click("Kanal Bir")
        d.until("the player view") { hasPlayerView(d.activity.window.decorView) }
    }

    private fun hasPlayerView(v: View): Boolean =
        v.javaClass.name == "androidx.media3.ui.PlayerView" ||
            (v is ViewGroup && (0 until v.childCount).any { hasPlayerView(v.getChildAt(it)) })
}
