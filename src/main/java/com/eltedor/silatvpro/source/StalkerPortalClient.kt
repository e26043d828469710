package com.eltedor.silatvpro.source

import android.util.Log
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.security.SensitiveDataRedactor
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URI
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Stalker/MAG Portal istemcisi.
 *
 * Akış: aday endpoint'ler sırayla denenir → handshake (token) → kanal
 * listesi (get_all_channels) → izleme için cmd üzerinde create_link
 * (geçici stream URL'i üretir).
 *
 * Hatalarda string-res anahtarıyla Result.Error döner.
 */
object StalkerPortalClient {
    private const val TAG = "SilaStalker"
    private const val MAX_CHANNELS = 20_000
    private const val UA =
        "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
    private val MAC_REGEX = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$")

    sealed class Result {
        data class Ok(val channels: List<Channel>) : Result()
        data class Error(val messageKey: String) : Result()
    }

    @Volatile private var endpoint: String? = null
    @Volatile private var token: String? = null
    @Volatile private var sessionMac: String? = null
    @Volatile private var sessionPortal: String? = null

    fun isValidMac(mac: String): Boolean = MAC_REGEX.matches(mac.trim())

    /**
     * create_link için oturum bilgisini (portal + MAC) hazırlar. Portal
     * değiştiyse eski endpoint/token atılır; sonraki istek yeniden handshake yapar.
     */
    fun ensureConfig(portalRaw: String, macRaw: String) {
        val p = normalizePortal(portalRaw)
        val m = macRaw.trim().uppercase()
        if (p.isNotBlank() && isValidMac(m) &&
            (sessionPortal != p || sessionMac != m)) {
            // Only a portal change drops the endpoint; a new MAC also drops the token. A
            // blank portal or invalid MAC leaves the whole session unchanged.
            if (sessionPortal != p) endpoint = null
            token = null
            sessionPortal = p
            sessionMac = m
        }
    }

    fun normalizePortal(raw: String): String {
        var p = raw.trim()
        if (p.isEmpty()) return ""
        if (!p.lowercase().startsWith("http://") && !p.lowercase().startsWith("https://")) p = "http://$p"
        while (p.endsWith("/")) p = p.dropLast(1)
        return p
    }

    /** Şema + host (+ port); ayrıştırılamazsa girdinin kendisi döner. */
    internal fun originOf(portal: String): String = runCatching {
        val u = URI(portal)
        val port = if (u.port > 0) ":${u.port}" else ""
        "${u.scheme}://${u.host}$port"
    }.getOrDefault(portal)

    /**
     * Denenecek endpoint adayları. Kullanıcının verdiği yol `portal.php` veya
     * `load.php` ile bitiyorsa önce o haliyle denenir; ardından standart yollar.
     */
    private fun candidateEndpoints(portal: String): List<String> {
        val trimmed = portal.trimEnd('/')
        val origin = originOf(portal)
        // LinkedHashSet → sıra korunur, yinelenenler otomatik elenir.
        val set = LinkedHashSet<String>()
        if (trimmed.endsWith("portal.php") || trimmed.endsWith("load.php")) {
            set.add(trimmed)
        }
        set.add("$origin/portal.php")
        set.add("$origin/stalker_portal/server/load.php")
        set.add("$origin/c/portal.php")
        set.add("$trimmed/portal.php")
        return set.toList()
    }

    /** Her çağrıda zaman aşımları ayarlı yeni bir istemci üretir. */
    internal fun newClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Form encoding turns a space in cmd into "+".
     */
    internal fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    private fun requestFor(url: String, mac: String, tok: String?, origin: String): Request {
        val b = Request.Builder()
            .url(url)
            .header("User-Agent", UA)
            .header("Accept", "*/*")
            .header("Cookie", "mac=$mac; stb_lang=en; timezone=Europe/Istanbul")
            .header("X-User-Agent", "Model: MAG250; Link: WiFi")
            .header("Referer", "$origin/c/")
        // The handshake passes no token, so it is sent without an Authorization header.
        if (!tok.isNullOrBlank()) b.header("Authorization", "Bearer $tok")
        return b.get().build()
    }

    internal fun httpGet(client: OkHttpClient, url: String, mac: String, tok: String?, origin: String): String? {
        // use closes the response on every path; a non-2xx status gives null instead of an
        // exception.
        client.newCall(requestFor(url, mac, tok, origin)).execute().use { resp ->
            if (!resp.isSuccessful) return null
            return resp.body?.string()
        }
    }

    /** Adaylar sırayla denenir; JSON yanıtında `js.token` dolu gelen ilk
     *  endpoint (endpoint, token) olarak döner. Hiçbiri olmazsa null. */
    internal fun handshake(client: OkHttpClient, portal: String, mac: String): Pair<String, String>? {
        val origin = originOf(portal)
        for (ep in candidateEndpoints(portal)) {
            val url = "$ep?type=stb&action=handshake&token=&JsHttpRequest=1-xml"
            // Any failure on one candidate, a timeout included, only moves on to the next one, so
            // a failed handshake always ends as null rather than an exception.
            val body = runCatching { httpGet(client, url, mac, null, origin) }.getOrNull() ?: continue
            // Parse edilemeyen, js objesi olmayan veya token'ı boş yanıt geçersiz sayılır.
            val tk = runCatching { JSONObject(body).optJSONObject("js")?.optString("token") }.getOrNull()
            if (!tk.isNullOrBlank()) return ep to tk
        }
        return null
    }

    suspend fun load(portalRaw: String, macRaw: String): Result = withContext(Dispatchers.IO) {
        // Girişler doğrulanır; geçersizse net anahtarla hemen dönülür.
        val portal = normalizePortal(portalRaw)
        val mac = macRaw.trim().uppercase()
        if (portal.isBlank()) return@withContext Result.Error("stb_err_unreachable")
        if (!isValidMac(mac)) return@withContext Result.Error("stb_err_mac")

        val client = newClient()
        val origin = originOf(portal)
        try {
            val (ep, tk) = handshake(client, portal, mac)
                ?: return@withContext Result.Error("stb_err_session")
            // Session state is published as soon as the handshake succeeds, so createLink can use
            // it even if the channel list later fails.
            endpoint = ep; token = tk; sessionMac = mac; sessionPortal = portal

            // Profil isteği (best-effort); yanıtı kullanılmaz.
            runCatching {
                httpGet(client, "$ep?type=stb&action=get_profile&JsHttpRequest=1-xml", mac, tk, origin)
            }

            // Kategori başlıkları (best-effort) — id → isim haritası
            val genreName = HashMap<String, String>()
            try {
                val gUrl = "$ep?type=itv&action=get_genres&JsHttpRequest=1-xml"
                val gBody = httpGet(client, gUrl, mac, tk, origin)
                val gArr = gBody?.let { JSONObject(it).optJSONArray("js") }
                if (gArr != null) for (i in 0 until gArr.length()) {
                    val g = gArr.optJSONObject(i) ?: continue
                    val gid = g.optString("id"); val gt = g.optString("title")
                    // A blank title falls back to the id; channels whose genre is unknown are
                    // grouped as "STB".
                    if (gid.isNotBlank()) genreName[gid] = gt.ifBlank { gid }
                }
            } catch (_: Throwable) { /* kategori yoksa sessiz */ }

            // Kanal listesi — en fazla MAX_CHANNELS kanal alınır.
            val listUrl = "$ep?type=itv&action=get_all_channels&JsHttpRequest=1-xml"
            val listBody = httpGet(client, listUrl, mac, tk, origin)
                ?: return@withContext Result.Error("stb_err_channels")
            // Dönen body kanal listesi değilse (parse hatası, js/data yok) → hata anahtarı.
            val data = runCatching {
                JSONObject(listBody).optJSONObject("js")?.optJSONArray("data")
            }.getOrNull() ?: return@withContext Result.Error("stb_err_channels")
            // The minimum of 16 only sizes the list's initial capacity; how many entries are read
            // is set by cap below.
            val channels = ArrayList<Channel>(data.length().coerceAtMost(MAX_CHANNELS).coerceAtLeast(16))
            val cap = data.length().coerceAtMost(MAX_CHANNELS)
            // Sınır aşıldığında kesme sessiz değil, açıkça loglanır.
            if (data.length() > cap) {
                Log.w(TAG, "Kanal sayısı ${data.length()} → ilk $cap alındı (2 GB RAM koruması).")
            }
            // Entries skipped for a missing cmd still count toward cap, so fewer than cap channels
            // may be returned.
            for (i in 0 until cap) {
                val o = data.optJSONObject(i) ?: continue
                val cmd = o.optString("cmd")
                if (cmd.isBlank()) continue
                val name = o.optString("name").ifBlank { "Ch " + o.optString("number") }
                val group = genreName[o.optString("tv_genre_id")] ?: "STB"
                var logo = o.optString("logo")
                if (logo.isNotBlank() && logo.startsWith("/")) logo = origin + logo
                channels.add(
                    Channel(
                        name = name, group = group, url = cmd, logo = logo,
                        stbCmd = cmd
                    )
                )
            }
            // If every entry was skipped, this is an error rather than an empty Ok.
            if (channels.isEmpty()) return@withContext Result.Error("stb_err_channels")
            Result.Ok(channels)
        } catch (e: InterruptedIOException) {
            // Yalnızca redakte edilmiş origin loglanır.
            Log.w(TAG, "STB timeout: ${SensitiveDataRedactor.url(origin)}")
            // InterruptedIOException (socket and call timeouts) is a subclass of IOException, so
            // this catch must stay first or timeouts would be reported as unreachable.
            Result.Error("stb_err_timeout")
        } catch (e: IOException) {
            Log.w(TAG, "STB erişim hatası: ${SensitiveDataRedactor.throwable(e)}")
            Result.Error("stb_err_unreachable")
        } catch (e: Exception) {
            Log.w(TAG, "STB genel hata: ${SensitiveDataRedactor.throwable(e)}")
            Result.Error("stb_err_session")
        }
    }

    /** İzleme öncesi: cmd → gerçek (geçici) stream URL'i. Oturum hazır değilse
     *  yeniden handshake yapar. Başarısızsa null. */
    suspend fun createLink(cmd: String): String? = withContext(Dispatchers.IO) {
        // Needs a session from ensureConfig or a successful load; otherwise nothing is requested.
        val portal = sessionPortal ?: return@withContext null
        val mac = sessionMac ?: return@withContext null
        val client = newClient()
        val origin = originOf(portal)
        try {
            if (token.isNullOrBlank() || endpoint.isNullOrBlank()) {
                val p = handshake(client, portal, mac) ?: return@withContext null
                endpoint = p.first; token = p.second
            }
            val ep = endpoint ?: return@withContext null
            val url = "$ep?type=itv&action=create_link&cmd=${enc(cmd)}&JsHttpRequest=1-xml"
            // Only a null body (a non-2xx status or no body) triggers one fresh handshake and a
            // single retry; thrown errors go straight to the catch and give null.
            val body = httpGet(client, url, mac, token, origin)
                ?: run {
                    // Token geçersizse bir kez tazele
                    val p = handshake(client, portal, mac) ?: return@withContext null
                    endpoint = p.first; token = p.second
                    httpGet(client, "${p.first}?type=itv&action=create_link&cmd=${enc(cmd)}&JsHttpRequest=1-xml", mac, token, origin)
                        ?: return@withContext null
                }
            val js = runCatching { JSONObject(body).optJSONObject("js") }.getOrNull()
            extractPlayUrl(js?.optString("cmd"))
        } catch (e: Exception) {
            // Ham URL/trace yerine redakte özet loglanır.
            Log.w(TAG, "create_link hata: ${SensitiveDataRedactor.throwable(e)}")
            null
        }
    }

    /**
     * create_link `js.cmd` cevabından oynatılabilir URL çıkarır. Bazı portallar
     * önek ekler ("ffmpeg http://..."); ilk "http" konumundan önceki kısım
     * soyulur. Boş → null.
     */
    internal fun extractPlayUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // İlk 'http' konumundan başla; yoksa ham cevabı olduğu gibi al.
        val httpStart = raw.indexOf("http")
        val extracted = (if (httpStart >= 0) raw.substring(httpStart) else raw).trim()
        return extracted.ifBlank { null }
    }

    /** Oturum durumunu (endpoint, token, MAC, portal) sıfırlar. */
    fun reset() {
        endpoint = null; token = null; sessionMac = null; sessionPortal = null
    }
}
