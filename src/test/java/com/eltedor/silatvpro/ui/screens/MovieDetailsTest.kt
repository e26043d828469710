package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.data.AlternativeSources
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.testing.StubHosts
import com.eltedor.silatvpro.ui.dialog.MovieDetailDialog
import com.eltedor.silatvpro.ui.dialog.alternativeLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The movie dialog the host opens from Movies, Favourites and Home, and the alternative-source rules it rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class MovieDetailsTest {
    /**
     * movie and other share the folded title and year 2019 but differ in name, group and URL,
     * which makes other an alternative to movie.
     */
    private val movie = Channel("Kuzey Işığı (2019)", "Filmler", "https://streams.example/vod/kuzey-isigi.mp4", isLive = false, year = 2019)
    private val other = Channel("Kuzey Işığı 1080p TR Dublaj", "VOD | Yerli", "https://www.cdn.example/kuzey.m3u8", isLive = false, year = 2019)

    @Test fun detailsComeFromTheTmdbHostAndTheFavouriteButtonFollowsTheToggle() {
        StubHosts.ensure()
        TestKeyStore.install()
        FavoritesRepository.init(RuntimeEnvironment.getApplication())
        var played = 0
        val sources = mutableListOf<Channel>()
        // The 2005 entry has the same title but another year, so it must not be offered.
        val library = listOf(movie, other, Channel("Kuzey Işığı (2005)", "Filmler", "https://streams.example/vod/eski.mp4", isLive = false, year = 2005))
        val screen = ScreenDriver {
            MovieDetailDialog(movie, Lang.EN, { played++ }, {}, {}, library) { sources += it }
        }
        // until turns the looper until details fetched off the main thread have been posted back
        // and shown.
        screen.until("the TMDb details") { screen.texts().any { "Murat Tan" in it } }
        assertTrue(screen.texts().any { "Bir fener bekçisi" in it })

        val alt = alternativeLabel(other, Lang.EN)
        screen.until("the alternative source") { screen.texts().any { alt in it } }
        assertFalse(screen.texts().any { "2005" in it })

        // The click writes to the repository; the label only changes after recomposition, hence
        // the wait on the next line.
        screen.click("🤍 " + t("favorite_add", Lang.EN))
        screen.until("the button to show the new state") { "❤️ " + t("favorite_remove", Lang.EN) in screen.texts() }
        assertTrue(FavoritesRepository.isFavorite(movie))
        screen.click("❤️ " + t("favorite_remove", Lang.EN))
        screen.until("the button back to add") { "🤍 " + t("favorite_add", Lang.EN) in screen.texts() }
        assertFalse(FavoritesRepository.isFavorite(movie))
    }

    @Test fun alternativesMatchTheCleanedTitleAndTheYear() {
        // The parenthesised year, the 1080p and the bracketed rating are dropped and Turkish
        // letters fold to ASCII lower case, giving "kuzey isigi"; the capitalised form with a
        // double space and "TR Dublaj" reduces to the same key.
        assertEquals("kuzey isigi", AlternativeSources.titleKey("Kuzey Işığı (2019) 1080p [7.4]"))
        assertEquals("kuzey isigi", AlternativeSources.titleKey("KUZEY IŞIĞI  TR Dublaj"))
        val library = listOf(
            movie, other,
            Channel("Kuzey Işığı (2005)", "Filmler", "e", isLive = false, year = 2005),
            Channel("Kuzey Işığı 2", "Filmler", "f", isLive = false),
            Channel("Kuzey Işığı", "Canlı", "g"),
        )
        // Of the five entries only other comes back: the movie itself, the 2005 entry and the
        // entries without year 2019 are left out.
        assertEquals(listOf(other), AlternativeSources.alternativesFor(movie, library, limit = 12))
        // A limit of 0 gives an empty list even though other matches.
        assertEquals(emptyList<Channel>(), AlternativeSources.alternativesFor(movie, library, limit = 0))
    }

    @Test fun sourceInfoNamesQualityLanguageFormatAndHost() {
        val info = AlternativeSources.infoOf(other)
        assertEquals("1080p", info.quality)
        assertTrue(info.dubbed)
        assertFalse(info.subtitled)
        assertEquals("HLS", info.format)
        assertEquals("cdn.example", info.host)
        // "4K Altyazılı" and a .mkv path before a query string give 4K, subtitled and MKV.
        val sub = AlternativeSources.infoOf(Channel("Film 4K Altyazılı", "VOD", "http://h.example/a.mkv?x=1", isLive = false))
        assertEquals("4K", sub.quality)
        assertTrue(sub.subtitled)
        assertEquals("MKV", sub.format)
        // A name without a quality marker gives a null quality.
        assertEquals(null, AlternativeSources.infoOf(Channel("Film", "VOD", "http://h.example/a")).quality)
    }
}
