// Stand-in for the AceStream engine app (another app, not part of this project), as far as the app
// uses it:
//  - its local HTTP API on 127.0.0.1:6878 (version, getstream with a content id or infohash giving a
//    playback URL and a command URL, stop, and the stream itself, served from stubs/acestream/stream.ts);
//  - its bound service `org.acestream.engine.service.v0.IAceStreamEngine` (stubs/acestream/aidl);
//  - its activities for `org.acestream.action.start_content` and `acestream://` (hand-off).
// install() registers all three in Robolectric's package manager under one of the engine's package
// names; uninstall() takes them away again. Used by the tests and the start command under Robolectric.
package stubs.acestream

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.IBinder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.acestream.engine.service.v0.IAceStreamEngine
import org.acestream.engine.service.v0.IAceStreamEngineCallback
import org.acestream.engine.service.v0.IStartEngineResponse
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object AceEngineStandIn {

    const val DEFAULT_PACKAGE = "org.acestream.node"
    const val DEFAULT_PORT = 6878
    const val VERSION = "3.2.0-standin"
    const val SERVICE_ACTION = "org.acestream.engine.service.v0.IAceStreamEngine"
    const val START_CONTENT_ACTION = "org.acestream.action.start_content"

    /** The stream every playback URL serves; override with -Dacestream.standin.stream=FILE. */
    val streamFile: File
        get() = File(System.getProperty("acestream.standin.stream") ?: "stubs/acestream/stream.ts")

    @Volatile private var server: HttpServer? = null
    @Volatile var wantedPort: Int = DEFAULT_PORT

    /** Open sessions: session id → content id. */
    private val sessions = ConcurrentHashMap<String, String>()

    /** Port the HTTP API listens on, or 0 while it is stopped. */
    val httpPort: Int get() = server?.address?.port ?: 0

    /** Starts the HTTP API on 127.0.0.1:[port] (0 = any free port); returns the port. */
    @Synchronized
    fun startHttp(port: Int = wantedPort): Int {
        server?.let { return it.address.port }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "ace-standin-http").apply { isDaemon = true } }
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return s.address.port
    }

    @Synchronized
    fun stopHttp() {
        server?.stop(0)
        server = null
        sessions.clear()
    }

    // ---- HTTP API ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val q = query(ex.requestURI.rawQuery)
        when {
            path == "/webui/api/service" -> version(ex, q)
            path == "/ace/getstream" -> getStream(ex, q)
            path.startsWith("/ace/r/") -> playback(ex, path.removePrefix("/ace/r/"))
            path.startsWith("/ace/cmd/") -> command(ex, path.removePrefix("/ace/cmd/"), q)
            else -> send(ex, 404, "text/plain", "not found: $path".toByteArray())
        }
    }

    private fun version(ex: HttpExchange, q: Map<String, String>) {
        if (q["method"] != "get_version") {
            json(ex, 400, JSONObject().put("result", JSONObject.NULL).put("error", "unknown method: ${q["method"]}"))
            return
        }
        val code = VERSION.substringBefore('-').split('.').fold(0) { acc, p -> acc * 100 + (p.toIntOrNull() ?: 0) }
        json(ex, 200, JSONObject().put("result", JSONObject().put("version", VERSION).put("code", code)).put("error", JSONObject.NULL))
    }

    private fun getStream(ex: HttpExchange, q: Map<String, String>) {
        val id = q["content_id"] ?: q["id"] ?: q["infohash"]
        if (id.isNullOrBlank() || !id.all { it.isLetterOrDigit() }) {
            json(ex, 400, JSONObject().put("response", JSONObject.NULL).put("error", "missing content_id or infohash"))
            return
        }
        // One session per (content, player id); a request without pid gets a fresh one.
        val pid = q["pid"] ?: UUID.randomUUID().toString()
        val session = sha1("$id/$pid").take(32)
        sessions[session] = id
        if (q["format"] != "json") {
            playback(ex, session)
            return
        }
        val base = "http://127.0.0.1:${ex.localAddress.port}/ace"
        val resp = JSONObject()
            .put("playback_url", "$base/r/$session")
            .put("command_url", "$base/cmd/$session")
            .put("playback_session_id", session)
            .put("infohash", sha1(id))
            .put("is_live", 1)
        json(ex, 200, JSONObject().put("response", resp).put("error", JSONObject.NULL))
    }

    private fun playback(ex: HttpExchange, session: String) {
        if (sessions[session] == null) {
            send(ex, 404, "text/plain", "no such session".toByteArray())
            return
        }
        send(ex, 200, "video/mp2t", streamFile.readBytes())
    }

    private fun command(ex: HttpExchange, session: String, q: Map<String, String>) {
        when {
            q["method"] != "stop" ->
                json(ex, 400, JSONObject().put("response", JSONObject.NULL).put("error", "unknown method: ${q["method"]}"))
            sessions.remove(session) == null ->
                json(ex, 200, JSONObject().put("response", JSONObject.NULL).put("error", "unknown playback session"))
            else -> json(ex, 200, JSONObject().put("response", "ok").put("error", JSONObject.NULL))
        }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun json(ex: HttpExchange, code: Int, body: JSONObject) =
        send(ex, code, "application/json", body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Server", "AceStream stand-in/$VERSION")
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---- the engine app in Robolectric's package manager ----

    /**
     * Registers the engine app [pkg]: its package, its bound service (answered by
     * [AceEngineStandInService]) and its hand-off activity. The HTTP API starts when the app asks the
     * service to start the engine, on [port] (0 = any free port).
     */
    fun install(app: Application, pkg: String = DEFAULT_PACKAGE, port: Int = DEFAULT_PORT) {
        wantedPort = port
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = VERSION
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val service = ComponentName(pkg, "$pkg.EngineService")
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter(SERVICE_ACTION).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val activity = ComponentName(pkg, "$pkg.StartContentActivity")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(START_CONTENT_ACTION).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("acestream")
        })
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("acestream")
        })
        val binder = Robolectric.buildService(AceEngineStandInService::class.java).create().get()
            .onBind(Intent(SERVICE_ACTION).setPackage(pkg))
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder)
    }

    /** Removes the engine app [pkg] again and stops the HTTP API. */
    fun uninstall(app: Application, pkg: String = DEFAULT_PACKAGE) {
        shadowOf(app.packageManager).deletePackage(pkg)
        stopHttp()
    }
}

