/*
 * Holds a time-limited diagnostics switch. enable opens a 24-hour window, restore reloads a saved
 * end time, and isEnabled checks that window, or returns true whenever debugBuild is set. safeHost
 * reduces a URL to its normalized host, or to INVALID.
 */
package com.eltedor.silatvpro.provider

object AdDiagnostics {

    const val AUTO_OFF_MS = 24L * 60 * 60 * 1000

    const val MAX_LINE = 3500

    const val MAX_HOSTS = 300

    const val MAX_EVENTS = 20

    const val TOP_N = 15

    const val INVALID = "(gecersiz)"

    const val TAG = "SilaAdTani"

    @Volatile
    var debugBuild: Boolean = false

    @Volatile
    private var untilMs: Long = 0L

    val enabledUntilMs: Long get() = untilMs

    fun isEnabled(nowMs: Long = System.currentTimeMillis()): Boolean = debugBuild || nowMs < untilMs

    fun enable(nowMs: Long): Long {
        untilMs = nowMs + AUTO_OFF_MS
        return untilMs
    }

    fun disable() {
        untilMs = 0L
    }

    fun restore(savedUntilMs: Long, nowMs: Long) {
        // A saved end time already in the past, or more than 24 hours ahead, resets to 0, which
        // keeps diagnostics off.
        untilMs = if (savedUntilMs > nowMs && savedUntilMs <= nowMs + AUTO_OFF_MS) savedUntilMs else 0L
    }

    fun safeHost(url: String?): String =
        AdBlockDomains.normalizeHost(AdBlockDomains.hostOfUrl(url)) ?: INVALID
}
