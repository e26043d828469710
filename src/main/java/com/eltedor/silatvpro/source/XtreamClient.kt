/*
 * Logs into an Xtream Codes server's player_api.php, then turns its live, VOD and series listings
 * into one list of Channel objects whose playback URLs carry the credentials. load does all the
 * work on the IO dispatcher with one OkHttpClient. The account check runs first, then the three
 * category requests run in parallel, then the live, VOD and series lists are fetched one after
 * another. Episodes are fetched per series by concurrent get_series_info calls, capped in count
 * and concurrency. Each failure path ends in a Result.Error carrying an i18n key.
 */
package com.eltedor.silatvpro.source

import android.util.Log
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.security.SensitiveDataRedactor
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Xtream Codes player_api.php istemcisi.
 *
 * Çekilen action'lar: get_live_categories, get_vod_categories,
 * get_series_categories, get_live_streams, get_vod_streams, get_series.
 * Diziler için her serinin bölümleri de get_series_info ile
 * çekilip S01E01 başlıklı bölümlere açılır.
 *
 * Güvenlik: şifre LOG'A yazılmaz; log'a düşen URL'ler ve hatalar
 * SensitiveDataRedactor ile redact edilir. Şifre yalnızca stream URL'lerine gömülür.
 */
object XtreamClient {

    /**
     * Ok holds the combined channel list; Error holds one of the keys load produces: xt_err_auth,
     * xt_err_unreachable, xt_err_timeout or xt_err_fetch.
     */
    sealed class Result {
        data class Ok(val channels: List<Channel>) : Result()
        /** messageKey: i18n anahtarı. */
        data class Error(val messageKey: String) : Result()
    }

    private const val TAG = "SilaXtream"
    /**
     * Sent as the User-Agent header on every request made through httpGet.
     */
    private const val UA = "SilaTV/3.3.0 (Android TV)"

    /** Sunucu metnini http(s)://host[:port] biçimine normalize eder. */
    fun normalizeServer(raw: String): String {
        var s = raw.trim()
        if (s.isEmpty()) return ""
        val low = s.lowercase()
        if (!low.startsWith("http://") && !low.startsWith("https://")) s = "http://$s"
        while (s.endsWith("/")) s = s.dropLast(1)
        return s
    }

