package com.eltedor.silatvpro.ui.dialog

import android.app.Instrumentation
import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.Window
import com.eltedor.silatvpro.provider.WebPlayerCursor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Web oynatıcısına (WebView) dokunuş / fare girdisi gönderir.
 *
 * Dört yol vardır:
 *  - [VIEW_TOUCH] — hedef görünüme `dispatchTouchEvent` ile parmak olayı.
 *  - [WINDOW_TOUCH] — kök görünüme (decorView) PENCERE koordinatında parmak olayı.
 *  - [INJECTED_TOUCH] — `Instrumentation.sendPointerSync` ile EKRAN koordinatında enjeksiyon;
 *    ayrı bir iş parçacığında çalışır.
 *  - [VIEW_MOUSE] — hedef görünüme `TOOL_TYPE_MOUSE` olayları (hover, basma, bırakma).
 *
 * Ölçülen yöntem SharedPreferences'ta saklanır; yoksa [WebPlayerCursor.DEFAULT_METHOD] kullanılır.
 */
object WebPlayerInput {

    private const val TAG = "SilaPlay"
    private const val PREFS = "silatv_webplayer_input"
    private const val KEY_METHOD = "olculen_yontem"
    private const val KEY_SUMMARY = "test_ozeti"
    private const val KEY_TIME = "test_zamani"

    data class Point(
        /** Görünüm köşesine göre. */
        val viewX: Float,
        val viewY: Float,
        /** Pencere köşesine göre. */
        val winX: Float,
        val winY: Float,
        /** Ekran köşesine göre (enjeksiyon bunu kullanır). */
        val screenX: Float,
        val screenY: Float,
        /** Hedefin pencere içindeki konumu (tanılama için). */
        val viewLeftInWindow: Int,
        val viewTopInWindow: Int,
        val inside: Boolean
    )

    /** Devam eden bir basışın durumu. Bırakma basmaya bağlı olduğundan basış bunu taşır. */
    class Press(
        val method: WebPlayerCursor.InputMethod,
        /** Hedef görünüm. */
        val target: View,
        /** Pencere yolunun kök görünümü. */
        val root: View?,
        val point: Point,
        val downTime: Long
    ) {
        /** Enjeksiyon reddedildiyse hata metni (tanılama). */
        @Volatile var error: String? = null
            internal set
        @Volatile var released = false
            internal set
        /** Basışın kabul edilip edilmediği; enjeksiyonda null. */
        var downAccepted: Boolean? = null
            internal set
    }

