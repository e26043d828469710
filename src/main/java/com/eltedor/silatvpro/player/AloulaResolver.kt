/*
 * Decides whether a Channel is one of two Aloula live channels (Quran or Sunnah) and fetches a
 * current HLS URL for it. isSpecial gives a yes or no answer, while targetFor applies its own,
 * narrower rules to pick the target. resolve works on the IO dispatcher in two steps: it reads the
 * channel list to find a numeric id, then asks the player endpoint for that id's stream. Both
 * requests send the same Origin and Referer values, and Resolved returns them so playback can
 * repeat them. Every error path ends in a Failed result with a message rather than a thrown
 * exception.
 */
package com.eltedor.silatvpro.player

import android.net.Uri
import com.eltedor.silatvpro.model.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Resolves Aloula's Quran and Sunnah channels to their current HLS stream URLs. */
object AloulaResolver {
    private const val CHANNELS_API = "https://aloula.faulio.com/api/v1/channels"
    /**
     * The %d is filled with the id found in the channel list, formatted with Locale.US so the
     * digits stay ASCII.
     */
    private const val PLAYER_API = "https://aloula.faulio.com/api/v1.1/channels/%d/player"
    private const val ORIGIN = "https://www.aloula.sa"
    private const val REFERER = "https://www.aloula.sa/"

    enum class Target { QURAN, SUNNAH }

    /**
     * Resolved carries the stream URL, the target it came from and the request headers to reuse.
     * Failed carries only a user-facing message.
     */
    sealed class Result {
        data class Resolved(
            val url: String,
            val target: Target,
            val headers: Map<String, String>,
        ) : Result()

        data class Failed(val message: String) : Result()
    }

    /**
     * Checks run in order: exact pseudo-URLs, then any http or https URL returns false, then
     * keyword matching on name, group and tvgId. For example, the name "Al Quran TV" with an empty
     * URL returns true through "al quran".
     */
    fun isSpecial(channel: Channel): Boolean {
        val u = channel.url.trim().lowercase(Locale.ROOT)
        when (u) {
            "aloula://mekke", "aloula://quran", "https://aloula.local/mekke", "https://aloula.local/quran",
            "aloula://medine", "aloula://sunnah", "https://aloula.local/medine", "https://aloula.local/sunnah" -> return true
        }
        // Channels with a regular web URL are played as they are.
        if (u.startsWith("http://") || u.startsWith("https://")) return false
        // The three fields are joined with spaces so one keyword search covers all of them.
        val t = "${channel.name} ${channel.group} ${channel.tvgId}".lowercase(Locale.ROOT)
        val quran = t.contains("al quran al kareem") ||
            t.contains("al-quran al-kareem") ||
            t.contains("al quran") ||
            t.contains("القرآن الكريم") ||
            (t.contains("قرآن") && (t.contains("مكة") || t.contains("mekke")))
        val sunnah = t.contains("al sunnah al nabawiyah") ||
            t.contains("al-sunnah al-nabawiyah") ||
            t.contains("al sunnah") ||
            t.contains("السنة النبوية") ||
            (t.contains("سنة") && (t.contains("مدينة") || t.contains("medine")))
        return quran || sunnah
    }

    /**
     * The rules here are stricter than isSpecial. A bare "al quran" or "al sunnah" does not match
     * without a place word, so a channel named only "Al Quran" passes isSpecial but gets null
     * here, and resolve then returns Failed.
     */
    private fun targetFor(channel: Channel): Target? {
        val u = channel.url.trim().lowercase(Locale.ROOT)
        return when (u) {
            "aloula://mekke", "aloula://quran", "https://aloula.local/mekke", "https://aloula.local/quran" -> Target.QURAN
            "aloula://medine", "aloula://sunnah", "https://aloula.local/medine", "https://aloula.local/sunnah" -> Target.SUNNAH
            else -> {
                val t = "${channel.name} ${channel.group} ${channel.tvgId}".lowercase(Locale.ROOT)
                // A Quran match takes precedence over a Sunnah match.
                val quran = t.contains("al quran al kareem") ||
                    t.contains("al-quran al-kareem") ||
                    t.contains("القرآن الكريم") ||
                    (t.contains("kuran") && (t.contains("mekke") || t.contains("makkah") || t.contains("مكة"))) ||
                    (t.contains("quran") && (t.contains("mekke") || t.contains("مكة")))
                val sunnah = t.contains("al sunnah al nabawiyah") ||
                    t.contains("al-sunnah al-nabawiyah") ||
                    t.contains("السنة النبوية") ||
                    (t.contains("sünnet") && (t.contains("medine") || t.contains("madinah") || t.contains("مدينة"))) ||
                    (t.contains("sunnah") && (t.contains("medine") || t.contains("مدينة")))
                // Both flags can be true; the when returns QURAN first in that case.
                when {
                    quran -> Target.QURAN
                    sunnah -> Target.SUNNAH
                    else -> null
                }
            }
        }
    }