    /**
     * Form encoding turns a space into "+", which fits query parameters but not path segments.
     */
    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    /** Percent-encodes a path segment; a space becomes "%20". */
    private fun encPath(v: String): String = URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    /**
     * A fresh client is built per load; its connect, read and whole-call timeouts surface as
     * InterruptedIOException, which load maps to xt_err_timeout.
     */
    private fun newClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Blocks until the response arrives; any non-2xx status yields null, while network errors
     * propagate as IOException. use closes the response on both paths.
     */
    private fun httpGet(client: OkHttpClient, url: String): String? {
        val req = Request.Builder().url(url).header("User-Agent", UA).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            return resp.body?.string()
        }
    }

    /**
     * Kategori haritası (id → ad). Tek çağrı; hata olursa boş harita döner,
     * yükleme durmaz.
     */
    private fun categoryMap(body: String?): Map<String, String> {
        // A failed request gives an empty map, so every item in that section falls back to the
        // default group name.
        if (body == null) return emptyMap()
        val arr = runCatching { JSONArray(body) }.getOrNull() ?: return emptyMap()
        // The capacity is at least 1 because an empty array has length 0.
        val map = HashMap<String, String>(arr.length().coerceAtLeast(1))
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("category_id")
            val name = o.optString("category_name")
            // Entries with a blank id are skipped, a blank name falls back to the id
            // ({"category_id":"7","category_name":""} maps "7" to "7"), and a repeated id keeps
            // the last name.
            if (id.isNotBlank()) map[id] = name.ifBlank { id }
        }
        return map
    }

    /**
     * Sunucudan tüm içeriği çek → Channel listesi.
     */
    suspend fun load(serverRaw: String, username: String, password: String): Result =
        withContext(Dispatchers.IO) {
            // The credential check happens before any network call, so blank input never reaches
            // the server.
            val server = normalizeServer(serverRaw)
            if (server.isBlank() || username.isBlank() || password.isBlank()) {
                return@withContext Result.Error("xt_err_auth")
            }
            val client = newClient()
            // Base URL shared by every request; each action is appended as "&action=...".
            val api = "$server/player_api.php?username=${enc(username)}&password=${enc(password)}"

            // InterruptedIOException (socket and call timeouts) is a subclass of IOException, so its catch must stay first.
            // Otherwise timeouts would be reported as xt_err_unreachable.
            try {
                // 1) Hesap doğrulama
                val authBody = httpGet(client, api)
                    ?: return@withContext Result.Error("xt_err_unreachable")
                // A response that is not a JSON object counts as an auth failure rather than a
                // network error.
                val root = runCatching { JSONObject(authBody) }.getOrNull()
                    ?: return@withContext Result.Error("xt_err_auth")
                val ui = root.optJSONObject("user_info")
                val auth = ui?.optInt("auth", 0) ?: 0
                val status = ui?.optString("status", "") ?: ""
                // Passes only when auth is 1 and status is blank or "Active" in any case; auth 1
                // with status "Expired", or a missing user_info (auth defaults to 0), returns
                // xt_err_auth.
                if (auth != 1 || (status.isNotBlank() && !status.equals("Active", true))) {
                    return@withContext Result.Error("xt_err_auth")
                }

                // 2) 3 kategori çağrısı PARALEL
                val channels = ArrayList<Channel>(4096)
                // coroutineScope waits for all three requests; if one throws, the others are
                // cancelled and the exception reaches the catch blocks below.
                val (liveCats, vodCats, serCats) = coroutineScope {
                    val lc = async { categoryMap(httpGet(client, "$api&action=get_live_categories")) }
                    val vc = async { categoryMap(httpGet(client, "$api&action=get_vod_categories")) }
                    val sc = async { categoryMap(httpGet(client, "$api&action=get_series_categories")) }
                    Triple(lc.await(), vc.await(), sc.await())
                }

                // 3) Canlı / VOD / Dizi listeleri
                httpGet(client, "$api&action=get_live_streams")?.let { body ->
                    val arr = runCatching { JSONArray(body) }.getOrNull()
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val o = arr.optJSONObject(i) ?: continue
                            // opt plus toString accepts both numeric and string ids; entries
                            // without stream_id are skipped.
                            val sid = o.opt("stream_id")?.toString() ?: continue
                            val name = o.optString("name").ifBlank { "Live $sid" }
                            val cat = liveCats[o.optString("category_id")] ?: "Live"
                            // For example, stream 123 becomes
                            // "<server>/live/<user>/<pass>/123.ts", with both credentials
                            // path-encoded.
                            val url = "$server/live/${encPath(username)}/${encPath(password)}/$sid.ts"
                            channels.add(Channel(name, cat, url, o.optString("stream_icon"),
                                tvgId = o.optString("epg_channel_id"), isLive = true))
                        }
                    }
                }
                httpGet(client, "$api&action=get_vod_streams")?.let { body ->
                    val arr = runCatching { JSONArray(body) }.getOrNull()
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val o = arr.optJSONObject(i) ?: continue
                            val sid = o.opt("stream_id")?.toString() ?: continue
                            val ext = o.optString("container_extension").ifBlank { "mp4" }
                            val name = o.optString("name").ifBlank { "Movie $sid" }
                            val cat = vodCats[o.optString("category_id")] ?: "VOD"
                            // A rating of zero, a negative value or non-numeric text becomes null.
                            val rating = o.optString("rating").toDoubleOrNull()?.takeIf { it > 0.0 }
                            val url = "$server/movie/${encPath(username)}/${encPath(password)}/$sid.$ext"
                            channels.add(Channel(name, cat, url, o.optString("stream_icon"), rating = rating,
                                isLive = false))
                        }
                    }
                }
                // Dizi bölümleri — sert tavan + eşzamanlılık sınırlı PARALEL çekim.
                httpGet(client, "$api&action=get_series")?.let { body ->
                    val arr = runCatching { JSONArray(body) }.getOrNull()
                    if (arr != null) {
                        val total = arr.length()
                        // Only the first SERIES_INFO_MAX series are expanded; with 450 series, 300
                        // are expanded, the warning reports 150 skipped, and those series add no
                        // channels.
                        val take = minOf(total, SERIES_INFO_MAX)
                        if (total > take) Log.w(TAG, "Series çok fazla ($total) → ilk $take tanesi genişletildi, ${total - take} atlandı (2 GB RAM koruması).")
                        val eps = coroutineScope {
                            // Up to 300 coroutines are started, but the semaphore lets only
                            // SERIES_INFO_CONCURRENCY of them request at once.
                            val sem = Semaphore(SERIES_INFO_CONCURRENCY)
                            (0 until take).map { i ->
                                async {
                                    val o = arr.optJSONObject(i) ?: return@async emptyList<Channel>()
                                    val serId = o.opt("series_id")?.toString() ?: return@async emptyList<Channel>()
                                    val serName = o.optString("name").ifBlank { "Series $serId" }
                                    val cat = serCats[o.optString("category_id")] ?: "Series"
                                    val cover = o.optString("cover")
                                    // The permit is taken only after the local parsing, and the
                                    // finally block releases it even when the request fails.
                                    sem.acquire()
                                    try {
                                        // runCatching keeps a failed or timed-out episode request
                                        // from aborting the whole load; that series simply
                                        // contributes no episodes.
                                        val info = runCatching { httpGet(client, "$api&action=get_series_info&series_id=$serId") }.getOrNull() ?: return@async emptyList<Channel>()
                                        episodesToChannels(server, username, password, serName, cat, cover, info)
                                    } finally { sem.release() }
                                }
                            }.map { it.await() }
                        }
                        // Results are awaited in index order, so episodes follow the series list
                        // order whatever order the requests finished in.
                        for (chunk in eps) channels.addAll(chunk)
                    }
                }
                // A valid login whose lists are all empty or failed still ends as xt_err_fetch.
                if (channels.isEmpty()) Result.Error("xt_err_fetch") else Result.Ok(channels)
            } catch (e: InterruptedIOException) {
                // Only the redacted server address is logged, because the request URLs carry the
                // password.
                Log.w(TAG, "Xtream timeout: ${SensitiveDataRedactor.url(server)}")
                Result.Error("xt_err_timeout")
            } catch (e: IOException) {
                Log.w(TAG, "Xtream erişim hatası: ${SensitiveDataRedactor.throwable(e)}")
                Result.Error("xt_err_unreachable")
            } catch (e: Exception) {
                Log.w(TAG, "Xtream genel hata: ${SensitiveDataRedactor.throwable(e)}")
                Result.Error("xt_err_fetch")
            }
        }

    // Bölümleri açılacak en fazla dizi sayısı ve eşzamanlı get_series_info çağrısı sınırı.
    private const val SERIES_INFO_MAX = 300
    /**
     * Limits for the series expansion in load: how many series are expanded and how many
     * get_series_info requests run at once.
     */
    private const val SERIES_INFO_CONCURRENCY = 6

    /** get_series_info yanıtını (episodes: {seasonNo: [...]}) dizi bölümlerine çevirir. */
    private fun episodesToChannels(
        server: String, user: String, pass: String,
        seriesName: String, group: String, cover: String, infoBody: String
    ): List<Channel> {
        // Invalid JSON or a missing "episodes" object yields no episodes instead of an error.
        val root = runCatching { JSONObject(infoBody) }.getOrNull() ?: return emptyList()
        val episodes = root.optJSONObject("episodes") ?: return emptyList()
        val out = ArrayList<Channel>()
        val seasons = episodes.keys()
        while (seasons.hasNext()) {
            val seasonKey = seasons.next()
            // A season key that is not a number is treated as season 1.
            val season = seasonKey.toIntOrNull() ?: 1
            val arr = episodes.optJSONArray(seasonKey) ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val eid = o.opt("id")?.toString() ?: continue
                val ext = o.optString("container_extension").ifBlank { "mp4" }
                // Without a usable episode_num, the episode's 1-based position in the season array
                // is used.
                val epNum = o.opt("episode_num")?.toString()?.toIntOrNull() ?: (i + 1)
                // The fallback title has no zero padding: season 1, episode 3 of "Show" gives
                // "Show S1E3".
                val epTitle = o.optString("title").ifBlank { "$seriesName S${season}E${epNum}" }
                // The episode's own id, not the series id, forms the file name in the playback
                // URL.
                val url = "$server/series/${encPath(user)}/${encPath(pass)}/$eid.$ext"
                out.add(Channel(
                    name = epTitle,
                    group = group,
                    url = url,
                    logo = cover,
                    seriesName = seriesName,
                    season = season,
                    episode = epNum,
                    isLive = false
                ))
            }
        }
        return out
    }
}
