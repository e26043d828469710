/*
 * Opens the online sources dialog with the query "dizi" and autoSearch on, so results load without
 * pressing a button. It then follows a series result into its episode list and plays the episode
 * labelled S1E2. The play callback captures the Channel: its name puts the zero-padded S01E02 form
 * after the series title, and it is VOD rather than live.
 */
package com.eltedor.silatvpro.provider

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.testing.StubHosts
import com.eltedor.silatvpro.ui.dialog.OnlineSourcesDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Extensions "search online" panel: a series result opens its episode list and an episode plays. */
@RunWith(RobolectricTestRunner::class)
class OnlineSourcesDialogTest {

    @Test fun aSeriesShowsItsEpisodesAndAnEpisodePlays() {
        StubHosts.ensure()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var played: Channel? = null
        activity.setContent { OnlineSourcesDialog(Lang.EN, {}, { played = it }, "dizi", autoSearch = true) }

        ComposeDriver.idleUntil { ComposeDriver.allText(ComposeDriver.dialogRoot()).contains("Show episodes") }
        ComposeDriver.click(ComposeDriver.dialogRoot(), "Show episodes")
        ComposeDriver.idleUntil { ComposeDriver.allText(ComposeDriver.dialogRoot()).contains("S1E2") }

        ComposeDriver.click(ComposeDriver.dialogRoot(), "S1E2")
        ComposeDriver.idleUntil { played != null }
        assertEquals("Açık Dizi S01E02", played!!.name)
        assertFalse(played!!.isLive)
    }
}
