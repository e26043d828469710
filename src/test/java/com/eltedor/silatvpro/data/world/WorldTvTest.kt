package com.eltedor.silatvpro.data.world

import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.testing.StubHosts
import com.eltedor.silatvpro.ui.screens.ScreenDriver
import com.eltedor.silatvpro.ui.screens.WorldTvScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class WorldTvTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cacheDir: File get() = app.cacheDir

    private fun stream(name: String) = "https://streams.example/live/$name.m3u8"

    @Test fun countriesAndACountrysChannelsComeFromTheHosts() = runBlocking {
        StubHosts.ensure()
        val countries = WorldTvRepository.loadCountries(cacheDir)
        // Popular codes first, in their fixed order; codes are lower-cased for the M3U paths.
        assertEquals(listOf("de", "fr", "tr"), countries.map { it.code })

        val turkey = countries.single { it.code == "tr" }
        val channels = WorldTvRepository.loadCountryChannels(cacheDir, turkey)
        // The index marks the closed and the geo-blocked stream dead, so only the two live ones stay.
        assertEquals(listOf(stream("tr-ulusal"), stream("tr-haber")), channels.map { it.url })
        // The cache keeps the unfiltered list; a load from it filters it the same way again.
        assertEquals(4, WorldTvCache.loadChannels(cacheDir, "tr", allowStale = false).size)
        assertEquals(channels, WorldTvRepository.loadCountryChannels(cacheDir, turkey))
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

    /** The store as a new start finds it: empty in memory, read from this test's files folder. */
    private fun startFavourites() {
        WorldTvFavoritesStore.favoritesState.clear()
        WorldTvFavoritesStore::class.java.getDeclaredField("dir").apply { isAccessible = true }.set(WorldTvFavoritesStore, null)
        WorldTvFavoritesStore.init(app)
    }

    @Test fun aFavouriteIsKeptWithItsHeaders() = runBlocking {
        startFavourites()
        val ch = Channel("DE Kultur", "Culture", stream("de-kultur"), httpHeaders = mapOf("Referer" to "https://example.de/"))
        // The state changes only once the list is written to the store's file.
        WorldTvFavoritesStore.toggle(ch)
        assertTrue(WorldTvFavoritesStore.isFavorite(ch.url))
        assertEquals(ch, WorldTvFavoritesStore.favorites.first())
        // Kept: the next start reads it back from the file, headers and all.
        startFavourites()
        assertEquals(listOf(ch), WorldTvFavoritesStore.favorites)

        WorldTvFavoritesStore.toggle(ch)
        assertFalse(WorldTvFavoritesStore.isFavorite(ch.url))
        assertFalse(ch in WorldTvFavoritesStore.favorites)
    }

    @Test fun theScreenOpensACountryAndPlaysOneOfItsChannels() {
        StubHosts.ensure()
        val played = mutableListOf<Channel>()
        // As the shell hosts it.
        val screen = ScreenDriver { WorldTvScreen(app.cacheDir, Lang.EN) { played += it } }
        screen.until("the countries") { screen.layout(); "Turkey" in screen.texts() }
        screen.click("Turkey")
        screen.until("Turkey's live channels") { screen.layout(); screen.texts().count { it.startsWith("TR ") } == 2 }
        screen.click(screen.texts().first { it.startsWith("TR Haber") })
        screen.until("the channel played") { played.isNotEmpty() }
        assertEquals(listOf(stream("tr-haber")), played.map { it.url })
        screen.close()
    }
}
