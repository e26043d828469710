/*
 * Tests MainViewModel's loading of each source type against a local HTTP server that is started
 * fresh for every test on a free port. Each test registers handlers in the shared routes map,
 * seeds prefs or calls the view model's save methods, then runs loadActiveSource to completion and
 * checks channels, channelTypes, EPG state and error keys. Because base reads the port the server
 * bound, no route body using it can be built before start has run. Clearing routes partway through
 * a test turns every request into a 404, so the next view model has to fall back on what the
 * earlier load cached.
 */
package com.eltedor.silatvpro

import android.content.Context
import android.net.Uri
import com.eltedor.silatvpro.data.NewlyAddedStore
import com.eltedor.silatvpro.engine.ContentType
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.source.SourceType
import com.eltedor.silatvpro.ui.screens.TestKeyStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies a working Context, so shared prefs and the cache folder behave as on a
 * device.
 */
@RunWith(RobolectricTestRunner::class)
class MainViewModelSourcesTest {
    /**
     * Both properties are initialised when the instance is constructed, before the Before method
     * runs.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Tests seed older keys such as m3u_url into this file and read back what the view model
     * stores there, such as epg_url.
     */
    private val prefs = ctx.getSharedPreferences("sila_tv_prefs", Context.MODE_PRIVATE)

