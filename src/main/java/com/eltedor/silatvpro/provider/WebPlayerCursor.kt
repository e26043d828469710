package com.eltedor.silatvpro.provider

/**
 * Saf JVM Web Player imleç mantığı: adım/hızlanma, kenarda kaydırma, yön, dokunuş-geri-bildirim kanıtı
 * ve teşhis metni. Hiçbir android.* bağımlılığı yok.
 */
object WebPlayerCursor {
    enum class Dir { UP, DOWN, LEFT, RIGHT }

    data class Move(val x: Float, val y: Float, val wheelV: Float, val wheelH: Float)

    /** Adım (px): repeat ile hızlanır, üst sınırlıdır, ekran yoğunluğuyla ölçeklenir. */
    fun stepPx(repeatCount: Int, density: Float): Float {
        /**
         * Negative repeat counts count as 0. The cap is reached at repeat 12 (16 + 4·12 = 64 dp).
         * Example: repeat 5 gives 36 dp, which is 72 px at density 2.
         */
        val dp = (BASE_STEP_DP + ACCEL_DP_PER_REPEAT * repeatCount.coerceAtLeast(0)).coerceAtMost(MAX_STEP_DP)
        /**
         * Density is floored at 0.5, so a zero or bogus density still yields a nonzero step.
         */
        return dp * density.coerceAtLeast(0.5f)
    }

    /** Bir adımlık yer değiştirme + kenar davranışı: kenardaysa imleç yerine tekerlek tıkı döner. */
    fun move(
        x: Float, y: Float, dir: Dir, stepPx: Float, width: Float, height: Float, repeatCount: Int = 0,
    ): Move {
        val maxX = (width - 1f).coerceAtLeast(0f)
        val maxY = (height - 1f).coerceAtLeast(0f)
        // The input is clamped first, so a point outside the view starts from the nearest edge
        // instead of jumping.
        var nx = x.coerceIn(0f, maxX)
        var ny = y.coerceIn(0f, maxY)
        var wv = 0f
        var wh = 0f
        val notches = wheelNotches(repeatCount)
        when (dir) {
            // At an edge the cursor stays put and a wheel tick is returned instead. UP/LEFT give
            // positive ticks and DOWN/RIGHT negative ones. With width or height ≤ 1, that axis is
            // always at an edge, so it only scrolls.
            Dir.UP -> if (ny <= 0f) wv = notches else ny = (ny - stepPx).coerceAtLeast(0f)
            Dir.DOWN -> if (ny >= maxY) wv = -notches else ny = (ny + stepPx).coerceAtMost(maxY)
            Dir.LEFT -> if (nx <= 0f) wh = notches else nx = (nx - stepPx).coerceAtLeast(0f)
            Dir.RIGHT -> if (nx >= maxX) wh = -notches else nx = (nx + stepPx).coerceAtMost(maxX)
        }
        return Move(nx, ny, wv, wh)
    }

    /** Dokunuş yöntemlerinin tercih sırası; ilk başarılı olan seçilir. */
    val METHOD_PREFERENCE: List<InputMethod> = listOf(
        InputMethod.WINDOW_TOUCH,
        InputMethod.VIEW_TOUCH,
        InputMethod.INJECTED_TOUCH,
        InputMethod.VIEW_MOUSE,
    )

    /** Varsayılan: tam pencere dokunuşu. */
    val DEFAULT_METHOD: InputMethod = InputMethod.WINDOW_TOUCH

    /**
     * A method missing from the map counts as failed. Returns null when none passed.
     */
    fun pickMethod(passed: Map<InputMethod, Boolean>): InputMethod? =
        METHOD_PREFERENCE.firstOrNull { passed[it] == true }

    /** View-yerel koordinatı, view'ın penceredeki ofsetini ekleyerek pencere-yerel koordinata çevirir. */
    fun toWindow(
        viewLeftInWindow: Int,
        viewTopInWindow: Int,
        x: Float,
        y: Float,
    ): Pair<Float, Float> = (viewLeftInWindow + x) to (viewTopInWindow + y)

    /** Kenarda basılı tutuldukça artan tekerlek tık sayısı. */
    fun wheelNotches(repeatCount: Int): Float = when {
        // Repeats 0–2 give 1 tick, 3–7 give 2 and 8 or more give 3.
        repeatCount >= 8 -> 3f
        repeatCount >= 3 -> 2f
        else -> 1f
    }

    /** Dokunuşun gönderileceği görünüm. */
    enum class Target { WEBVIEW, FULLSCREEN_VIEW }

    fun touchTarget(fullscreenVideo: Boolean): Target =
        if (fullscreenVideo) Target.FULLSCREEN_VIEW else Target.WEBVIEW

    // --- teşhis ---------------------------------------

    data class LoggedEvent(val type: String, val id: String, val trusted: Boolean, val pointerType: String)

    data class Evidence(
        val trustedClick: Boolean,
        val scriptClick: Boolean,
        val pointerDown: Boolean,
        val touchStart: Boolean,
        val mouseDown: Boolean,
        val pointerType: String,
        val types: List<String>,
    )

