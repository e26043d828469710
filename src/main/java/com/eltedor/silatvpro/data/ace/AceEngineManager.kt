/*
 * Finds an installed package that exports the engine service action, binds to it, registers a
 * callback, asks the engine to start, and publishes each step as a StateFlow that callers can wait
 * on. connect and startForPlayback launch startBind on a scope that runs on the main dispatcher.
 * The ServiceConnection and the remote stubs move their binder-thread events onto that same scope.
 * A bind timer, a ready timer and a port poll run alongside the callbacks, and whichever path
 * first reaches ready or failure stops the others through cancelAllTimeouts. Every state change
 * goes through transition. startBind resets the diagnostic fields, and diagnosticsSnapshot reads
 * them back.
 */
package com.eltedor.silatvpro.data.ace

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import com.eltedor.silatvpro.data.AceStreamManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.acestream.engine.service.v0.IAceStreamEngine
import org.acestream.engine.service.v0.IAceStreamEngineCallback
import org.acestream.engine.service.v0.IStartEngineResponse

/**
 * AceStream motor (org.acestream.engine) bağlantı + durum makinesi.
 *
 * Durum makinesi: IDLE → BINDING → CONNECTED → BINDER_READY → CALLBACK_REGISTERED
 * → ENGINE_STARTING → ENGINE_READY (engineApiPort/httpApiPort dolu). `onReady` veya
 * getHttpApiPort poll hazır sayan tek şeydir.
 *
 * Paket seçimi: blocklist'teki paketler (co.wuffy.player = reklamlı fork) atlanır.
 * Kalan adaylardan RESMÎ org.acestream.* paketi önceliklidir; onlardan yoksa en
 * yüksek versionCode'lu aday seçilir.
 */
object AceEngineManager {

    /**
     * The same action string is used to query candidate packages and as the bind intent action.
     * Binding also pins the package with setPackage, so a package must appear in the query before
     * any bind is attempted.
     */
    private const val SERVICE_ACTION = "org.acestream.engine.service.v0.IAceStreamEngine"

    // reklamlı fork'lar: motor adayı sayılmaz
    private val ENGINE_PACKAGE_BLOCKLIST = setOf("co.wuffy.player")

    // resmî (organic) Ace Stream motor paketleri — öncelikli, tercih sırasıyla
    private val OFFICIAL_ENGINE_PACKAGES = listOf(
        "org.acestream.node",
        "org.acestream.core.atv",
        "org.acestream.core",
        "org.acestream.media.atv",
        "org.acestream.media",
        "org.acestream.engine"
    )

    // --- zaman ---
    const val READY_TIMEOUT_MS = 15000L
    /**
     * Both timers are armed together in startBind. The bind limit fires at 8000 ms only if the
     * state is still BINDING. The ready limit covers the whole path and ends the attempt 15000 ms
     * after bind unless ready or a terminal failure came first.
     */
    const val BIND_TIMEOUT_MS = 8000L
    /**
     * With a 15000 ms ready limit this allows at most about 30 polls, and fewer in practice
     * because polling only begins after the service has connected.
     */
    const val READY_POLL_INTERVAL_MS = 500L
    /**
     * SupervisorJob keeps a failing timer or callback coroutine from cancelling its siblings.
     * Main.immediate runs launched work in place when already on the main thread and otherwise
     * posts it there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Used only for log timestamps.
     */
    private val tsFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private fun ts(): String = tsFmt.format(Date())

    // --- durum ---
    private val _state = MutableStateFlow(EngineState.IDLE)
    /**
     * Read-only view of the state. startForPlayback suspends on it until ready or a terminal
     * failure.
     */
    val state: StateFlow<EngineState> = _state.asStateFlow()

    /**
     * Holds the application context rather than the caller's context. startBind returns silently
     * while it is null, and unbindInternal skips unbinding.
     */
    private var appContext: Context? = null
    /**
     * Set only after asInterface yields an engine, and cleared by unbindInternal and
     * onServiceDisconnected. A null value ends the ready poll.
     */
    private var service: IAceStreamEngine? = null
    /**
     * Becomes true only once a usable binder has arrived. unbindInternal unregisters and unbinds
     * only when it is set.
     */
    private var bound = false

