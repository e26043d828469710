/*
 * Renders the online search dialog in a Robolectric activity against the hosts StubHosts serves,
 * searches for "cartoon", waits for the grouped Internet Archive result and presses its play
 * button. The two callbacks record what the dialog hands back: the close callback sets a flag and
 * the play callback captures the Channel. That lets the test check both that the dialog closes
 * itself and what channel reaches the player.
 */
package com.eltedor.silatvpro.provider

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.testing.StubHosts
import com.eltedor.silatvpro.ui.dialog.OnlineSearchDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Search from the Search screen's dialog: grouped results from the stub hosts, then play one in the app's player. */
@RunWith(RobolectricTestRunner::class)
class OnlineSearchDialogTest {

    @Test fun searchShowsGroupedResultsAndPlaysOneAsAVodChannel() {
        // Called before the content is set, so the dialog's first request already finds the local
        // hosts answering.
        StubHosts.ensure()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var played: Channel? = null
        var closed = false
        activity.setContent { OnlineSearchDialog(Lang.EN, "cartoon", { closed = true }, { played = it }) }

        ComposeDriver.click(ComposeDriver.dialogRoot(), "Search")
        // Waiting on the title with its year, rather than on a count, keeps the assertions below
        // from racing the search coroutine.
        ComposeDriver.idleUntil { ComposeDriver.allText(ComposeDriver.dialogRoot()).contains("Cartoon Classic 1940 (1940)") }
        val shown = ComposeDriver.allText(ComposeDriver.dialogRoot())
        assertTrue(shown, shown.contains("Internet Archive: 1 result(s)"))

        ComposeDriver.click(ComposeDriver.dialogRoot(), "Play in SilaTV player")
        ComposeDriver.idleUntil { played != null }
        assertTrue(closed)
        assertEquals("https://archive.org/download/stub_cartoon_1940/stub_cartoon_1940.mp4", played!!.url)
        assertFalse(played!!.isLive)
    }
}