    /** dokunmatik-kanıt denemesinden gelen ham log olayları → karar için özet. */
    fun evidence(events: List<LoggedEvent>, targetId: String): Evidence {
        val tagged = events.filter { it.id == targetId }
        /**
         * Only trusted clicks count; script-dispatched clicks are reported separately as
         * scriptClick.
         */
        val trustedClick = tagged.any { it.type == "click" && it.trusted } ||
            // "t_link" hedefinde hashchange, bağlantının gerçekten izlendiğini gösterir.
            (targetId == "t_link" && tagged.any { it.type == "hashchange" })
        return Evidence(
            trustedClick = trustedClick,
            scriptClick = tagged.any { it.type == "click" && !it.trusted },
            pointerDown = tagged.any { it.type == "pointerdown" && it.trusted },
            touchStart = tagged.any { it.type == "touchstart" && it.trusted },
            mouseDown = tagged.any { it.type == "mousedown" && it.trusted },
            pointerType = tagged.firstOrNull { it.type == "pointerdown" }?.pointerType.orEmpty(),
            types = events.map { "${it.type}:${it.id}" + if (it.trusted) "" else "(betik)" },
        )
    }

    /**
     * Teşhis metni:
     *  - hedef altındaki sayfa başkasını gösteriyorsa → koordinat hatası.
     *  - dokunuş sayfaya hiç ulaşmıyorsa → WebView/Chromium dokunuşu işlemiyor.
     *  - dokunuş ulaşıyor ama click oluşmuyorsa → dokunuş dizisi tamamlanmamış.
     */
    fun diagnose(ev: Evidence, targetId: String, hitBefore: String): String = when {
        // Order matters: a trusted click wins even if the hit test disagreed. A coordinate
        // mismatch is reported before any missing-event verdict.
        ev.trustedClick -> "GERÇEK click alındı"
        hitBefore != targetId -> "KOORDİNAT HATASI: imleç noktasında sayfa '$hitBefore' görüyor, hedef '$targetId' değil"
        !ev.pointerDown && !ev.touchStart && !ev.mouseDown ->
            "SAYFAYA HİÇ OLAY ULAŞMADI (WebView/Chromium dokunuşu işlemedi)"
        ev.pointerDown && !ev.trustedClick ->
            "pointerdown ulaştı ama click OLUŞMADI (dizi tamamlanmadı / uzun basma / iptal)"
        else -> "olay ulaştı ama click yok"
    }

    // --- video durumu ---
    enum class VideoState { PLAYING, PAUSED, NOT_VISIBLE, UNKNOWN }

    /**
     * Surrounding double quotes are stripped, so "\"playing\"" and "playing" both map to PLAYING.
     * Null or anything else is UNKNOWN.
     */
    fun parseVideoState(jsResult: String?): VideoState =
        when (jsResult?.trim()?.removeSurrounding("\"")) {
            "playing" -> VideoState.PLAYING
            "paused" -> VideoState.PAUSED
            "none" -> VideoState.NOT_VISIBLE
            else -> VideoState.UNKNOWN
        }

    fun indicator(state: VideoState, turkish: Boolean): String = when (state) {
        VideoState.PLAYING ->
            if (turkish) "🌐 Web Player · ▶ video oynuyor" else "🌐 Web Player · ▶ video playing"
        VideoState.PAUSED ->
            if (turkish) "🌐 Web Player · ⏸ video duraklatıldı — imleçle oynat'a basın"
            else "🌐 Web Player · ⏸ video paused — press play with the cursor"
        VideoState.NOT_VISIBLE, VideoState.UNKNOWN ->
            if (turkish) "🌐 Web Player · video henüz başlamadı / çerçeve içinde — imleci oynat düğmesine götürüp OK'a basın"
            else "🌐 Web Player · video not started / inside a frame — move the cursor to play and press OK"
    }

    /** visualViewport genişliği eksik/bozuk olduğunda 1:1 ölçek kullanılır. */
    fun cssScale(viewWidthPx: Int, visualViewportWidthCss: Double): Double =
        if (visualViewportWidthCss > 0) viewWidthPx / visualViewportWidthCss else 1.0

    /** CSS koordinatını view-yerel px'e çevir: (css − ofset) · ölçek. */
    fun cssToView(css: Double, vvOffset: Double, scale: Double): Float = ((css - vvOffset) * scale).toFloat()

    /** Web Player'da tuş kancası ancak: web modu açık, bar GİZLİ, panel/hata kapalı iken etkin. */
    fun handlesKeys(webPlayerActive: Boolean, barHidden: Boolean, panelOpen: Boolean, errorShown: Boolean): Boolean =
        webPlayerActive && barHidden && !panelOpen && !errorShown

    /** View-yerel px'i CSS koordinatına çevir: ofset + px / ölçek. */
    fun viewToCss(px: Float, vvOffset: Double, scale: Double): Double = vvOffset + px / scale

    enum class InputMethod(val code: String) {
        WINDOW_TOUCH("window_touch"),
        VIEW_TOUCH("view_touch"),
        INJECTED_TOUCH("injected_touch"),
        VIEW_MOUSE("view_mouse");

        companion object {
            /**
             * Null or unknown codes yield null.
             */
            fun fromCode(code: String?) = entries.firstOrNull { it.code == code }
        }
    }

    /** temel adım (dp) */
    const val BASE_STEP_DP = 16f

    /** her basmada eklenen hız (repeatCount başına) */
    private const val ACCEL_DP_PER_REPEAT = 4f

    /** üst sınır — çok basılı tutulunca bile hassas kalır */
    const val MAX_STEP_DP = 64f

    /** kısa basış (dokunuş) için azami basılı tutma süresi (ms) */
    const val TAP_MAX_HOLD_MS = 300L
}
