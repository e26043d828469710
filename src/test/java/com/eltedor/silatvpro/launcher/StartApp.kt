package com.eltedor.silatvpro.launcher

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start command (no test: its name keeps it out of surefire's default run). It starts
 * MainActivity under Robolectric on a 1280x720 TV with the stand-ins (see [AppDriver]), runs the
 * actions given in -Dactions (";" between them: "key DPAD_DOWN", "key ENTER", "key BACK",
 * "click TEXT", "type TEXT", "wait MS", "until TEXT"), then prints the visible texts and the
 * intents sent to other apps and saves a PNG screenshot to -Dshot (default target/start.png).
 * -Dprefs="key=value;..." presets app preferences (sila_tv_prefs), e.g. ui_mode=tv or m3u_url=URL.
 * Run it with tools/start.sh.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
class StartApp {
    @Test
    fun start() {
        val prefs = System.getProperty("prefs").orEmpty().split(';').map { it.trim() }.filter { it.contains('=') }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val driver = AppDriver(prefs)
        val actions = System.getProperty("actions").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        // Let the first frame and the splash settle before the first action.
        driver.waitMs(1500)
        for (a in actions) {
            println("> $a")
            driver.run(a)
            if (driver.activity.isFinishing) { println("(the activity finished)"); break }
        }
        driver.waitMs(300)
        println("=== visible texts")
        driver.texts().forEach { println(it) }
        println("=== intents to other apps")
        driver.intents().forEach { println(it.toUri(0)) }
        val shot = File(System.getProperty("shot") ?: "target/start.png")
        driver.screenshot(shot)
        println("=== screenshot ${shot.absolutePath}")
    }
}
