package com.eltedor.silatvpro.launcher

import android.view.View
import android.view.ViewGroup
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

/**
 * The TV shell through MainActivity as the host starts it, with the stand-in hosts serving the
 * default playlist.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
class ShellStartTest {
    private var driver: AppDriver? = null
    private var server: HttpServer? = null

    @After fun end() {
        driver?.close()
        server?.stop(0)
    }

    private fun start(prefs: Map<String, String>) = AppDriver(prefs).also { driver = it }

    private fun tvHome(): AppDriver = start(mapOf("ui_mode" to "tv")).also { d ->
        d.until("the playlist on Home") { d.shows("Kuzey Işığı (2019)") }
    }

    @Test
    fun firstRunShowsTheChooserAndTvGoesHome() {
        val d = start(emptyMap())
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
        // A playlist of one live channel with a TS stream (the stand-in's live channels are HLS).
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        s.createContext("/list.m3u") { ex ->
            val body = "#EXTM3U\n#EXTINF:-1 group-title=\"Canlı TV\",Yerel Kanal\nhttps://streams.example/live/kanal-bir.ts\n".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        s.start()
        val d = start(mapOf("ui_mode" to "tv", "m3u_url" to "http://127.0.0.1:${s.address.port}/list.m3u"))
        d.click("Canlı TV")
        d.until("the live list") { d.shows("Yerel Kanal") }
        d.click("Yerel Kanal")
        d.until("the player view") { hasPlayerView(d.activity.window.decorView) }
    }

    @Test
    fun arabicLaysTheShellOutRightToLeft() {
        val d = start(mapOf("ui_mode" to "tv", "app_lang" to "ar"))
        d.until("the Arabic side menu") { d.shows("البث المباشر") }
        assertTrue("the side menu sits on the right", d.boundsOf("البث المباشر").left > 640f)
    }

    private fun hasPlayerView(v: View): Boolean =
        v.javaClass.name == "androidx.media3.ui.PlayerView" ||
            (v is ViewGroup && (0 until v.childCount).any { hasPlayerView(v.getChildAt(it)) })
}
