/*
 * Performs GET requests and follows redirects by hand, so UrlSafety checks each hop's host before
 * any connection opens. A 3xx response other than 304 is resolved against the current URL and the
 * loop runs again. Any other response has its body read through readCapped, from the error stream
 * for codes 400 and up. Each hop's connection is disconnected in finally.
 */
package com.eltedor.silatvpro.provider

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

/** HttpUrlConnection tabanlı uygulama: yönlendirmeli, üst sınırlı, her atlamada host denetimli. */
class HttpUrlConnectionFetcher(
    private val userAgent: String = DEFAULT_USER_AGENT,
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
    private val maxRedirects: Int = 5
) : HttpFetcher {

    companion object {
        const val DEFAULT_USER_AGENT = "SilaTVPRO-Provider/1.0 (Android)"
    }

    override fun get(url: String, headers: Map<String, String>, maxBytes: Int): HttpResponse {
        var current = url
        // Allows maxRedirects + 1 hops: with the default 5, that is the first request plus five
        // redirects, and a sixth redirect falls through to the final throw.
        repeat(maxRedirects + 1) {
            val verdict = UrlSafety.checkHost(current)
            if (verdict is UrlSafety.Verdict.Unsafe) throw IOException(verdict.reason)

            val conn = URI(current).toURL().openConnection() as HttpURLConnection
            try {
                conn.instanceFollowRedirects = false // her atlamayı biz denetleriz
                conn.connectTimeout = connectTimeoutMs
                conn.readTimeout = readTimeoutMs
                conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", userAgent)
                headers.forEach { (k, v) ->
                    if (!k.equals("User-Agent", ignoreCase = true)) conn.setRequestProperty(k, v)
                }

                val code = conn.responseCode
                // A 304 has no Location to follow, so it is returned as a normal response.
                if (code in 300..399 && code != 304) {
                    val loc = conn.getHeaderField("Location") ?: throw IOException("Yönlendirmede Location yok.")
                    // Göreli yönlendirmeyi mevcut URL'ye göre çöz.
                    current = try {
                        URI(current).resolve(loc).toString()
                    } catch (e: Exception) {
                        throw IOException("Geçersiz yönlendirme adresi.")
                    }
                    return@repeat // sonraki atlama
                }

                val contentType = conn.contentType
                val stream = (if (code >= 400) conn.errorStream else conn.inputStream)
                    ?: return HttpResponse(code, contentType, current, ByteArray(0))
                val body = stream.use { readCapped(it, maxBytes) }
                return HttpResponse(
                    code = code,
                    contentType = contentType,
                    finalUrl = current,
                    body = body.first,
                    truncated = body.second
                )
            } finally {
                // This also runs on return@repeat, so each redirect hop's connection is closed
                // before the next one opens.
                conn.disconnect()
            }
        }
        throw IOException("Çok fazla yönlendirme.")
    }

    /** maxBytes'e kadar okur; aşım olursa gövde kesilir ve bayrak true döner. */
    private fun readCapped(input: InputStream, maxBytes: Int): Pair<ByteArray, Boolean> {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0
        while (total <= maxBytes) {
            // Asks for at most maxBytes + 1 bytes in total, so one extra byte shows the limit was
            // passed without reading more. With maxBytes 10, the loop stops once total is 11.
            val read = input.read(buf, 0, minOf(buf.size, maxBytes + 1 - total))
            if (read < 0) break
            out.write(buf, 0, read)
            total += read
        }
        val bytes = out.toByteArray()
        return if (bytes.size > maxBytes) bytes.copyOf(maxBytes) to true else bytes to false
    }
}