    /** path -> (status, body); a query is matched by the handler itself. */
    private val routes = HashMap<String, (Map<String, String>, Map<String, String>) -> Pair<Int, String>>()
    /**
     * Created anew in start for every test; nothing may read it before that.
     */
    private lateinit var server: HttpServer
    private val base get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Runs before each test: FavoritesRepository is set up before any view model is built, then
     * the server is bound and started.
     */
    @Before fun start() {
        FavoritesRepository.init(ctx)
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // One context at the root receives every path; the handler then looks up the exact path in
        // routes. Query pairs without '=' are dropped, and only values are URL-decoded, so
        // p%20w%231 arrives as "p w#1".
        server.createContext("/") { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            // Header names are lower-cased and only the first value is kept, so handlers can look
            // up h["authorization"] whatever case the client sent.
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            // A path with no handler gets 404 with an empty body, which is how the offline tests
            // see every source fail.
            val (code, body) = routes[ex.requestURI.path]?.invoke(query, headers) ?: (404 to "")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer that no body follows; otherwise the exact byte count
            // is announced.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            // An empty reply closes the exchange directly; a non-empty one is written and its
            // stream closed, which also ends the exchange.
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
        server.start()
    }

    /**
     * Stops at once, without waiting for exchanges still in progress.
     */
    @After fun stop() = server.stop(0)

    /**
     * Always answers 200 with the same body whatever the query or headers, and replaces any
     * earlier handler for that path.
     */
    private fun serve(path: String, body: String) { routes[path] = { _, _ -> 200 to body } }

    /**
     * Blocks the test thread until the job returned by loadActiveSource completes, so the
     * assertions see the finished state.
     */
    private fun load(vm: MainViewModel) = runBlocking { vm.loadActiveSource(this).join() }

    /**
     * Builds a one-channel guide whose single programme runs from ten minutes ago (600_000 ms) to
     * ten minutes from now, so it is current whenever the test runs.
     */
    private fun xmltv(id: String, title: String): String {
        val f = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val now = System.currentTimeMillis()
        return """<tv><channel id="$id"><display-name>$id</display-name></channel>
            <programme channel="$id" start="${f.format(Date(now - 600_000))}" stop="${f.format(Date(now + 600_000))}"><title>$title</title></programme></tv>"""
    }

    /**
     * An M3U URL held under the old plain prefs key is loaded, its group titles and names decide
     * each entry's type, and the header's x-tvg-url becomes the EPG URL.
     */
    @Test fun m3uUrlIsClassifiedIntoMenusAndItsHeaderGivesTheEpg() {
        serve("/epg.xml", xmltv("trt1.tr", "Haberler"))
        serve("/list.m3u", """
            #EXTM3U x-tvg-url="$base/epg.xml"
            #EXTINF:-1 tvg-id="trt1.tr" group-title="Ulusal",TRT 1
            $base/s/trt1.m3u8
            #EXTINF:-1 group-title="Spor",beIN Sports 1
            $base/s/bein1.m3u8
            #EXTINF:-1 group-title="Film",Inception (2010)
            $base/v/inception.mp4
            #EXTINF:-1 group-title="Film",Hello, Dolly! (1969)
            $base/v/dolly.mp4
            #EXTINF:-1 group-title="Dizi",Dark S01E02
            $base/v/dark.mp4
            #EXTINF:-1 group-title="AceStream",Ace One
            acestream://0123456789abcdef0123456789abcdef01234567
        """.trimIndent())
        // The playlist address as an older version saved it, in plain prefs.
        prefs.edit().putString("m3u_url", "$base/list.m3u").commit()
        // Constructed only after the prefs are seeded, so it picks up the saved m3u_url.
        val vm = MainViewModel(ctx)
        load(vm)

        val byName = vm.channels.associateBy { it.name }
        // channelTypes is keyed by stream URL, so each name is first mapped to its channel's URL.
        val type = { name: String -> vm.channelTypes[byName.getValue(name).url] }
        assertEquals(ContentType.LIVE, type("TRT 1"))
        assertEquals(ContentType.SPORTS, type("beIN Sports 1"))
        assertEquals(ContentType.MOVIES, type("Inception (2010)"))
        // The year comes from the "(2010)" at the end of the title.
        assertEquals(2010, byName.getValue("Inception (2010)").year)
        // The title is all that follows the first comma outside the attributes' quotes.
        assertEquals(ContentType.MOVIES, type("Hello, Dolly! (1969)"))
        // The S01E02 pattern marks an episode; the next line checks that it splits into series
        // name Dark, season 1 and episode 2.
        assertEquals(ContentType.SERIES, type("Dark S01E02"))
        assertEquals(Triple("Dark", 1, 2), byName.getValue("Dark S01E02").let { Triple(it.seriesName, it.season, it.episode) })
        assertTrue(byName.getValue("Ace One").isAceStream)
        // The header's guide URL is both shown in the input field and stored under epg_url.
        assertEquals("$base/epg.xml", vm.epgUrlInput)
        assertEquals("$base/epg.xml", prefs.getString("epg_url", null))
        // Only Haberler is expected, because xmltv makes it the single programme running now.
        assertEquals(listOf("Haberler"), vm.epgPrograms.map { it.title })
    }

    /**
     * A stored playlist address pointing at the legacy official list is replaced by
     * DEFAULT_M3U_URL as soon as the view model is constructed.
     */
    @Test fun legacyOfficialPlaylistGivesWayToTheDefault() {
        prefs.edit().putString("m3u_url", "https://raw.githubusercontent.com/example-user/SilaTVPro/main/m3uAceStream.m3u").commit()
        assertEquals(DEFAULT_M3U_URL, MainViewModel(ctx).m3uUrlInput)
    }

    /**
     * Port 1 has no listener, so neither EPG URL can load; the test checks only which URL the view
     * model keeps.
     */
    @Test fun localFileLoadsAndASetEpgUrlWinsOverTheHeader() {
        val file = File(ctx.cacheDir, "mine.m3u")
        file.writeText("#EXTM3U url-tvg=\"http://127.0.0.1:1/header.xml\"\n#EXTINF:-1 group-title=\"Ulusal\",Kanal D\nhttp://127.0.0.1:1/kanald.m3u8\n")
        val vm = MainViewModel(ctx)
        vm.saveEpgUrl("http://127.0.0.1:1/mine.xml")
        // saveLocalFile suspends, so it is run to completion before the source type is switched.
        runBlocking { vm.saveLocalFile(Uri.fromFile(file)) }
        vm.saveSourceType(SourceType.LOCAL_FILE)
        load(vm)
        assertEquals(listOf("Kanal D"), vm.channels.map { it.name })
        // The URL set by the user before the load survives, although the file's url-tvg header
        // names a different guide.
        assertEquals("http://127.0.0.1:1/mine.xml", vm.epgUrlInput)
    }

    /**
     * A JSON source yields live channels, movies and series episodes, each under its own top-level
     * array.
     */
    @Test fun jsonSourceGivesLiveMoviesAndEpisodes() {
        serve("/source.json", """{
          "live_channels":[{"name":"Show TV","category_name":"Ulusal","logo_url":"$base/l.png","stream_url":"$base/s/show.m3u8","referer":"$base/"}],
          "movies":[{"title":"Dune","category_name":"Bilim Kurgu","poster_url":"$base/p.jpg","stream_url":"$base/v/dune.mp4","year":2021},
            {"title":"Arrival","category_name":"Bilim Kurgu","stream_url":"$base/v/arrival.mp4","year":{"from":2016},"rating":[7.9]}],
          "series":[{"title":"Kuzey","category_name":"Yerli","poster_url":"$base/k.jpg","episodes":[{"season_number":2,"episode_number":3,"stream_url":"$base/v/k23.mp4"}]}]}""")
        val vm = MainViewModel(ctx)
        vm.saveJsonUrl("$base/source.json")
        vm.saveSourceType(SourceType.JSON)
        load(vm)
        val live = vm.channels.first { it.name == "Show TV" }
        assertEquals(listOf("Ulusal", "$base/s/show.m3u8", "$base/l.png"), listOf(live.group, live.url, live.logo))
        // The live entry's referer field becomes a Referer request header on the channel.
        assertEquals(mapOf("Referer" to "$base/"), live.httpHeaders)
        assertEquals(ContentType.MOVIES, vm.channelTypes["$base/v/dune.mp4"])
        // A year or rating in an unexpected shape is skipped; the rest of the source still loads.
        assertEquals(ContentType.MOVIES, vm.channelTypes["$base/v/arrival.mp4"])
        val ep = vm.channels.first { it.seriesName == "Kuzey" }
        // Season and episode come from season_number and episode_number inside the series'
        // episodes array.
        assertEquals(listOf(2, 3), listOf(ep.season, ep.episode))
        assertEquals(ContentType.SERIES, vm.channelTypes[ep.url])
    }

    /**
     * The handler refuses any password outside the two accepted ones, answers a call without an
     * action as the login, and answers each listing action with one entry.
     */
    @Test fun xtreamRefusesAWrongPasswordAndListsWithTheRightOne() {
        routes["/player_api.php"] = { q, _ ->
            200 to when {
                // auth 0 is the refusal the view model reports as xt_err_auth.
                q["password"] !in setOf("pw", "p w#1") -> """{"user_info":{"auth":0}}"""
                q["action"] == null -> """{"user_info":{"auth":1,"status":"Active"}}"""
                q["action"] == "get_live_categories" -> """[{"category_id":"1","category_name":"Haber"}]"""
                q["action"] == "get_live_streams" -> """[{"stream_id":7,"name":"NTV","category_id":"1","epg_channel_id":"ntv.tr"}]"""
                q["action"] == "get_vod_streams" -> """[{"stream_id":9,"name":"Film A","container_extension":"mkv"}]"""
                q["action"] == "get_series" -> """[{"series_id":3,"name":"Dizi A"}]"""
                // Episodes are grouped under a season key as a string, so "2" must become season
                // 2.
                q["action"] == "get_series_info" -> """{"episodes":{"2":[{"id":31,"episode_num":4,"container_extension":"mp4"}]}}"""
                else -> "[]"
            }
        }
        val vm = MainViewModel(ctx)
        vm.saveSourceType(SourceType.XTREAM)
        // The source type is set first, so the credentials saved next belong to an active Xtream
        // source.
        vm.saveXtream(base, "u", "bad")
        load(vm)
        assertEquals("xt_err_auth", vm.sourceError)
        // After a refused login no channels are left.
        assertTrue(vm.channels.isEmpty())

        vm.saveXtream(base, "u", "pw")
        load(vm)
        assertNull(vm.sourceError)
        val live = vm.channels.first { it.name == "NTV" }
        // Stream URLs are built as base/live/user/password/stream_id.ts, and epg_channel_id
        // becomes the tvg id.
        assertEquals(listOf("Haber", "$base/live/u/pw/7.ts", "ntv.tr"), listOf(live.group, live.url, live.tvgId))
        // A VOD entry uses its container_extension as the file suffix, 9.mkv here.
        assertEquals(ContentType.MOVIES, vm.channelTypes["$base/movie/u/pw/9.mkv"])
        val ep = vm.channels.first { it.seriesName == "Dizi A" }
        // The episode's id and extension make the URL, while the season comes from the key it was
        // grouped under.
        assertEquals(listOf("$base/series/u/pw/31.mp4", 2, 4), listOf(ep.url, ep.season, ep.episode))

        // A password with a space and a hash stays one path segment of the stream URLs.
        vm.saveXtream(base, "u", "p w#1")
        load(vm)
        // The space becomes %20 and the hash %23, so the password cannot break the path or start a
        // fragment; the server decodes it again for the login check.
        assertEquals("$base/live/u/p%20w%231/7.ts", vm.channels.first { it.name == "NTV" }.url)
    }

    /**
     * Covers the STB portal: handshake for a token, authenticated listing, and a create_link call
     * that turns a channel's cmd into a playable URL only at play time.
     */
    @Test fun stbPortalHandshakeListingAndCreateLinkAtPlay() {
        routes["/c/portal.php"] = { q, h ->
            val authed = h["authorization"] == "Bearer tok1" && h["cookie"].orEmpty().contains("mac=00:1A:79:00:00:01")
            200 to when {
                // Only the handshake is answered without credentials; it hands out the token every
                // later call must carry.
                q["action"] == "handshake" -> """{"js":{"token":"tok1"}}"""
                // A call without the Bearer token and the MAC cookie gets an empty object, so a
                // listing only succeeds if both are sent.
                !authed -> "{}"
                q["action"] == "get_genres" -> """{"js":[{"id":"5","title":"Spor"}]}"""
                // The logo path is relative, and the cmd keeps its ffrt prefix and localhost
                // address as the portal sent them.
                q["action"] == "get_all_channels" -> """{"js":{"data":[{"name":"S Sport","number":"1","cmd":"ffrt http://localhost/ch/5","tv_genre_id":"5","logo":"/l/5.png"}]}}"""
                // create_link answers only for the exact cmd of the listed channel.
                q["action"] == "create_link" && q["cmd"] == "ffrt http://localhost/ch/5" -> """{"js":{"cmd":"ffmpeg $base/play/5.ts?t=1"}}"""
                else -> "{}"
            }
        }
        val vm = MainViewModel(ctx)
        vm.saveSourceType(SourceType.STB_MAG)
        // The MAC is given in lower case, while the handler's cookie check looks for upper case,
        // so the listing passes only if the MAC is sent upper-cased.
        vm.saveStb("$base/c/", "00:1a:79:00:00:01")
        load(vm)
        val ch = vm.channels.single()
        // The relative logo /l/5.png is resolved against the portal's host.
        assertEquals(listOf("Spor", "ffrt http://localhost/ch/5", "$base/l/5.png"), listOf(ch.group, ch.stbCmd, ch.logo))
        val playable = runBlocking { vm.resolveStbChannel(ctx, ch) }
        // The ffmpeg prefix of the returned cmd is dropped, leaving a plain URL.
        assertEquals("$base/play/5.ts?t=1", playable?.url)
        // The resolved channel no longer carries an STB cmd.
        assertNull(playable?.stbCmd)
    }

    /**
     * The status check reports a reachable playlist and tells a switched-off guide, an unreachable
     * one and a working one apart.
     */
    @Test fun systemStatusProbesThePlaylistAndTellsTheEpgApart() {
        serve("/list.m3u", "#EXTM3U\n")
        serve("/epg.xml", xmltv("a", "Sabah"))
        val vm = MainViewModel(ctx)
        vm.saveM3uUrl("$base/list.m3u")
        // With the guide switched off, the status is DISABLED without regard to any URL.
        vm.saveEpgEnabled(false)
        val off = runBlocking { vm.runSystemStatus() }
        assertTrue(off.playlist)
        assertEquals(EpgStatus.DISABLED, off.epg)
        vm.saveEpgEnabled(true)
        vm.saveEpgUrl("$base/missing.xml")
        // missing.xml has no handler, so it answers 404 and the guide shows as OFFLINE.
        assertEquals(EpgStatus.OFFLINE, runBlocking { vm.runSystemStatus() }.epg)
        vm.saveEpgUrl("$base/epg.xml")
        assertEquals(EpgStatus.ONLINE, runBlocking { vm.runSystemStatus() }.epg)
    }

    /**
     * A guide loaded once is read back from epg_cache.json while the server is down, but not once
     * the cache is more than a day old.
     */
    @Test fun epgFallsBackToACacheUpToOneDayOld() {
        serve("/epg.xml", xmltv("a", "Sabah"))
        val vm = MainViewModel(ctx)
        runBlocking { vm.loadEpgAuto(this, "$base/epg.xml").join() }
        assertEquals(listOf("Sabah"), vm.epgPrograms.map { it.title })

        // From here on every request is a 404, so only the cache can supply the programmes.
        routes.clear()
        val again = MainViewModel(ctx)
        runBlocking { again.loadEpgAuto(this, "$base/epg.xml").join() }
        assertEquals(listOf("Sabah"), again.epgPrograms.map { it.title })

        val cache = File(ctx.cacheDir, "epg_cache.json")
        // The stored ts is moved 25 hours back (25 * 3_600_000 ms), just past the one-day limit.
        cache.writeText(JSONObject(cache.readText()).put("ts", System.currentTimeMillis() - 25 * 3_600_000L).toString())
        val stale = MainViewModel(ctx)
        runBlocking { stale.loadEpgAuto(this, "$base/epg.xml").join() }
        assertTrue(stale.epgPrograms.isEmpty())
        // Even with the stale cache refused, the guide URL stays in the input field.
        assertEquals("$base/epg.xml", stale.epgUrlInput)
    }

    /**
     * A second load reports the channels it added, a probe removes a dead one from Newly Added,
     * and a start with the server down uses the cached playlist.
     */
    @Test fun aSecondLoadShowsWhatItAddedAndAnOfflineStartUsesTheCache() {
        val first = "#EXTM3U\n#EXTINF:-1 group-title=\"Ulusal\",Kanal 1\n$base/s/1.m3u8\n#EXTINF:-1 group-title=\"Ulusal\",Kanal 2\n$base/s/2.m3u8\n"
        serve("/list.m3u", first)
        val vm = MainViewModel(ctx)
        vm.saveM3uUrl("$base/list.m3u")
        load(vm)
        // The first load has nothing earlier to compare against, so no new-content message
        // appears.
        assertNull(vm.newContentMessage)
        val version = vm.newlyAddedVersion

        // Only Kanal 3's stream is served; Kanal 4's gone.m3u8 has no handler and answers 404.
        serve("/s/3.m3u8", "#EXTM3U\n")
        serve("/list.m3u", first + "#EXTINF:-1 group-title=\"Ulusal\",Kanal 3\n$base/s/3.m3u8\n" +
            "#EXTINF:-1 group-title=\"Ulusal\",Kanal 4\n$base/s/gone.m3u8\n")
        load(vm)
        assertNotNull(vm.newContentMessage)
        // Both added channels are counted, the dead one included, because the probe runs after the
        // count.
        assertEquals(2, vm.lastNewCount)
        assertTrue(vm.newlyAddedVersion > version)
        // Kanal 4 answers 404 twice: the probe after the load takes it out of Newly Added.
        assertEquals(listOf("Kanal 3"), NewlyAddedStore.getVisible(ctx).map { it.name })

        // With every path now a 404, the playlist has to come from the cache.
        routes.clear()
        val offline = MainViewModel(ctx)
        load(offline)
        // The cached playlist still holds Kanal 4, which was only taken out of Newly Added.
        assertEquals(listOf("Kanal 1", "Kanal 2", "Kanal 3", "Kanal 4"), offline.channels.map { it.name })
    }

    /**
     * With the server down and the playlist cache deleted, the channels still come back from the
     * sources backup.
     */
    @Test fun aFailedLoadWithTheCacheClearedRestoresTheSourcesBackup() {
        TestKeyStore.install()
        serve("/list.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"Ulusal\",Kanal 1\n$base/s/1.m3u8\n")
        val vm = MainViewModel(ctx)
        vm.saveM3uUrl("$base/list.m3u")
        load(vm)
        // Deleting the playlist cache leaves the sources backup as the only copy of Kanal 1.
        File(ctx.cacheDir, "playlist_cache.json").delete()

        routes.clear()
        val offline = MainViewModel(ctx)
        load(offline)
        assertEquals(listOf("Kanal 1"), offline.channels.map { it.name })
    }
}
