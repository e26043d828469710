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

/**
 * GET ile HTTP debug probe: yonlendirme izlenmeden HTTP kodunu, Content-Type'i,
 * basliklari (hassas olanlar gizlenmis) ve body'nin ilk 200 byte'ini alir.
 */
suspend fun probeStream(url: String): AceStreamManager.StreamProbe = withContext(Dispatchers.IO) {
    val uri = try { Uri.parse(url) } catch (_: Exception) { null }
    val host = uri?.host ?: "?"
    val port = uri?.port ?: -1
    val t = if (port > 0) "$host:$port" else host
    val toEngine = host == "127.0.0.1" && port == 6878

    // The case-insensitive prefix check lets "HTTP" and "https" through; anything else returns
    // early with no code and empty headers and body.
    if (uri == null || !url.startsWith("http", true)) {
        return@withContext AceStreamManager.StreamProbe(url, t, toEngine, null, "geçersiz / HTTP olmayan URL", null, "", "", false)
    }
    try {
        // callTimeout caps the whole call at 8 s on top of the per-phase limits. With redirects
        // off, a 3xx code and its Location header are reported as they are.
        val client = OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { resp ->
            val code = resp.code
            val text = "$code ${resp.message}".trim()
            // When the header is missing, this falls back to the media type OkHttp parsed for the
            // body.
            val ct = resp.header("Content-Type") ?: resp.body?.contentType()?.toString()
            // The four credential headers are fully replaced, and every other value still passes
            // through the text redactor.
            val headers = resp.headers.joinToString("\n") { (n, v) ->
                val value = if (
                    n.equals("Authorization", true) ||
                    n.equals("Proxy-Authorization", true) ||
                    n.equals("Cookie", true) ||
                    n.equals("Set-Cookie", true)
                ) {
                    "<redacted>"
                } else {
                    SensitiveDataRedactor.text(v)
                }
                "$n: $value"
            }
            val body200 = try {
                val buf = ByteArray(200)
                // A single read can return fewer than 200 bytes even when the body is longer, and
                // gives -1 at end of stream. A multibyte character cut at the edge decodes as a
                // replacement character.
                val n = resp.body?.byteStream()?.read(buf) ?: -1
                if (n <= 0) "(gövde boş)" else AceStreamManager.sanitize(String(buf, 0, n, Charsets.UTF_8))
            } catch (e: Exception) { "(gövde okunamadı: ${e.message})" }
            AceStreamManager.i("Stream probe: ${SensitiveDataRedactor.url(url)} → HTTP $text  ct=$ct")
            AceStreamManager.StreamProbe(url, t, toEngine, code, text, ct, headers, body200, false)
        }
    } catch (e: SocketTimeoutException) {
        AceStreamManager.w("Stream probe TIMEOUT: ${SensitiveDataRedactor.url(url)}")
        // Only the timeout branch sets the last flag to true.
        AceStreamManager.StreamProbe(url, t, toEngine, null, "timeout (yanıt yok)", null, "", "", true)
    } catch (e: ConnectException) {
        AceStreamManager.w("Stream probe bağlanamadı: ${SensitiveDataRedactor.url(url)}")
        AceStreamManager.StreamProbe(url, t, toEngine, null, "bağlanılamadı (engine kapalı olabilir)", null, "", "", false)
    } catch (e: Exception) {
        AceStreamManager.w("Stream probe hata: ${SensitiveDataRedactor.throwable(e)}")
        AceStreamManager.StreamProbe(url, t, toEngine, null, "hata: ${e.javaClass.simpleName}: ${e.message}", null, "", "", false)
    }
}