    /** Enjeksiyon için tek iş parçacıklı, daemon yürütücü. */
    private val injector: ExecutorService by lazy {
        // One worker thread keeps injected DOWN and UP in submission order, and as a daemon it
        // never keeps the process alive.
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "SilaWebPlayerInject").apply { isDaemon = true }
        }
    }

    /** Ölçülmüş yöntem; henüz ölçülmemişse genel varsayılan. */
    fun activeMethod(context: Context): WebPlayerCursor.InputMethod =
        WebPlayerCursor.InputMethod.fromCode(
            try { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_METHOD, null) } catch (_: Exception) { null }
        ) ?: WebPlayerCursor.DEFAULT_METHOD

    /** [activeMethod] için tanılama satırı: kaynağı ve zamanı. */
    fun methodSource(context: Context): String = try {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val m = WebPlayerCursor.InputMethod.fromCode(sp.getString(KEY_METHOD, null))
        if (m != null) "ölçüldü(${sp.getString(KEY_TIME, "?")})"
        else "varsayılan(ölçüm yok)"
    } catch (_: Exception) { "varsayılan" }

    /** Son tıklama testinin özet satırı. */
    fun testSummary(context: Context): String? = try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SUMMARY, null)
    } catch (_: Exception) { null }

    /** Bir test koşusunun sonucunu saklar. */
    fun saveTestResult(context: Context, method: WebPlayerCursor.InputMethod?, summary: String) {
        try {
            val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            // A null method removes the stored code, so activeMethod falls back to the default.
            if (method != null) e.putString(KEY_METHOD, method.code) else e.remove(KEY_METHOD)
            e.putString(KEY_SUMMARY, summary)
            // Locale.ROOT keeps the digits ASCII; the time is in the device's default time zone.
            e.putString(KEY_TIME, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date()))
            e.apply()
        } catch (e: Exception) {
            Log.w(TAG, "tıklama testi sonucu saklanamadı: $e")
        }
    }

    /**
     * İmleç konumunu [target]'ın görünüm, pencere ve ekran koordinatlarında ifade eden bir
     * nokta üretir.
     */
    fun mapCursor(
        target: View,
        cursorSpaceLeftInWindow: Float,   // imleç alanının pencere x'i
        cursorSpaceTopInWindow: Float,    // imleç alanının pencere y'si
        cursorX: Float,                   // imleç alanı yerelinde
        cursorY: Float
    ): Point {
        val tl = IntArray(2).also { target.getLocationInWindow(it) }
        val ts = IntArray(2).also { target.getLocationOnScreen(it) }
        // Shift from cursor-space origin to target origin. Example: cursor space at window x=100,
        // target at x=40, cursorX=10 gives viewX=70.
        val vx = cursorX + (cursorSpaceLeftInWindow - tl[0])
        val vy = cursorY + (cursorSpaceTopInWindow - tl[1])
        val (wx, wy) = WebPlayerCursor.toWindow(tl[0], tl[1], vx, vy)
        return Point(
            viewX = vx, viewY = vy,
            winX = wx, winY = wy,
            screenX = ts[0] + vx, screenY = ts[1] + vy,
            viewLeftInWindow = tl[0], viewTopInWindow = tl[1],
            inside = vx >= 0 && vy >= 0 && vx < target.width && vy < target.height
        )
    }

    /**
     * Basar ve bırakma için gereken durumu taşıyan [Press] döndürür. Enjeksiyon hatası
     * [onInjectError] ile hedef görünümün iş parçacığında bildirilir.
     */
    fun down(
        method: WebPlayerCursor.InputMethod,
        target: View,
        window: Window?,
        point: Point,
        onInjectError: ((String) -> Unit)? = null
    ): Press {
        val now = SystemClock.uptimeMillis()
        // Without a window the target's rootView serves as the root for the window path.
        val root = window?.decorView ?: target.rootView
        val p = Press(method, target, root, point, now)
        when (method) {
            WebPlayerCursor.InputMethod.VIEW_TOUCH ->
                p.downAccepted = dispatchFinger(target, MotionEvent.ACTION_DOWN, now, point.viewX, point.viewY)
            WebPlayerCursor.InputMethod.WINDOW_TOUCH -> {
                val loc = IntArray(2)
                p.downAccepted = root?.let { r ->
                    r.getLocationInWindow(loc)
                    // Window coordinates minus the root's own window offset give root-local
                    // coordinates; with no root the DOWN counts as not accepted.
                    dispatchFinger(r, MotionEvent.ACTION_DOWN, now, point.winX - loc[0], point.winY - loc[1])
                } ?: false
            }
            // Injection finishes asynchronously, so downAccepted stays null and failures show up
            // in Press.error.
            WebPlayerCursor.InputMethod.INJECTED_TOUCH ->
                inject(p, MotionEvent.ACTION_DOWN, onInjectError)
            WebPlayerCursor.InputMethod.VIEW_MOUSE ->
                p.downAccepted = mouseDown(target, now, point.viewX, point.viewY)
        }
        return p
    }

    /**
     * Bırakır. [Press.released] sayesinde aynı basış ikinci kez bırakılmaz (null döner).
     * Gönderimin kabul edilip edilmediğini döndürür; enjeksiyonda null.
     */
    fun up(press: Press, onInjectError: ((String) -> Unit)? = null): Boolean? {
        // The flag is set before sending, so a second call returns null even if the first UP was
        // not accepted.
        if (press.released) return null
        press.released = true
        val p = press.point
        return when (press.method) {
            WebPlayerCursor.InputMethod.VIEW_TOUCH ->
                dispatchFinger(press.target, MotionEvent.ACTION_UP, press.downTime, p.viewX, p.viewY)
            WebPlayerCursor.InputMethod.WINDOW_TOUCH -> {
                val r = press.root
                if (r != null) {
                    val loc = IntArray(2)
                    // The root position is read again at release and subtracted from the window
                    // coordinates to get root-local ones.
                    r.getLocationInWindow(loc)
                    dispatchFinger(r, MotionEvent.ACTION_UP, press.downTime, p.winX - loc[0], p.winY - loc[1])
                } else false
            }
            WebPlayerCursor.InputMethod.INJECTED_TOUCH -> { inject(press, MotionEvent.ACTION_UP, onInjectError); null }
            WebPlayerCursor.InputMethod.VIEW_MOUSE ->
                mouseUp(press.target, press.downTime, p.viewX, p.viewY)
        }
    }

    // ------------------------------------------------------------------ olay üreticiler

    /** Parmak göstergesiyle (TOOL_TYPE_FINGER) bir dokunuş olayı üretir. */
    private fun fingerEvent(action: Int, downTime: Long, x: Float, y: Float): MotionEvent {
        val props = arrayOf(MotionEvent.PointerProperties().apply {
            id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER
        })
        val coords = arrayOf(MotionEvent.PointerCoords().apply {
            this.x = x; this.y = y; pressure = 1f; size = 1f
        })
        return MotionEvent.obtain(
            downTime, SystemClock.uptimeMillis(), action, 1, props, coords,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0
        )
    }

    /** Parmak olayını [v]'ye gönderir; hata olursa false döner. */
    private fun dispatchFinger(v: View, action: Int, downTime: Long, x: Float, y: Float): Boolean {
        val e = fingerEvent(action, downTime, x, y)
        return try { v.dispatchTouchEvent(e) } catch (ex: Exception) {
            Log.w(TAG, "dokunuş gönderilemedi (${v.javaClass.simpleName}): $ex"); false
        } finally { e.recycle() }
    }

    /**
     * Olayı ekran koordinatında [Instrumentation.sendPointerSync] ile enjekte eder. Hatada
     * [Press.error] işaretlenir ve [onError] hedef görünümün iş parçacığında çağrılır.
     */
    private fun inject(press: Press, action: Int, onError: ((String) -> Unit)?) {
        val p = press.point; val target = press.target
        injector.execute {
            // The event is built on the worker thread, so its event time is the moment of
            // injection rather than of the call.
            val e = fingerEvent(action, press.downTime, p.screenX, p.screenY)
            try {
                // sendPointerSync refuses to run on the app's main thread, so this call only ever
                // happens on the injector thread; it blocks until the event is delivered or
                // throws.
                Instrumentation().sendPointerSync(e)
            } catch (t: Throwable) {
                // Message is capped at 160 characters to keep the log and callback text short.
                val msg = "${t.javaClass.simpleName}: ${t.message?.take(160)}"
                press.error = msg
                Log.w(TAG, "INJECTED_TOUCH reddedildi (${if (action == MotionEvent.ACTION_DOWN) "DOWN" else "UP"}): $msg")
                // The worker thread must not touch views, so the callback is posted to the
                // target's message queue.
                if (onError != null) target.post { onError(msg) }
            } finally { e.recycle() }
        }
    }

    /** Fare olayı — basılı düğme durumuyla. */
    private fun mouseEvent(action: Int, downTime: Long, x: Float, y: Float, buttons: Int): MotionEvent {
        val props = arrayOf(MotionEvent.PointerProperties().apply {
            id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE
        })
        val coords = arrayOf(MotionEvent.PointerCoords().apply {
            this.x = x; this.y = y
            // Pressure is 1 only while a button is held, so hover-style events carry zero
            // pressure.
            pressure = if (buttons != 0) 1f else 0f
        })
        return MotionEvent.obtain(
            downTime, SystemClock.uptimeMillis(), action, 1, props, coords,
            0, buttons, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0
        )
    }

    private fun mouseDown(v: View, downTime: Long, x: Float, y: Float): Boolean {
        // A hover at the same spot comes first so the page sees the pointer there before the
        // button goes down.
        sendHover(v, x, y)
        val d = mouseEvent(MotionEvent.ACTION_DOWN, downTime, x, y, MotionEvent.BUTTON_PRIMARY)
        val p = mouseEvent(MotionEvent.ACTION_BUTTON_PRESS, downTime, x, y, MotionEvent.BUTTON_PRIMARY)
        // `or` is not short-circuiting, so the generic BUTTON_PRESS is sent even when the touch
        // DOWN was consumed.
        return try { v.dispatchTouchEvent(d) or v.dispatchGenericMotionEvent(p) }
        catch (ex: Exception) { false } finally { d.recycle(); p.recycle() }
    }

    private fun mouseUp(v: View, downTime: Long, x: Float, y: Float): Boolean {
        val r = mouseEvent(MotionEvent.ACTION_BUTTON_RELEASE, downTime, x, y, 0)
        val u = mouseEvent(MotionEvent.ACTION_UP, downTime, x, y, 0)
        // BUTTON_RELEASE goes first and UP last, mirroring mouseDown in reverse; both are always
        // sent.
        return try { v.dispatchGenericMotionEvent(r) or v.dispatchTouchEvent(u) }
        catch (ex: Exception) { false } finally { r.recycle(); u.recycle() }
    }

    /**
     * Tekerlek olayı — dikey / yatay çentik. Görünüm olayı tüketmezse doğrudan scrollBy ile
     * kaydırır.
     */
    fun sendWheel(w: View, x: Float, y: Float, vNotches: Float, hNotches: Float) {
        val t = SystemClock.uptimeMillis()
        val props = arrayOf(MotionEvent.PointerProperties().apply {
            id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE
        })
        val coords = arrayOf(MotionEvent.PointerCoords().apply {
            this.x = x; this.y = y
            setAxisValue(MotionEvent.AXIS_VSCROLL, vNotches)
            setAxisValue(MotionEvent.AXIS_HSCROLL, hNotches)
        })
        val e = MotionEvent.obtain(
            t, t, MotionEvent.ACTION_SCROLL, 1, props, coords,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0
        )
        val consumed = try { w.dispatchGenericMotionEvent(e) }
                       catch (ex: Exception) { false } finally { e.recycle() }
        if (!consumed) {
            // One notch is 120 dp rounded to whole pixels; at density 2 that is 240 px, so
            // vNotches=1 gives scrollBy(0, -240).
            val px = (120f * w.resources.displayMetrics.density).roundToInt().toFloat()   // 1 çentik ≈ 120 dp
            // Signs are negated because positive scroll axis values mean up or left, which lowers
            // the scroll offset.
            try { w.scrollBy((-hNotches * px).roundToInt(), (-vNotches * px).roundToInt()) }
            catch (_: Exception) {}
        }
    }

    /** Hover olayı gönderir (:hover / CSS efektleri için). */
    fun sendHover(w: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        val props = arrayOf(MotionEvent.PointerProperties().apply {
            id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE
        })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y })
        val e = MotionEvent.obtain(
            t, t, MotionEvent.ACTION_HOVER_MOVE, 1, props, coords,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0
        )
        try { w.dispatchGenericMotionEvent(e) } catch (_: Exception) {} finally { e.recycle() }
    }

    /** Teşhis satırı: noktayı üç koordinat uzayında ve hedefin konum/boyutuyla gösterir. */
    fun describe(p: Point, target: View): String =
        "görünüm=(${p.viewX.roundToInt()},${p.viewY.roundToInt()}) " +
            "pencere=(${p.winX.roundToInt()},${p.winY.roundToInt()}) " +
            "ekran=(${p.screenX.roundToInt()},${p.screenY.roundToInt()}) " +
            "hedefKonum=(${p.viewLeftInWindow},${p.viewTopInWindow}) " +
            "hedefBoyut=${target.width}x${target.height} içinde=${p.inside}"
}
