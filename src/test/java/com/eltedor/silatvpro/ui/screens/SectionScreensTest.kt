/*
 * Drives each section screen through ScreenDriver and checks two things: the texts it renders, and
 * the singleton stores it writes to (FavoritesRepository, WorldTvFavoritesStore,
 * RecentSearchStore, CategoryManager). Each screen gets callbacks that record what it hands back
 * to the host: a channel to play or open, or a season it reports. Inputs held in mutableStateOf
 * let a test change what the screen is given between steps, then use until to wait for the
 * recomposed result. The @Before initialises only FavoritesRepository; tests that touch other
 * stores initialise them first. The last test calls buildSectionLists directly, with no screen.
 */
package com.eltedor.silatvpro.ui.screens

import androidx.compose.runtime.mutableStateOf
import com.eltedor.silatvpro.data.CategoryManager
import com.eltedor.silatvpro.data.world.WorldTvFavoritesStore
import com.eltedor.silatvpro.engine.ContentType
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.Series
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.repository.RecentSearchStore
import com.eltedor.silatvpro.search.SmartSearch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The section screens as the TV host calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SectionScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each one starts with FavoritesRepository initialised on the
     * application of its own run, after TestKeyStore is installed.
     */
    @Before fun stores() {
        TestKeyStore.install()
        FavoritesRepository.init(app)
    }

    @Test fun liveListShowsItsChannelsPlaysOneAndStarsAFavourite() {
        val news = Channel("Haber Bir", "Haber", "https://streams.example/live/haber-bir.m3u8")
        val sport = Channel("Spor Bir", "Spor", "https://streams.example/live/spor-bir.m3u8")
        val played = mutableListOf<Channel>()
        val screen = ScreenDriver {
            // The trailing lambda stands in for the host's player: every channel the list asks to
            // play is appended to played.
            ChannelListScreen(MenuItem.LIVE, listOf(news, sport), emptyList(), Lang.EN, false) { played += it }
        }
        assertTrue(screen.texts().containsAll(listOf("Haber Bir", "Spor Bir")))

        screen.click("Spor Bir")
        // Clicking a row must hand back exactly that row's channel, once, and nothing for the
        // other row.
        assertEquals(listOf(sport), played)

        // The first empty star in the list belongs to the first row, news; once it is filled
        // exactly one filled star remains, and only news becomes a favourite.
        screen.click("☆")
        screen.until("the star of the first row") { screen.texts().count { it == "★" } == 1 }
        assertTrue(FavoritesRepository.isFavorite(news))
        assertFalse(FavoritesRepository.isFavorite(sport))
    }

    @Test fun favouritesLongPressRemovesAWorldTvFavouriteInsteadOfAddingIt() {
        WorldTvFavoritesStore.init(app)
        val world = Channel("Dünya Bir", "World", "https://streams.example/live/dunya-bir.m3u8")
        // toggle is a suspend call; on a channel not yet stored it adds the channel to the World
        // TV store only, never to FavoritesRepository.
        runBlocking { WorldTvFavoritesStore.toggle(world) }
        val opened = mutableListOf<Channel>()
        val screen = ScreenDriver {
            // The host's list: both stores, one entry per URL.
            FavoritesScreen((FavoritesRepository.favorites + WorldTvFavoritesStore.favorites).distinctBy { it.url }, Lang.EN) { opened += it }
        }
        // A plain click opens the favourite through the callback and leaves both stores unchanged.
        screen.click("Dünya Bir")
        assertEquals(listOf(world), opened)

        // A long press must remove the channel from the store that holds it; the next checks
        // confirm it also did not add it to FavoritesRepository.
        screen.longClick("Dünya Bir")
        screen.until("the World TV favourite to go") { !WorldTvFavoritesStore.isFavorite(world) }
        assertFalse(FavoritesRepository.isFavorite(world))
        // The host list is recomputed from both stores on each recomposition, so the removed row
        // disappears without the test passing a new list.
        screen.until("the empty list") { "Dünya Bir" !in screen.texts() }
        // The store keeps the first folder it is given for the whole JVM: let the next test give its own.
        WorldTvFavoritesStore::class.java.getDeclaredField("dir").apply { isAccessible = true }.set(WorldTvFavoritesStore, null)
    }

    @Test fun seriesDetailOfAnotherSeriesStartsOnItsOwnSeasonAndPlaysAnEpisode() {
        // Builds an episode whose name and URL carry series, season and episode: ep("Uzun Yol", 2,
        // 1) gives "Uzun Yol S2E1" in group Diziler, with isLive false.
        fun ep(series: String, s: Int, e: Int) =
            Channel("$series S${s}E$e", "Diziler", "https://streams.example/vod/$series-$s-$e.mp4", isLive = false, seriesName = series, season = s, episode = e)
        val first = Series("Uzun Yol", "", "Diziler", mapOf(1 to listOf(ep("Uzun Yol", 1, 1)), 2 to listOf(ep("Uzun Yol", 2, 1))))
        val second = Series("Kısa Yol", "", "Diziler", mapOf(1 to listOf(ep("Kısa Yol", 1, 1))))
        // Held as state so that assigning a new series later recomposes the screen, as the host
        // would after a selection.
        val selected = mutableStateOf<Series?>(first)
        val seasons = mutableListOf<Int>()
        val played = mutableListOf<Channel>()
        val screen = ScreenDriver {
            // Callbacks in order: select a series, go back (clears the selection), play an
            // episode, report the season shown; each season reported is appended to seasons.
            SeriesScreen(listOf(first, second), selected.value, Lang.EN, { selected.value = it }, { selected.value = null },
                { played += it }, { seasons += it })
        }
        // The season tab reads the localised label followed by a space and the number, so this
        // opens season 2 of the first series.
        screen.click(t("season_label", Lang.EN) + " 2")
        screen.until("the second season reported") { seasons.lastOrNull() == 2 }

        // The second series has only season 1; the screen must report season 1 for it, not keep
        // season 2 from the first series.
        selected.value = second
        screen.until("the other series' first season reported") { seasons.last() == 1 && "Kısa Yol" in screen.texts() }
        screen.until("the other series' episodes") { "Kısa Yol S1E1" in screen.texts() }
        screen.click("Kısa Yol S1E1")
        // single() also checks that exactly one episode was played.
        assertEquals("Kısa Yol S1E1", played.single().name)
    }

    @Test fun searchPlaysAResultAndOffersTheQueryAgainAsARecentSearch() {
        val channels = listOf(
            Channel("Haber Bir", "Haber", "https://streams.example/live/haber-bir.m3u8"),
            Channel("Spor Bir", "Spor", "https://streams.example/live/spor-bir.m3u8"),
        )
        // The query is state: every edit recomposes, and the search results are recomputed from
        // the current query on each pass.
        val query = mutableStateOf("haber")
        val played = mutableListOf<Channel>()
        val screen = ScreenDriver {
            SearchScreen(query.value, { query.value = it }, SmartSearch.search(SmartSearch.buildIndex(channels), query.value),
                emptyList(), Lang.EN) { played += it }
        }
        // "haber" matches only the first channel, so the sports channel is absent from the
        // results.
        assertFalse("Spor Bir" in screen.texts())
        screen.click("Haber Bir")
        assertEquals("Haber Bir", played.single().name)

        // Clearing the query makes the screen show recent searches; playing a result stored
        // "haber" as the only entry.
        query.value = ""
        screen.until("the recent searches") { t("recent_searches", Lang.EN) in screen.texts() }
        assertEquals(listOf("haber"), RecentSearchStore.getAll(app))
        // Choosing a recent search feeds it back through the query callback, which brings the
        // matching result back.
        screen.click("haber")
        screen.until("the query back in the field") { query.value == "haber" && "Haber Bir" in screen.texts() }
    }

    @Test fun moviesShowStandaloneTitlesAndOpenOne() {
        val film = Channel("Son Tren", "Filmler", "https://streams.example/vod/son-tren.mp4", isLive = false, year = 2021)
        val episode = Channel("Uzun Yol S1E1", "Diziler", "https://streams.example/vod/uzun-yol-1-1.mp4", isLive = false, seriesName = "Uzun Yol")
        val opened = mutableListOf<Channel>()
        val screen = ScreenDriver { MovieScreen(listOf(film, episode), false, Lang.EN) { opened += it } }
        // The episode carries a seriesName, so the movie list leaves it out and shows only the
        // standalone film.
        assertFalse(screen.texts().any { "Uzun Yol" in it })
        screen.click("Son Tren")
        assertEquals(listOf(film), opened)
    }

    @Test fun localMediaAsksTheSystemForAFolder() {
        val screen = ScreenDriver { LocalMediaScreen(Lang.EN) {} }
        // The picker button's text is the screen's prefix, two spaces and the localised label,
        // matched exactly.
        screen.click("\uD83D\uDCC2  " + t("lm_pick_storage", Lang.EN))
        // Robolectric records activities started for a result; the next one is the request the
        // button made.
        val asked = org.robolectric.Shadows.shadowOf(screen.activity).nextStartedActivityForResult
        // ACTION_OPEN_DOCUMENT_TREE asks the system's document UI to let the user pick a folder.
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
    }

    @Test fun categoryManagementHidesAGroupOfTheSection() {
        CategoryManager.init(app)
        val channels = listOf(
            Channel("Haber Bir", "Haber", "https://streams.example/live/haber-bir.m3u8"),
            Channel("Spor Bir", "Spor", "https://streams.example/live/spor-bir.m3u8"),
            Channel("Film Bir", "Filmler", "https://streams.example/vod/film-bir.mp4", isLive = false),
        )
        // Each URL is classified: two LIVE channels, one MOVIES. For MenuItem.LIVE the screen
        // therefore lists Haber and Spor, but not Filmler, although all three groups are passed
        // in.
        val types = mapOf(channels[0].url to ContentType.LIVE, channels[1].url to ContentType.LIVE, channels[2].url to ContentType.MOVIES)
        val screen = ScreenDriver {
            CategoryManagementScreen(listOf("Filmler", "Haber", "Spor"), Lang.EN, {}, channels, types, MenuItem.LIVE)
        }
        screen.until("the live groups") { "Haber" in screen.texts() }
        assertFalse("Filmler" in screen.texts())

        // Haber is the first live group shown, so the first eye button hides Haber.
        screen.click("👁")
        screen.until("the group hidden") { CategoryManager.isHidden(MenuItem.LIVE, "Haber") }
        assertFalse(CategoryManager.isHidden(MenuItem.LIVE, "Spor"))
        // Hiding is kept per section: Haber hidden under LIVE stays visible under MOVIES, and Spor
        // is untouched.
        assertFalse(CategoryManager.isHidden(MenuItem.MOVIES, "Haber"))
        screen.until("the row shown hidden") { "🚫" in screen.texts() }
    }

    @Test fun sectionListsFollowTheClassificationAndListOnlyPlatformsWithContent() {
        val channels = listOf(
            Channel("Haber Bir", "Haber", "u1"),
            Channel("Netflix Dizi", "Netflix Dizileri", "u2", isLive = false, seriesName = "Netflix Dizi"),
            Channel("Film", "Filmler", "u3", isLive = false),
        )
        // The classification is looked up by URL, not by group name or isLive.
        val types = mapOf("u1" to ContentType.LIVE, "u2" to ContentType.SERIES, "u3" to ContentType.MOVIES)
        val lists = buildSectionLists(channels, types)
        assertEquals(listOf("Haber"), lists.groups[MenuItem.LIVE])
        assertEquals(listOf("Netflix Dizileri"), lists.groups[MenuItem.SERIES])
        assertEquals(listOf("Filmler"), lists.groups[MenuItem.MOVIES])
        // Only one group names a platform, so exactly one platform item comes back, with its id
        // and upper-case label.
        assertEquals(listOf(CatItem("netflix", "NETFLIX")), lists.platforms)
    }
}