    /**
     * nanoTime stamp of the current bind. Elapsed times divide by 1_000_000: a ready event
     * 2_400_000_000 ns later logs 2400 ms. transition prints 0 while it is still 0.
     */
    private var bindStartedAt = 0L

    /**
     * Each arm function cancels its previous job before launching a new one, so a repeated bind
     * never leaves two timers racing.
     */
    private var bindTimeoutJob: Job? = null
    private var callbackTimeoutJob: Job? = null
    private var readyTimeoutJob: Job? = null

    /**
     * Handle of the port poll coroutine; it is cancelled together with the timers.
     */
    private var pollReadyJob: Job? = null

    // --- teşhis rapor alanları ---
    private var servicePackage: String? = null
    /**
     * 0 means not known. startBind resets both ports to 0, and httpApiPortOrNull only accepts
     * values above 0.
     */
    private var engineApiPort: Int = 0
    private var httpApiPort: Int = 0
    /**
     * Stays null until ready and is reset on every bind.
     */
    private var startupTimeMs: Long? = null
    /**
     * Cleared per bind. Inside onServiceConnected, failure texts are appended with " | "
     * separators instead of being replaced.
     */
    private var lastError: String? = null

    // teşhis için salt-okunur durum kopyası
    fun diagnosticsSnapshot(): EngineInfo = EngineInfo(
        _state.value, servicePackage, bound,
        engineApiPort, httpApiPort,
        startupTimeMs, lastError,
        disconnectReason, bindServiceCalled,
        bindServiceReturn, onServiceConnectedInvoked
    )

    // HTTP API portu; yalnızca ENGINE_READY'de ve >0 ise döner.
    fun httpApiPortOrNull(): Int? =
        if (_state.value == EngineState.ENGINE_READY && httpApiPort > 0) httpApiPort else null

    // Motorun erişim token'ı; yalnızca ENGINE_READY'de ve boş değilse döner.
    fun accessTokenOrNull(): String? =
        if (_state.value == EngineState.ENGINE_READY) accessToken?.takeIf { it.isNotBlank() } else null

    @Volatile
    private var accessToken: String? = null

    /**
     * Set by onStopped or onServiceDisconnected and cleared by startBind.
     */
    @Suppress("PrivatePropertyName")
    private var disconnectReason: String? = null

    /**
     * Separates a bind that returned true but never called back from failures that happen after
     * the connection arrived.
     */
    @Suppress("PrivatePropertyName")
    private var onServiceConnectedInvoked = false

    /**
     * Set just before bindService, so a throwing call still shows as attempted.
     */
    @Suppress("PrivatePropertyName")
    private var bindServiceCalled = false

    /**
     * null means bindService was not reached in this attempt; false covers both a false return and
     * an exception.
     */
    @Suppress("PrivatePropertyName")
    private var bindServiceReturn: Boolean? = null

