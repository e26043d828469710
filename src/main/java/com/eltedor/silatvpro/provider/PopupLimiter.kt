package com.eltedor.silatvpro.provider

/**
 * Popup/yönlendirme limiti — saf mantık: süreyle boşalan basit bir
 * kayan pencere; uyku/zamanlayıcı gerektirmez.
 */
class PopupLimiter(
    private val maxPerWindow: Int = 2,
    private val windowMs: Long = 10_000L,
) {
    private val stamps = ArrayDeque<Long>()

    /** Bir popup/yönlendirmeye izin var mı; varsa zaman damgasını kaydeder. */
    @Synchronized
    fun tryAcquire(nowMs: Long): Boolean {
        // Drops stamps at least windowMs old; with the defaults, a stamp taken at 0 expires at
        // 10000, so at most two are allowed per ten seconds.
        while (stamps.isNotEmpty() && nowMs - stamps.first() >= windowMs) stamps.removeFirst()
        if (stamps.size < maxPerWindow) {
            stamps.addLast(nowMs)
            return true
        }
        return false
    }

    /** Sayacı sıfırlar. */
    @Synchronized
    fun reset() = stamps.clear()
}
