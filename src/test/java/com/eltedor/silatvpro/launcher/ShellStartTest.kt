/*
 * Drives the TV shell end to end through an AppDriver. Each test starts the app with preset
 * preferences and waits for text to appear on screen. It then clicks texts or sends remote keys,
 * and checks what the screen, the activity or the category store shows next. The helpers build on
 * one another: liveList passes through tvHome, which waits for the Home playlist. Every started
 * driver is remembered so the @After step can close it and reset the process-wide stores.
 */
package com.eltedor.silatvpro.launcher

import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.eltedor.silatvpro.data.CategoryManager
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.repository.LastLiveChannelStore
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The TV shell through MainActivity as the host starts it, with the stand-in hosts serving the
 * default playlist.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
class ShellStartTest {
    /**
     * Holds whichever driver the test started so end() can close it. It stays null if start was
     * never called, hence the safe call.
     */
    private var driver: AppDriver? = null

    @After fun end() {
        driver?.close()
        // These stores keep their records in process-wide objects, which outlive a test here.
        LastLiveChannelStore.clear()
        // Makes every category visible again, so the Dini group hidden by
        // categoryControlManagesTheSectionOnScreen does not carry over into later tests.
        CategoryManager.showAll()
    }

    /**
     * Every test starts its app through here so the driver is recorded for closing. An empty map
     * presets nothing, which leaves the first-run interface chooser in place.
     */
    private fun start(prefs: Map<String, String>) = AppDriver(prefs).also { driver = it }

    /**
     * Presetting ui_mode to tv skips the chooser. The wait ends once the playlist title Sahil Evi
     * shows on Home.
     */
    private fun tvHome(): AppDriver = start(mapOf("ui_mode" to "tv")).also { d ->
        d.until("the playlist on Home") { d.shows("Sahil Evi") }
    }

    /**
     * Opens Live TV from Home by its label and waits for the first channel, so each caller begins
     * on the unfiltered live list.
     */
    private fun liveList(): AppDriver = tvHome().also { d ->
        d.click("Canlı TV")
        d.until("the live list") { d.shows("Kanal Bir") }
    }

    @Test
    fun firstRunShowsTheChooserAndTvGoesHome() {
        val d = start(emptyMap())
        d.until("the interface chooser") { d.shows("Android TV") }
        d.click("Android TV")
        // Both halves are required: the chooser's text must be gone and the Home menu entry
        // present, so a screen still showing the chooser does not pass.
        d.until("Home after the chooser") { !d.shows("Android TV") && d.shows("Canlı TV") }
        // Checks only that some ui_mode value was stored in sila_tv_prefs, not which value.
        assertNotNull("the choice is kept", d.app.getSharedPreferences("sila_tv_prefs", 0).getString("ui_mode", null))
    }

    @Test
    fun playlistFillsHomeRowsAndTheLiveList() {
        val d = tvHome()
        // The hero and the latest series row (the platforms, movies and live rows come below).
        assertTrue(d.shows("Son Tren (2021)") && d.shows("Köprü Altı"))
        d.click("Canlı TV")
        d.until("the live list") { d.shows("Kanal Bir") && d.shows("Belgesel TV") }
        assertFalse("movies stay out of the live list", d.shows("Kuzey Işığı (2019)"))
    }

    @Test
    fun groupPickBackAndDoubleBackExit() {
        val d = liveList()
        d.click("Dini")
        d.until("the Dini group alone") { d.shows("Al Quran Al Kareem") && !d.shows("Kanal Bir") }
        d.key("BACK")
        d.until("all groups again") { d.shows("Kanal Bir") }
        d.key("BACK")
        d.until("Home") { d.shows("Sahil Evi") }
        // The two earlier Backs unwind the group filter and then the live list, and the activity
        // must still be alive on Home before the exit pair is checked.
        assertFalse(d.activity.isFinishing)
        d.key("BACK")
        assertFalse("the first Back on Home only arms the exit", d.activity.isFinishing)
        d.key("BACK")
        assertTrue("the second Back on Home leaves", d.activity.isFinishing)
    }

    @Test
    fun categoryControlManagesTheSectionOnScreen() {
        val d = liveList()
        d.click("🗂 Kategorileri yönet")
        d.until("Category Management on Live") { d.texts().contains("👁") }
        // The toggle in Dini's row of the manager's list.
        val texts = d.texts()
        // Searching for Dini from the manager heading onward skips any Dini text that appears
        // above the manager.
        val manager = texts.indexOf("🗂 Kategori Yönetimi")
        val row = manager + texts.drop(manager).indexOf("Dini")
        // The index is the number of 👁 texts before the Dini row. For example, if the heading is
        // text 10 and Dini is 3 texts later, row is 13. Two 👁 among texts 0 to 12 give index 2,
        // the first toggle at or after Dini.
        d.click("👁", texts.subList(0, row).count { it == "👁" })
        assertTrue(CategoryManager.isHidden(MenuItem.LIVE, "Dini"))
        d.click("Kapat")
        // Waits for the exact label Dini (2) to leave the screen's texts once the manager is
        // closed.
        d.until("Dini off the strip") { "Dini (2)" !in d.texts() }
    }

    @Test
    fun remoteKeysOpenASection() {
        val d = tvHome()
        // Focus starts on the side menu's Home; Live TV is two below it.
        d.key("DPAD_DOWN")
        d.key("DPAD_DOWN")
        d.key("DPAD_CENTER")
        d.until("the live list") { d.shows("Kanal Bir") && d.shows("Dini") }
    }

    @Test
    fun pickedChannelOpensThePlayer() {
        val d = liveList()
        d.click("Kanal Bir")
        // Kanal Bir is an HLS channel of the stand-in playlist: its playlist is read and its segments play.
        d.until("the channel playing") {
            // A missing PlayerView or player yields null and keeps the wait going. STATE_ENDED
            // also passes, since the stream may finish before the condition is sampled.
            playerView(d.activity.window.decorView)?.player?.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED }
        }
        d.key("BACK")
        // Passes only when no PlayerView remains anywhere under the decor view.
        d.until("the player closed") { playerView(d.activity.window.decorView) == null }
    }

    @Test
    fun arabicLaysTheShellOutRightToLeft() {
        val d = start(mapOf("ui_mode" to "tv", "app_lang" to "ar"))
        d.until("the Arabic side menu") { d.shows("البث المباشر") }
        // The screen is 1280dp wide at mdpi, so a left edge past 640 puts the item in the right
        // half.
        assertTrue("the side menu sits on the right", d.boundsOf("البث المباشر").left > 640f)
    }

    /**
     * Depth-first search from v that returns the first PlayerView found, or null when the tree has
     * none.
     */
    private fun playerView(v: View): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }
}
