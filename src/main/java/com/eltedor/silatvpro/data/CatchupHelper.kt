/*
 * Builds a catch-up URL by filling placeholders in the channel's catchupUrl template with a start
 * time minutesAgo before now and with the current time. Without a template the result is null.
 */
package com.eltedor.silatvpro.data

import com.eltedor.silatvpro.model.Channel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Catch-up (timeshift/arşiv) URL oluşturucu.
 */
object CatchupHelper {

    fun buildUrl(channel: Channel, minutesAgo: Int): String? {
        val tpl = channel.catchupUrl ?: return null
        val nowSec = System.currentTimeMillis() / 1000L
        // With now = 1000000 s and minutesAgo = 30, utc is 998200, while {lutc} stays 1000000.
        val utc = nowSec - minutesAgo * 60
        val result = tpl
            .replace("{utc}", utc.toString())
            .replace("{lutc}", nowSec.toString())
            .replace("{Y}", formatDate(utc, "yyyy"))
            .replace("{m}", formatDate(utc, "MM"))
            .replace("{d}", formatDate(utc, "dd"))
            .replace("{H}", formatDate(utc, "HH"))
            .replace("{M}", formatDate(utc, "mm"))
            .replace("{S}", formatDate(utc, "ss"))

        // Eğer şablon tam URL ise döndür; değilse orijinal akışı dayanak al
        return if (result.startsWith("http")) {
            result
        } else {
            val base = channel.url.substringBefore("?")
            if (result.startsWith("?")) base + result else "$base?$result"
        }
    }

    /**
     * Uses the device's default time zone, so {Y}…{S} are local-time fields.
     */
    private fun formatDate(epochSec: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.US).format(Date(epochSec * 1000L))
}
