/*
 * Drives PlatformsScreen through ScreenDriver with a fixed list of channels. waitFor lays out by
 * hand before each check, because new lazy items compose only on layout here. type writes into the
 * first node that accepts SetText. The @After close leaves composition so its effects stop between
 * tests. The tests cover platform cards built from group names, the search within a platform,
 * switching platforms, opening seasons and playing an episode.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Platforms screen as the TV host calls it: `PlatformsScreen(channels, lang, onPlay, onOpenInfo)`. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class PlatformsScreenTest {
    private val lang = Lang.EN
    private var screen: ScreenDriver? = null

    @After fun close() { screen?.close() }

    private fun show(content: @Composable () -> Unit) = ScreenDriver(content).also { screen = it }

    /**
     * Calls layout on each round, since items scrolled or expanded into a lazy list compose only
     * when laid out.
     */
    private fun ScreenDriver.waitFor(text: String) = until("\"$text\"") { layout(); text in texts() }

    private fun ScreenDriver.type(text: String) {
        // The first node that accepts SetText gets the query; the test relies on the search field
        // being the only text input shown.
        semanticsNodes(activity).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /**
     * The names pad with a single 0, so they read correctly only for one-digit numbers: ep(1, 2)
     * is named "Kuzey S01E02".
     */
    private fun ep(season: Int, episode: Int) = Channel(
        name = "Kuzey S0${season}E0$episode", group = "Netflix Dizi",
        url = "https://streams.example/vod/kuzey-$season-$episode.mp4",
        seriesName = "Kuzey", season = season, episode = episode, isLive = false,
    )

    /**
     * Three Netflix episodes, two Netflix films, one EXXEN film and one live channel in a
     * non-platform group.
     */
    private val channels = listOf(
        ep(1, 1), ep(1, 2), ep(2, 1),
        Channel("Güney", "Netflix Film", "https://streams.example/vod/guney.mp4", isLive = false),
        Channel("Çay Işığı", "Netflix Film", "https://streams.example/vod/cay.mp4", isLive = false),
        Channel("Sahil", "EXXEN Sinema", "https://streams.example/vod/sahil.mp4", isLive = false),
        Channel("Haber", "Ulusal", "https://streams.example/live/haber.m3u8"),
    )

    @Test fun platformsAreGroupedFromTheChannelsAndSearchedWithinOne() {
        val screen = show { PlatformsScreen(channels, lang, {}, {}) }
        screen.waitFor("Güney")
        val count = t("content_count_label", lang)
        // Netflix (selected first) holds the three episodes and two films, EXXEN one film; the
        // live channel belongs to no platform, so no other card shows.
        assertTrue(screen.texts().containsAll(listOf("Netflix", "5 $count", "EXXEN", "1 $count")))
        // A platform with no content must show no card.
        assertFalse(screen.texts().any { it.startsWith("0 ") })
        assertTrue(screen.texts().containsAll(listOf("Kuzey", "Güney", "Çay Işığı")))

        // The in-platform search folds Turkish letters: "cay isi" finds "Çay Işığı" only.
        screen.type("cay isi")
        // The test treats the ✕ label appearing as the sign that the query has been applied.
        screen.waitFor("✕")
        val texts = screen.texts()
        assertTrue("Çay Işığı" in texts)
        assertFalse("Güney" in texts)
        assertFalse("Kuzey" in texts)

        // Picking the other platform shows its content and clears the search.
        screen.click("EXXEN")
        screen.waitFor("Sahil")
        assertFalse("Çay Işığı" in screen.texts())
    }

    @Test fun aSeriesRowOpensItsSeasonsAndPlaysAnEpisode() {
        val played = mutableListOf<Channel>()
        val screen = show { PlatformsScreen(channels, lang, { played += it }, {}) }
        screen.waitFor("Kuzey")
        val season = t("season", lang)
        // The series row lists its seasons collapsed, so no episode name is shown yet.
        assertTrue(screen.texts().containsAll(listOf("1. $season", "2. $season")))
        assertFalse("Kuzey S01E01" in screen.texts())

        screen.click("1. $season")
        screen.waitFor("Kuzey S01E02")
        assertTrue("Kuzey S01E01" in screen.texts())
        assertFalse("Kuzey S02E01" in screen.texts())

        screen.click("${t("episode", lang)} 2")
        // The played list is compared with a newly built ep(1, 2), so the match depends on Channel
        // equality.
        assertEquals(listOf(ep(1, 2)), played)

        // Tapping the open season again closes it.
        screen.click("1. $season")
        // Closing the season removes lazy items, which only becomes visible after a layout pass.
        screen.until("the season closed") { screen.layout(); "Kuzey S01E01" !in screen.texts() }
    }
}
