package com.eltedor.silatvpro.data

import android.net.Uri
import com.eltedor.silatvpro.security.SensitiveDataRedactor
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object AceStreamManager {

    /**
     * 6878 motor loopback bağlantısını maksimum 1.5 sn'de dener;
     * kapalıysa bağlantı reddedilir (instant).
     * Hem engine'in dinlediğini hem de cevap verdiğini kontrol eder.
     */
    suspend fun probeEngine(): EngineProbe = withContext(Dispatchers.IO) {
        try {
            // A closed port fails at once with ConnectException; a silent engine ends after at
            // most 1.5 s in connect or read.
            val client = OkHttpClient.Builder()
                .connectTimeout(1500, TimeUnit.MILLISECONDS)
                .readTimeout(1500, TimeUnit.MILLISECONDS)
                .build()
            val req = Request.Builder()
                .url("http://127.0.0.1:6878/webui/api/service?method=get_version&format=json")
                .build()
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful || resp.code == 400) {
                    EngineProbe(true, "HTTP 6878 OPEN (${resp.code})")
                } else {
                    EngineProbe(false, "6878 yanıt verdi ama kod ${resp.code}")
                }
            }
        } catch (e: Exception) {
            val msg = when (e) {
                is ConnectException -> "Bağlantı reddedildi — motor kapalı (6878 dinlemiyor)"
                is SocketTimeoutException -> "Timeout (1500 ms) — motor yanıt vermiyor"
                else -> "Hata: ${e.javaClass.simpleName}: ${e.message}"
            }
            EngineProbe(false, msg)
        }
    }

    /**
     * Verilen stream URL'sine küçük bir HTTP GET yapar; ilk ~200 byte'ı
     * döndürür. Hedefin gerçekten canlı akış verip vermediğini gösterir.
     */
    suspend fun probeStream(url: String): StreamProbe = withContext(Dispatchers.IO) {
        val u = try { Uri.parse(url) } catch (e: Exception) { null }
        val host = u?.host ?: "?"
        // Android returns -1 when the URL has no explicit port, so target is then just the host
        // and is6878 needs an explicit 6878.
        val port = u?.port ?: -1
        val target = if (port > 0) "$host:$port" else host
        val is6878 = host == "127.0.0.1" && port == 6878

        if (u == null || !url.startsWith("http", ignoreCase = true)) {
            return@withContext StreamProbe(
                url = url,
                target = target,
                is6878 = is6878,
                statusCode = null,
                statusMessage = "geçersiz / HTTP olmayan URL",
                contentType = null,
                headersTextLight = "",
                bodyPreviewLight = "",
                timedOut = false
            )
        }

        try {
            // Redirects are not followed, so a 3xx is reported as the first hop's status.
            // callTimeout caps the whole call at 8 s.
            val client = OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(8, TimeUnit.SECONDS)
                .followRedirects(false)
                .build()

            val req = Request.Builder()
                .url(url)
                .get()
                .build()

            client.newCall(req).execute().use { resp ->
                val status = resp.code
                val msg = "${status} ${resp.message}".trim()
                val ct = resp.header("Content-Type") ?: resp.body?.contentType()?.toString()
                // Authorization, Proxy-Authorization, Cookie and Set-Cookie values are blanked;
                // every other value goes through the redactor.
                val headersTxt = resp.headers.joinToString("\n") { (n, v) ->
                    "$n: ${if (n.equals("Authorization", true) || n.equals("Proxy-Authorization", true) || n.equals("Cookie", true) || n.equals("Set-Cookie", true)) "<redacted>" else SensitiveDataRedactor.text(v)}"
                }
                val body = try {
                    val buf = ByteArray(200)
                    // A single read may return fewer than 200 bytes; the preview is whatever that
                    // first read returns. Cutting at 200 bytes can split a multibyte UTF-8
                    // character, which decodes as a replacement character.
                    val n = resp.body?.byteStream()?.read(buf) ?: -1
                    when {
                        n > 0 -> sanitize(String(buf, 0, n, Charsets.UTF_8))
                        else -> "(gövde boş)"
                    }
                } catch (e: Exception) { "(gövde okunamadı: ${e.message})" }

                i("Stream probe: ${SensitiveDataRedactor.url(url)} → HTTP $msg  ct=$ct")
                StreamProbe(
                    url = url,
                    target = target,
                    is6878 = is6878,
                    statusCode = status,
                    statusMessage = msg,
                    contentType = ct,
                    headersTextLight = headersTxt,
                    bodyPreviewLight = body,
                    timedOut = false
                )
            }
        } catch (e: SocketTimeoutException) {
            // Only this branch sets timedOut. The generic Exception catch must stay last, or it
            // would take these cases.
            w("Stream probe TIMEOUT: ${SensitiveDataRedactor.url(url)}")
            StreamProbe(
                url = url,
                target = target,
                is6878 = is6878,
                statusCode = null,
                statusMessage = "timeout (yanıt yok)",
                contentType = null,
                headersTextLight = "",
                bodyPreviewLight = "",
                timedOut = true
            )
        } catch (e: ConnectException) {
            w("Stream probe bağlanamadı: ${SensitiveDataRedactor.url(url)}")
            StreamProbe(
                url = url,
                target = target,
                is6878 = is6878,
                statusCode = null,
                statusMessage = "bağlanılamadı (engine kapalı olabilir)",
                contentType = null,
                headersTextLight = "",
                bodyPreviewLight = "",
                timedOut = false
            )
        } catch (e: Exception) {
            w("Stream probe hata: ${SensitiveDataRedactor.throwable(e)}")
            StreamProbe(
                url = url,
                target = target,
                is6878 = is6878,
                statusCode = null,
                statusMessage = "hata: ${e.javaClass.simpleName}: ${e.message}",
                contentType = null,
                headersTextLight = "",
                bodyPreviewLight = "",
                timedOut = false
            )
        }
    }

    fun sanitize(text: String): String {
        return text
    }
}
