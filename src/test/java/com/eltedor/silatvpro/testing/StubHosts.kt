package com.eltedor.silatvpro.testing

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * Makes sure the stand-in web hosts (`stubs/server.py`) answer on 127.0.0.1:80 and :443.
 *
 * The test JVM already resolves every host the app names to 127.0.0.1 and trusts the stand-ins'
 * certificate: surefire's argLine in pom.xml passes `-Djdk.net.hosts.file=stubs/hosts` and
 * `-Djavax.net.ssl.trustStore=stubs/tls/truststore.p12`. So a test reaches a host through the app's
 * own code with its host constant unchanged; it only has to call [ensure] first:
 *
 * ```
 * @Test fun tmdbLookupFindsTheMovie() = runBlocking {
 *     StubHosts.ensure()
 *     val info = TMDbRepository.findMovieInfo("Kuzey Işığı (2019)", isSeries = false)
 *     ...
 * }
 * ```
 *
 * [ensure] does nothing when 127.0.0.1:443 already answers with a certificate of the stand-ins' CA
 * (started by hand, by another test JVM, also of another checkout, or by an earlier call); a server
 * with another certificate is waited out (up to three minutes). Otherwise it starts
 * `python3 stubs/server.py` (log: target/stub-server.log), waits until it answers (well under a
 * second) and stops it when the JVM exits. It throws, with the
 * server's log, when the server cannot start (for instance when port 80 or 443 is taken by something
 * else). A server that another JVM started stops with that JVM, so call [ensure] in each test that
 * needs a host (or in its `@Before`), not once in a static block.
 *
 * The data each host serves lives in `stubs/data/` and `stubs/media/` (see the header of
 * stubs/server.py). Hosts a test may use: the default playlist
 * `https://playlist-worker.example/playlist/clean` and `https://lists.example/...` (live, sport,
 * movie, series and AceStream entries, a platform's film and series; header EPG
 * `https://playlist-worker.example/epg.xml`),
 * streams under `https://streams.example/live|vod/NAME.m3u8|mp4|webm|ts` (`eski-kanal` is gone: 404,
 * `sayfa` answers HTML, `yasak` 403), the TMDb proxy, World TV lists and index, Aloula, the update
 * manifest, connectivity and speed probes, the ad and filter lists, the provider APIs, and for the
 * source URLs a user types in Settings: `https://json-source.example/source.json`, the Xtream panel
 * `https://xtream.example` (user `demo`, password `demo123`) and the Stalker portal
 * `https://portal.example/c/` (MAC `00:1A:79:00:00:01`).
 */
object StubHosts {
    private const val START_TIMEOUT_MS = 10_000L
    private const val FOREIGN_WAIT_MS = 180_000L

    @Synchronized
    fun ensure() {
        if (answers()) {
            if (trusted()) return
            // A server whose certificate this trust store does not take (an older stand-in, started
            // by another checkout's tests) holds the ports: wait for its JVM to end, then start ours.
            val until = System.currentTimeMillis() + FOREIGN_WAIT_MS
            while (answers() && System.currentTimeMillis() < until) Thread.sleep(200)
            if (answers()) {
                if (trusted()) return
                throw IllegalStateException(
                    "127.0.0.1:443 is held by a server whose certificate is not signed by stubs/tls/ca.pem; stop it",
                )
            }
        }
        val root = projectDir()
        val log = File(root, "target/stub-server.log").apply { parentFile.mkdirs() }
        val process = ProcessBuilder("python3", File(root, "stubs/server.py").path)
            .directory(root)
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread {
            process.destroy()
            process.waitFor(2, TimeUnit.SECONDS)
        })
        val deadline = System.currentTimeMillis() + START_TIMEOUT_MS
        var exitedAt = 0L
        while (System.currentTimeMillis() < deadline) {
            if (answers()) return
            // Another test JVM may have bound the ports first (then this server exits and that one
            // serves this JVM too, once it listens on 443); give it a moment before failing.
            if (!process.isAlive) {
                if (exitedAt == 0L) exitedAt = System.currentTimeMillis()
                else if (System.currentTimeMillis() - exitedAt > 2_000) break
            }
            Thread.sleep(25)
        }
        process.destroy()
        throw IllegalStateException("stub server did not start:\n" + log.readText())
    }

    /** True when the TLS handshake on 443 succeeds with the JVM's trust store (stubs/tls/truststore.p12). */
    private fun trusted(): Boolean = try {
        (SSLContext.getDefault().socketFactory.createSocket() as SSLSocket).use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", 443), 1_000)
            socket.soTimeout = 5_000
            socket.startHandshake()
            true
        }
    } catch (e: Exception) {
        false
    }

    private fun answers(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 300); true }
    } catch (e: Exception) {
        false
    }

    /** The project root: surefire runs tests there; stubs/ sits beside pom.xml. */
    private fun projectDir(): File {
        var dir: File? = File(System.getProperty("user.dir")).absoluteFile
        while (dir != null && !File(dir, "stubs/server.py").isFile) dir = dir.parentFile
        return dir ?: error("stubs/server.py not found above ${System.getProperty("user.dir")}")
    }
}