/** The engine's bound service: starting the engine starts the HTTP API and reports its port. */
class AceEngineStandInService : Service() {

    private val callbacks = CopyOnWriteArrayList<IAceStreamEngineCallback>()
    private val token = UUID.randomUUID().toString().replace("-", "")

    private val binder = object : IAceStreamEngine.Stub() {
        override fun registerCallback(cb: IAceStreamEngineCallback) { callbacks.addIfAbsent(cb) }
        override fun registerCallbackExt(cb: IAceStreamEngineCallback, enableAutoStart: Boolean) {
            callbacks.addIfAbsent(cb)
            if (enableAutoStart && AceEngineStandIn.httpPort > 0) cb.onReady(AceEngineStandIn.httpPort)
        }
        override fun unregisterCallback(cb: IAceStreamEngineCallback) { callbacks.remove(cb) }
        override fun startEngine() {
            callbacks.forEach { it.onStarting() }
            val port = try { AceEngineStandIn.startHttp() } catch (e: Exception) { -1 }
            callbacks.forEach { it.onReady(port) }
        }
        override fun startEngineWithCallback(callback: IStartEngineResponse) {
            startEngine()
            callback.onResult(AceEngineStandIn.httpPort > 0)
        }
        // The stand-in has no separate engine API; the HTTP API is all the app talks to.
        override fun getEngineApiPort(): Int = 0
        override fun getHttpApiPort(): Int = AceEngineStandIn.httpPort
        override fun getAccessToken(): String = token
    }

    override fun onBind(intent: Intent?): IBinder = binder
}
