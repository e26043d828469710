/*
 * Counts per-page requests by host in separate blocked and allowed maps, keeps a short list of
 * event strings, and renders everything as one capped summary line. Every public method is
 * synchronized on the instance, so calls from different threads cannot interleave with summary or
 * clear.
 */
package com.eltedor.silatvpro.provider

/**
 * Sayfa basina reklam/ucuncu taraf bulgu sayaci: engellenen ve izin verilen hostlar icin
 * ayri sayaclar + ilk 20 olay. Host sayisi 300 ile sinirlidir; asilan kayitlar ozette
 * "sinir-asildi" ile bildirilir.
 */
class AdPageTally {
    private val blocked = HashMap<String, Int>()
    private val allowed = HashMap<String, Int>()
    private val events = ArrayList<String>()
    private var droppedHosts = 0
    private var droppedEvents = 0

    @Synchronized
    fun request(host: String, wasBlocked: Boolean) {
        val map = if (wasBlocked) blocked else allowed
        val prev = map[host]
        // Known hosts keep counting even at the cap; only new hosts are refused and counted as
        // dropped.
        if (prev != null) {
            map[host] = prev + 1
        } else if (blocked.size + allowed.size >= AdDiagnostics.MAX_HOSTS) {
            droppedHosts++
        } else {
            map[host] = 1
        }
    }

    @Synchronized
    fun event(kind: String, targetHost: String) {
        if (events.size >= AdDiagnostics.MAX_EVENTS) {
            droppedEvents++
        } else {
            events.add("$kind>$targetHost")
        }
    }

    @Synchronized
    fun isEmpty(): Boolean = blocked.isEmpty() && allowed.isEmpty() && events.isEmpty()

    @Synchronized
    fun clear() {
        blocked.clear()
        allowed.clear()
        events.clear()
        droppedHosts = 0
        droppedEvents = 0
    }

    /** En cok gorulen 15 host; esit sayilarda ada gore sirali. */
    private fun summaryTop(map: Map<String, Int>): String =
        map.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(AdDiagnostics.TOP_N).joinToString(", ") { "${it.key}x${it.value}" }

    @Synchronized
    fun summary(pageHost: String, filterOn: Boolean, listSize: Int): String {
        val s = buildString {
            append("sayfa=").append(pageHost)
            append(" filtre=").append(if (filterOn) "acik" else "kapali")
            append(" liste=").append(listSize)
            append(" | engellenen(").append(blocked.size).append("): ").append(summaryTop(blocked))
            append(" | izinli-ucuncu-taraf(").append(allowed.size).append("): ").append(summaryTop(allowed))
            append(" | olaylar(").append(events.size).append("): ").append(events.joinToString(", "))
            // Dropped hosts and events are shown only when at least one was lost.
            if (droppedHosts > 0 || droppedEvents > 0) {
                append(" | sinir-asildi: alan=").append(droppedHosts).append(" olay=").append(droppedEvents)
            }
        }
        // The ellipsis is appended after the cut, so a truncated line is MAX_LINE plus one
        // character long.
        return if (s.length > AdDiagnostics.MAX_LINE) s.substring(0, AdDiagnostics.MAX_LINE) + "…" else s
    }
}