    /** Token'ı motordan alır ve yalnızca maskeli hâlini loglar. */
    private fun captureAccessToken(engine: IAceStreamEngine) {
        // The getter is a binder call. Any exception leaves the token null, which
        // accessTokenOrNull also reports as null.
        accessToken = try {
            engine.accessToken
        } catch (e: Exception) {
            AceStreamManager.w("[Engine] getAccessToken() HATA: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
        val token = accessToken
        // Masking example: a 12-character token logs as its first 4 characters, "…", its last 2
        // characters and "(uz=12)". A 5-character token is fully hidden as "***(uz=5)".
        val shown = when {
            token == null -> "<null> (getAccessToken null döndürdü — kullanıcı oturumu/yetki YOK olabilir)"
            token.isBlank() -> "<boş>"
            token.length >= 8 -> token.substring(0, 4) + "…" + token.takeLast(2) + " (uz=${token.length})"
            else -> "***(uz=${token.length})"
        }
        AceStreamManager.i("[Engine] getAccessToken() = $shown")
    }

    /** Motor servisini export eden paket/servis adlarını listeler (teşhis). */
    fun enumerateEngineServices(context: Context): List<String> {
        // Diagnostic only; unlike selectServicePackage, the result also lists blocklisted
        // packages.
        val intent = Intent(SERVICE_ACTION)
        return try {
            // A query failure yields an empty list instead of an exception. Entries without
            // serviceInfo are dropped.
            context.packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .map { it.serviceInfo }
                .mapNotNull { si -> si?.let { "${it.packageName}/${it.name}" } }
        } catch (e: Exception) {
            AceStreamManager.w("[Engine] enumerateEngineServices hata: ${e.message}")
            emptyList()
        }
    }

    /** Bağlanmaya başla. Context gerekir (bindService). */
    fun connect(context: Context) {
        // The context is stored before the state check, so even calls that return early refresh
        // it.
        appContext = context.applicationContext
        // Ready and in-progress states return early. Any other state, IDLE or a failure, launches
        // a fresh startBind.
        when (_state.value) {
            EngineState.ENGINE_READY -> {
                AceStreamManager.i("[Engine] zaten ENGINE_READY")
                return
            }
            EngineState.BINDING, EngineState.CONNECTED, EngineState.BINDER_READY,
            EngineState.CALLBACK_REGISTERED, EngineState.ENGINE_STARTING -> {
                AceStreamManager.i("[Engine] bağlanma zaten sürüyor (${_state.value})")
                return
            }
            else -> scope.launch { startBind() }
        }
    }

    /** Motoru başlatır ve ENGINE_READY ya da terminal bir hata durumunu bekler. */
    suspend fun startForPlayback(context: Context): EngineState {
        val st = _state.value
        val inProgress = st == EngineState.BINDING || st == EngineState.CONNECTED ||
             st == EngineState.BINDER_READY || st == EngineState.CALLBACK_REGISTERED ||
             st == EngineState.ENGINE_STARTING
        // Resets any state other than ready or in-progress to IDLE before connect. Without this,
        // when the call is not made on the main thread, first could match the old failure value
        // before the launched startBind runs.
        if (st != EngineState.ENGINE_READY && !inProgress) _state.value = EngineState.IDLE
        connect(context)
        // The wait has no limit of its own. It ends only when a transition reaches ENGINE_READY or
        // a state accepted by isTerminalFailure, and it returns at once if the engine is already
        // ready.
        return state.first { it == EngineState.ENGINE_READY || it.isTerminalFailure() }
    }

    // ---------------------------------------------------------------
    // DURUM GEÇİŞLERİ + TİMEOUT ZAMANLAYICISI
    // ---------------------------------------------------------------

    private fun startBind() {
        // connect always sets appContext before launching this, so null only occurs if the
        // function is reached some other way.
        val ctx = appContext ?: return
        // Clears the previous attempt's diagnostics so the snapshot describes only this bind.
        lastError = null; disconnectReason = null; startupTimeMs = null
        engineApiPort = 0; httpApiPort = 0
        bindServiceCalled = false; bindServiceReturn = null
        onServiceConnectedInvoked = false; servicePackage = null

        // paket seçimi: blocklist dışı adaylar; resmî org.acestream.* önce,
        // yoksa en yüksek versionCode (bkz. selectServicePackage).
        val pkg = selectServicePackage(ctx)
        // With no candidate the attempt fails at once, before any timer is armed.
        if (pkg == null) {
            lastError = "Bind edilecek servis bulunamadı: hiçbir paket '" + SERVICE_ACTION +
                "' servisini export etmiyor (queryIntentServices boş). org.acestream.node " +
                "kurulu ama motor SERVİSİNİ mi expose etmiyor? co.wuffy.player yalnız " +
                "acestream:// OYNATICISI, motor servisi DEĞİL."
            AceStreamManager.w("[Engine] ${ts()} Bind request ATLANDI — $lastError")
            transition(EngineState.BIND_FAILED)
            return
        }
        servicePackage = pkg

        // The stamp is taken before BINDING, so every later elapsed time counts from here.
        bindStartedAt = System.nanoTime()
        AceStreamManager.i(
            "[Engine] ${ts()} [${Thread.currentThread().name}] bindService() → " +
            "action=$SERVICE_ACTION package=$pkg"
        )
        transition(EngineState.BINDING)
        // Both timers run at the same time. The bind timer only guards the wait for
        // onServiceConnected.
        armReadyTimeout(); armBindTimeout()

        bindServiceCalled = true
        val ok = try {
            val intent = Intent(SERVICE_ACTION).setPackage(pkg)
            // BIND_AUTO_CREATE starts the service if it is not running. The result arrives later
            // through the connection object.
            ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            lastError = "bindService exception: ${e.javaClass.simpleName}: ${e.message}"
            false
        }
        bindServiceReturn = ok
        AceStreamManager.i("[Engine] ${ts()} bindService() dönüşü = $ok")
        // The timers are cancelled before the failed state is set, so a later timeout cannot
        // overwrite BIND_FAILED.
        if (!ok) {
            // Keeps the exception text when there is one; otherwise it records the plain false
            // return.
            lastError = lastError ?: "bindService=false"
            AceStreamManager.w("[Engine] ${ts()} BIND_FAILED — $lastError")
            cancelAllTimeouts()
            transition(EngineState.BIND_FAILED)
        }
    }

    /** Blocklist dışı motor adayları içinden en iyisini seç; yoksa null. */
    private fun selectServicePackage(ctx: Context): String? {
        val pm = ctx.packageManager
        val services = try {
            pm.queryIntentServices(Intent(SERVICE_ACTION), PackageManager.MATCH_DEFAULT_ONLY)
        } catch (e: Exception) {
            AceStreamManager.w("[Engine] queryIntentServices hata: ${e.message}")
            emptyList()
        }
        // blocklist dışı adaylar → en yüksek versionCode
        val candidates = LinkedHashMap<String, Long>()
        // A package with several matching services gets one map entry. The LinkedHashMap keeps the
        // query order.
        for (ri in services) {
            val pkgName = ri.serviceInfo?.packageName ?: continue
            if (pkgName in ENGINE_PACKAGE_BLOCKLIST) {
                AceStreamManager.w("[Engine] aday servis ATLANDI (blocklist — reklamlı fork): $pkgName")
                continue
            }
            // longVersionCode is used on API 28 and later, the int versionCode below that. A
            // lookup failure gives -1.
            val vc = try {
                val pi = pm.getPackageInfo(pkgName, 0)
                @Suppress("DEPRECATION")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
            } catch (_: Exception) { -1L }
            AceStreamManager.i("[Engine] aday servis: $pkgName (versionCode=$vc)")
            // Only values above -1 are stored, so a package whose getPackageInfo failed (-1) never
            // becomes a candidate.
            val prev = candidates[pkgName] ?: -1L
            if (vc > prev) candidates[pkgName] = vc
        }
        if (candidates.isEmpty()) {
            AceStreamManager.w("[Engine] blocklist dışı motor servisi YOK (yalnız reklamlı fork ya da hiç) → BIND_FAILED")
            return null
        }
        // tercihli öncelik: resmî paket önce
        OFFICIAL_ENGINE_PACKAGES.firstOrNull { it in candidates }?.let {
            AceStreamManager.i("[Engine] RESMÎ motor seçildi: $it")
            return it
        }
        // Ties keep the first maximum in query order.
        val best = candidates.maxByOrNull { it.value }?.key
        AceStreamManager.i("[Engine] resmî motor yok; blocklist dışı en yüksek sürüm seçildi: $best")
        return best
    }

    private fun armBindTimeout() {
        bindTimeoutJob?.cancel()
        bindTimeoutJob = scope.launch {
            delay(BIND_TIMEOUT_MS)
            // The state check turns the timer into a no-op once the connection has moved past
            // BINDING; onServiceConnected also cancels it.
            if (_state.value == EngineState.BINDING) {
                lastError = "BIND TIMEOUT (${BIND_TIMEOUT_MS} ms) — onServiceConnected gelmedi"
                AceStreamManager.w("[Engine] ${ts()} $lastError")
                // Timers are stopped and unbinding happens before the failed state is published,
                // so observers never see a failure while a timer is still live.
                cancelAllTimeouts(); unbindInternal()
                transition(EngineState.BIND_FAILED)
            }
        }
    }

    private fun armReadyTimeout() {
        readyTimeoutJob?.cancel()
        readyTimeoutJob = scope.launch {
            delay(READY_TIMEOUT_MS)
            // Any stall in an intermediate state, or a non-terminal state such as after a
            // disconnect, ends in ENGINE_TIMEOUT.
            if (_state.value != EngineState.ENGINE_READY && !_state.value.isTerminalFailure()) {
                lastError = "ENGINE READY TIMEOUT (${READY_TIMEOUT_MS} ms)"
                AceStreamManager.w("[Engine] ${ts()} $lastError")
                cancelAllTimeouts(); unbindInternal()
                transition(EngineState.ENGINE_TIMEOUT)
            }
        }
    }

    /**
     * The single stop point used by every ready, failure and disconnect path.
     */
    private fun cancelAllTimeouts() {
        bindTimeoutJob?.cancel(); callbackTimeoutJob?.cancel()
        readyTimeoutJob?.cancel(); pollReadyJob?.cancel()
    }

    /** onReady kaçırılırsa geri düşmek için getHttpApiPort poll'u. */
    private fun startReadyPolling() {
        // The poll is a fallback alongside onReady; whichever reports a port first wins.
        pollReadyJob?.cancel()
        pollReadyJob = scope.launch {
            var attempts = 0
            // The condition is read again each round, so an onReady that wins stops the loop on
            // its next check.
            while (_state.value != EngineState.ENGINE_READY && !_state.value.isTerminalFailure()) {
                // A cleared service ends the poll quietly, and the ready timer then decides the
                // outcome.
                val engine = service ?: return@launch
                val port = try {
                    engine.httpApiPort
                } catch (e: Exception) {
                    // yalnız ilk yoklamada loglanır (spam olmasın)
                    if (attempts == 0) {
                        AceStreamManager.w(
                            "[Engine] ${ts()} poll getHttpApiPort → ${e.javaClass.name}: ${e.message}"
                        )
                    }
                    -1
                }
                // Only a positive port counts. Both 0 and the -1 caused by an exception keep the
                // loop polling.
                if (port > 0) {
                    // A failed engine port read gives 0 but does not block readiness.
                    val engineApi = try { engine.engineApiPort } catch (e: Exception) { 0 }
                    engineApiPort = engineApi; httpApiPort = port
                    startupTimeMs = (System.nanoTime() - bindStartedAt) / 1_000_000
                    // This also cancels the running poll job itself. The following non-suspending
                    // lines still run, because cancellation only takes effect at the next
                    // suspension point.
                    cancelAllTimeouts()
                    captureAccessToken(engine)
                    AceStreamManager.i("[Engine] ${ts()} READY (poll getHttpApiPort=$port; " +
                        "$attempts. yoklama; ${startupTimeMs} ms)")
                    transition(EngineState.ENGINE_READY)
                    return@launch
                }
                // attempts counts unsuccessful polls, and the ready log reports this count.
                attempts++
                delay(READY_POLL_INTERVAL_MS)
            }
        }
    }

    // ---------------------------------------------------------------
    // CALLBACK'LER (binder thread → Dispatchers.Main'e tek kapı)
    // ---------------------------------------------------------------

    private fun hop(tag: String, block: () -> Unit) {
        // The binder thread name is captured before hopping, because inside the coroutine it would
        // be the main thread's name.
        val t = Thread.currentThread().name
        scope.launch {
            AceStreamManager.i("[Engine] ${ts()} callback '$tag' (binderThread=$t) → Main")
            block()
        }
    }

    /** Tek geçiş kapısı: her durum değişikliğini loglar. */
    private fun transition(next: EngineState) {
        // Repeating the same state is ignored. StateFlow would not emit an equal value anyway, and
        // this also avoids a duplicate log line.
        val prev = _state.value
        if (prev == next) return
        val elapsedMs = if (bindStartedAt > 0)
            (System.nanoTime() - bindStartedAt) / 1_000_000 else 0L
        AceStreamManager.i("[Engine] ${ts()} [${Thread.currentThread().name}] " +
            "$prev → $next (+${elapsedMs} ms since bind)")
        _state.value = next
    }

    /**
     * A single instance is kept so that unregisterCallback receives the same object that was
     * registered.
     */
    private val remoteCallback = object : IAceStreamEngineCallback.Stub() {
        override fun onUnpacking() { hop("onUnpacking") {
            // Only advances from BINDER_READY or CALLBACK_REGISTERED, so a late event cannot pull
            // a ready or failed engine back to ENGINE_STARTING.
            if (_state.value == EngineState.CALLBACK_REGISTERED ||
                _state.value == EngineState.BINDER_READY) {
                callbackTimeoutJob?.cancel(); transition(EngineState.ENGINE_STARTING)
            }
        }}
        override fun onStarting() { hop("onStarting") {
            callbackTimeoutJob?.cancel(); transition(EngineState.ENGINE_STARTING)
        }}
        override fun onReady(binderApiPort: Int) { hop("onReady($binderApiPort)") {
            val engine = service
            // -1 is treated as a start failure. A null service means a disconnect happened before
            // this hop ran.
            if (binderApiPort == -1 || engine == null) {
                lastError = "onReady(-1): engine başlatılamadı"
                cancelAllTimeouts(); transition(EngineState.ENGINE_START_FAILED)
            } else {
                // Both ports are read again over the binder instead of using the argument. If
                // httpApiPort fails it stays 0, so httpApiPortOrNull returns null even in
                // ENGINE_READY.
                val engineApi = try { engine.engineApiPort } catch (e: Exception) { 0 }
                val httpApi = try { engine.httpApiPort } catch (e: Exception) { 0 }
                engineApiPort = engineApi; httpApiPort = httpApi
                startupTimeMs = (System.nanoTime() - bindStartedAt) / 1_000_000
                cancelAllTimeouts()
                captureAccessToken(engine)
                AceStreamManager.i("[Engine] ${ts()} onReady → engineApiPort=$engineApi " +
                    "httpApiPort=$httpApi (${startupTimeMs} ms)")
                transition(EngineState.ENGINE_READY)
            }
        }}
        // A stop is handled like a disconnect. The timers are cancelled so the ready timer cannot
        // replace this state with ENGINE_TIMEOUT.
        override fun onStopped() { hop("onStopped") {
            disconnectReason = "engine stopped"; cancelAllTimeouts()
            transition(EngineState.SERVICE_DISCONNECTED)
        }}
        // Kullanılmayan callback'ler — AIDL gereği uygulanır, gövde boş.
        override fun onRestartPlayer() {}
        override fun onWaitForNetworkConnection() {}
        override fun onPlaylistUpdated() {}
        override fun onEPGUpdated() {}
        override fun onSettingsUpdated() {}
        override fun onAuthUpdated() {}
    }

    // startEngineWithCallback yanıtı; yalnız loglanır.
    private val startResponse = object : IStartEngineResponse.Stub() {
        // Even success=false changes no state. Readiness is still decided by onReady, the poll or
        // the timeout.
        override fun onResult(success: Boolean) { hop("startEngine.onResult($success)") {
            AceStreamManager.i(
                "[Engine] startEngineWithCallback success=$success (onReady beklenir)")
        }}
    }

    // ---------------------------------------------------------------
    // SERVICE CONNECTION — iş Dispatchers.Main scope'unda yapılır.
    // ---------------------------------------------------------------

    private val connection = object : ServiceConnection {
        // The platform calls this on the main thread, so Main.immediate runs the launched block in
        // place.
        override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
            scope.launch {
                // The bind timer is cancelled first so it cannot set BIND_FAILED partway through
                // this setup.
                bindTimeoutJob?.cancel()
                onServiceConnectedInvoked = true   // NULL dönse bile mutlaka işaretlenir
                AceStreamManager.i("[Engine] ${ts()} " +
                    "[${Thread.currentThread().name}] onServiceConnected(${name?.flattenToShortString()})")
                transition(EngineState.CONNECTED)

                // asInterface returns null for a null binder. Both are checked so that a failure
                // always ends in BINDER_FAILED.
                val engine = IAceStreamEngine.Stub.asInterface(b)
                if (b == null || engine == null) {
                    lastError = "Binder null (asInterface başarısız)"
                    cancelAllTimeouts(); unbindInternal(); transition(EngineState.BINDER_FAILED)
                    return@launch
                }
                // bound becomes true only here, so unbindInternal only unregisters and unbinds
                // once the interface exists.
                bound = true; service = engine
                transition(EngineState.BINDER_READY)

                // önce registerCallbackExt; tutmazsa public registerCallback
                var via = ""
                var registered = false
                try {
                    engine.registerCallbackExt(remoteCallback, true)
                    via = "registerCallbackExt"
                    registered = true
                } catch (e: Throwable) {
                    // The error text stays even if the fallback succeeds, so a later ready
                    // snapshot can still carry it.
                    lastError = "registerCallbackExt → ${e.javaClass.name}: ${e.message}"
                    AceStreamManager.w("[Engine] ${ts()} $lastError")
                    via = ""
                }
                if (!registered) {
                    try {
                        engine.registerCallback(remoteCallback)
                        registered = true
                        via = "registerCallback(public)"
                        AceStreamManager.i(
                            "[Engine] ${ts()} registerCallbackExt tutmadı → PUBLIC registerCallback OK")
                    } catch (e: Throwable) {
                        lastError = (lastError ?: "") + " | registerCallback → " +
                            "${e.javaClass.name}: ${e.message}"
                        AceStreamManager.w(
                            "[Engine] ${ts()} registerCallback → ${e.javaClass.name}: ${e.message}")
                    }
                }
                if (!registered) {
                    AceStreamManager.w(
                        "[Engine] ${ts()} CALLBACK_FAILED — callback kaydı hiçbir yöntemle olmadı")
                    cancelAllTimeouts()
                    transition(EngineState.CALLBACK_FAILED)
                    return@launch
                }
                AceStreamManager.i("[Engine] ${ts()} Callback registered via $via")
                transition(EngineState.CALLBACK_REGISTERED)

                // başlatma komutu: startEngine + startEngineWithCallback; biri gitse yeter
                var startSent = false
                try {
                    engine.startEngine()
                    startSent = true
                    AceStreamManager.i("[Engine] ${ts()} startEngine() çağrıldı (via $via)")
                } catch (e: Throwable) {
                    AceStreamManager.w(
                        "[Engine] ${ts()} startEngine → ${e.javaClass.name}: ${e.message}")
                }
                try {
                    engine.startEngineWithCallback(startResponse)
                    startSent = true
                    AceStreamManager.i("[Engine] ${ts()} startEngineWithCallback çağrıldı")
                } catch (e: Throwable) {
                    AceStreamManager.w(
                        "[Engine] ${ts()} startEngineWithCallback → ${e.javaClass.name}: ${e.message}")
                }
                // Only reached when both start calls threw. The failure is reported under the
                // callback failure state.
                if (!startSent) {
                    lastError = (lastError ?: "") +
                        " | motor başlatma komutu gönderilemedi (startEngine + startEngineWithCallback throw)"
                    cancelAllTimeouts()
                    transition(EngineState.CALLBACK_FAILED)
                    return@launch
                }
                // Polling starts only after a start command was sent, and it runs alongside the
                // wait for onReady.
                startReadyPolling()
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            scope.launch {
                // bound is left unchanged here, so a later disconnect still unbinds the connection
                // the platform keeps.
                service = null; disconnectReason = "onServiceDisconnected"
                AceStreamManager.w("[Engine] ${ts()} onServiceDisconnected")
                cancelAllTimeouts()
                transition(EngineState.SERVICE_DISCONNECTED)
            }
        }
    }

    // ---------------------------------------------------------------
    // DISCONNECT
    // ---------------------------------------------------------------

    /** Bağlantıyı keser, zamanlayıcıları iptal eder ve IDLE'a döner. */
    fun disconnect() {
        AceStreamManager.i("[Engine] ${ts()} disconnect() — unbind + cleanup")
        // Timers are cancelled before unbinding and before IDLE is set, so no timer can publish a
        // failure after the engine is idle.
        cancelAllTimeouts(); unbindInternal(); transition(EngineState.IDLE)
    }

    /** disconnect() sonrası IDLE'a geçilip geçilmediğini döner; [settleMs] kadar bekler. */
    suspend fun disconnectAndAwait(settleMs: Long): Boolean {
        disconnect()
        // The flag is read before the delay, so a state change during settleMs does not change the
        // result. A settleMs of 0 or less skips the wait.
        val idle = _state.value == EngineState.IDLE
        if (settleMs > 0L) delay(settleMs)
        return idle
    }

    private fun unbindInternal() {
        val ctx = appContext
        if (bound && ctx != null) {
            // The callback is unregistered before unbinding, while the binder is still usable.
            // Errors from both calls are ignored.
            try { service?.unregisterCallback(remoteCallback) } catch (_: Exception) {}
            try { ctx.unbindService(connection) } catch (_: Exception) {}
        }
        // The fields are cleared even when nothing was bound, leaving the object ready for a fresh
        // startBind.
        bound = false; service = null
    }
}
