package com.eltedor.silatvpro.data.world

import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.testing.ComposeScreen
import com.eltedor.silatvpro.ui.screens.WorldTvScreen
import com.eltedor.silatvpro.testing.StubHosts
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WorldTvTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cacheDir: File get() = app.cacheDir

    private fun stream(name: String) = "https://streams.example/live/$name.m3u8"

    @Test fun countriesAndACountrysChannelsComeFromTheHostsAndOnePlays() {
        StubHosts.ensure()
        val played = mutableListOf<Channel>()
        val screen = ComposeScreen.show { WorldTvScreen(cacheDir, Lang.EN, { played += it }) }
        screen.waitFor("Turkey")
        // Popular codes come first, in their fixed order.
        val texts = screen.texts()
        assertTrue(texts.indexOf("Germany") < texts.indexOf("France") && texts.indexOf("France") < texts.indexOf("Turkey"))

        screen.click("Turkey")
        screen.waitFor("TR Haber (720p)")
        // The index marks the closed and the geo-blocked stream dead, so only the two live ones show.
        assertTrue("TR Ulusal (1080p)" in screen.texts())
        assertFalse(screen.texts().any { it.startsWith("TR Kapandı") || it.startsWith("TR Yasaklı") })

        screen.click("TR Haber (720p)")
        screen.waitUntil { played.isNotEmpty() }
        assertEquals(listOf(stream("tr-haber")), played.map { it.url })
    }

    @Test fun aDeadUrlIsHiddenOnceItsHealthIsStored() = runBlocking {
        StubHosts.ensure()
        val live = Channel("TR Ulusal", "General", stream("tr-ulusal"))
        val gone = Channel("TR Kapandı", "General", stream("tr-kapandi"))
        assertTrue(WorldTvRepository.knownDeadUrls(cacheDir, "tr").isEmpty())

        // A 404 is a hard strike: dead in this round and stored for the country.
        assertEquals(setOf(gone.url), WorldTvRepository.refreshCountryHealth(cacheDir, "tr", listOf(live, gone)))
        assertEquals(setOf(gone.url), WorldTvRepository.knownDeadUrls(cacheDir, "tr"))
        assertTrue(WorldTvRepository.knownDeadUrls(cacheDir, "de").isEmpty())

        // A hard failure in the player hides the URL too.
        WorldTvHealthStore.recordPlayerStrike(cacheDir, live.url, hard = true)
        assertEquals(setOf(gone.url, live.url), WorldTvRepository.knownDeadUrls(cacheDir, "tr"))
    }

    @Test fun aFavouriteIsKeptWithItsHeaders() = runBlocking {
        WorldTvFavoritesStore.init(app)
        val ch = Channel("DE Kultur", "Culture", stream("de-kultur"), httpHeaders = mapOf("Referer" to "https://example.de/"))
        WorldTvFavoritesStore.toggle(ch)
        assertTrue(WorldTvFavoritesStore.isFavorite(ch.url))
        assertEquals(listOf(ch), WorldTvFavoritesStore.favorites)
        val saved = JSONObject(File(app.filesDir, "worldtv_favorites.json").readText()).getJSONArray("items").getJSONObject(0)
        assertEquals(ch.url, saved.getString("u"))
        assertEquals("https://example.de/", saved.getJSONObject("hh").getString("Referer"))

        WorldTvFavoritesStore.toggle(ch)
        assertFalse(WorldTvFavoritesStore.isFavorite(ch.url))
        assertEquals(0, JSONObject(File(app.filesDir, "worldtv_favorites.json").readText()).getJSONArray("items").length())
    }
}