    suspend fun resolve(channel: Channel): Result = withContext(Dispatchers.IO) {
        val target = targetFor(channel)
            ?: return@withContext Result.Failed("Aloula kanalı tanınamadı.")
        // A new client is built on each call. callTimeout limits the whole request to 15 seconds,
        // on top of the per-phase connect and read limits.
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        try {
            val headers = mapOf("Origin" to ORIGIN, "Referer" to REFERER)
            // A non-2xx status returns Failed with the code. A missing body becomes an empty
            // string, which JSONArray rejects, and the catch below turns that into Failed.
            val channels = client.newCall(Request.Builder().url(CHANNELS_API).get()
                .header("Origin", ORIGIN).header("Referer", REFERER).build()).execute()
                .use { response -> if (!response.isSuccessful) return@withContext Result.Failed("Aloula kanal API'si HTTP ${response.code} döndürdü."); response.body?.string().orEmpty() }
            val list = JSONArray(channels)
            // These aliases are compared, ignoring case, with each item's url field in the first
            // pass.
            val aliases = when (target) {
                Target.QURAN -> listOf("quran", "qurantvsa")
                Target.SUNNAH -> listOf("sunna", "sunnatvsa")
            }
            var id: Int? = null
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                // An item without has_live is treated as live.
                val status = item.optBoolean("has_live", true)
                val url = item.optString("url")
                if (status && aliases.any { it.equals(url, ignoreCase = true) }) {
                    // A missing or non-positive id becomes null, so the search goes on to the next
                    // item instead of stopping.
                    id = item.optInt("id", -1).takeIf { it > 0 }
                    if (id != null) break
                }
            }
            // The second pass runs only when no alias matched. It uses looser substring checks on
            // title and url, so the first live item whose title contains "nab" would count as
            // Sunnah.
            if (id == null) for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                if (!item.optBoolean("has_live", true)) continue
                val title = item.optString("title").lowercase(Locale.ROOT)
                val url = item.optString("url").lowercase(Locale.ROOT)
                val match = when (target) {
                    Target.QURAN -> title.contains("quran") || title.contains("القرآن") || title.contains("قرآن") || url.contains("quran")
                    Target.SUNNAH -> title.contains("sunnah") || title.contains("nab") || title.contains("السنة") || title.contains("النبوي") || url.contains("sunna")
                }
                if (match) {
                    id = item.optInt("id", -1).takeIf { it > 0 }
                    if (id != null) break
                }
            }
            if (id == null) return@withContext Result.Failed(
                if (target == Target.QURAN) "Al Quran Al Kareem kanalı Aloula API'de bulunamadı." else "Al Sunnah Al Nabawiyah kanalı Aloula API'de bulunamadı.",
            )
            // For example, id 7 gives the path .../v1.1/channels/7/player.
            val player = client.newCall(Request.Builder().url(PLAYER_API.format(Locale.US, id)).get().header("Origin", ORIGIN).header("Referer", REFERER).build()).execute()
                .use { response -> if (!response.isSuccessful) return@withContext Result.Failed("Aloula player API'si HTTP ${response.code} döndürdü."); response.body?.string().orEmpty() }
            // A missing streams object or hls field gives an empty string, which leads to Failed
            // below.
            val stream = JSONObject(player).optJSONObject("streams")?.optString("hls").orEmpty().trim()
            // Only http or https stream URLs are accepted; any other scheme, or a blank value,
            // returns Failed for the target.
            if (stream.isNotBlank() && Uri.parse(stream).scheme in listOf("http", "https")) Result.Resolved(stream, target, headers)
            else Result.Failed(if (target == Target.QURAN) "Mekke için güncel HLS yayını alınamadı." else "Medine için güncel HLS yayını alınamadı.")
        } catch (e: Exception) {
            // JSON parse errors and network errors both end here. The class name is used when the
            // exception has no message.
            Result.Failed("Aloula yayını çözülemedi: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
