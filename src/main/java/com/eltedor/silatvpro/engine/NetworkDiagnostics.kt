package com.eltedor.silatvpro.engine

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hafif, harici-kütüphanesiz ağ tanılama yardımcıları.
 *
 * Ölçümler başarısız olduğunda null döner; hata dışarı fırlatılmaz.
 * Hız ölçümleri Cloudflare'in genel hız-test uç noktalarını kullanır (HTTPS).
 */
object NetworkDiagnostics {

    /** Cihazın yerel LAN IPv4 adresi (örn. 192.168.1.23). Bulunamazsa null. */
    fun localIpAddress(): String? = try {
        // The first IPv4 address in enumeration order wins. With several active interfaces, the
        // pick is not fixed.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
            ?.hostAddress
    } catch (e: Exception) {
        null
    }

    /**
     * İnternet erişimi var mı? Bilinen bir uç noktaya HTTP GET atar; 200..399
     * arası bir yanıt "bağlantı var" demektir. Ulaşılamama (timeout/DNS/reset)
     * ya da başka bir yanıt kodu false döner.
     */
    suspend fun isInternetConnected(): Boolean = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(INTERNET_CHECK).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 5_000
                requestMethod = "GET"
            }
            // Yalnızca başarılı ya da yönlendirme yanıtları erişim sayılır.
            conn.responseCode in 200..399
        } catch (e: Exception) {
            false
        } finally {
            // Errors while disconnecting are ignored so they cannot replace the result already
            // computed.
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Cihazın İNTERNET üzerindeki genel (public) IP'si.
     * Yerel LAN IP'sinden farklıdır. ipify düz IP metni döner; başarısızsa null.
     */
    suspend fun publicIpAddress(): String? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(PUBLIC_IP_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000
                readTimeout = 6_000
                requestMethod = "GET"
            }
            if (conn.responseCode !in 200..299) return@withContext null
            val body = conn.inputStream.bufferedReader().use { it.readText() }.trim()
            // Yalnızca geçerli IPv4/IPv6 biçimini kabul et; HTML hata sayfasını reddet
            if (body.isBlank() || body.length > 45 || body.contains('<')) return@withContext null
            // A rough shape check: three dots passes as IPv4 and any colon as IPv6. The digits are
            // not validated.
            if (body.count { it == '.' } == 3 || body.contains(':')) body else null
        } catch (e: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /** TCP bağlantı süresi (gecikme) — `PING_ITER` ölçümün medyanı, ms. */
    suspend fun measurePingMs(): Long? = withContext(Dispatchers.IO) {
        val samples = ArrayList<Long>(PING_ITER)
        repeat(PING_ITER) {
            var socket: Socket? = null
            try {
                val start = System.nanoTime()
                socket = Socket()
                socket.connect(InetSocketAddress(System.getProperty(PING_HOST_PROPERTY, PING_HOST), PING_PORT), PING_TIMEOUT_MS)
                // Covers only the TCP handshake, not TLS. The integer division truncates, so a 0.9
                // ms connect counts as 0.
                val elapsedMs = (System.nanoTime() - start) / 1_000_000
                samples.add(elapsedMs)
            } catch (e: Exception) {
                // bir ölçüm başarısız; kalanlarla devam
            } finally {
                try { socket?.close() } catch (_: Exception) {}
            }
        }
        // Middle of the sorted samples: with 5 it takes index 2, and with 4 (one attempt failed)
        // index 2, the upper of the two middle values. Null only when every attempt failed.
        if (samples.isEmpty()) null else samples.sorted()[samples.size / 2]
    }

    /** İndirme hızı, Mbit/s. Başarısızsa null. */
    suspend fun measureDownloadMbps(): Double? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(DOWN_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 15_000
                requestMethod = "GET"
            }
            if (conn.responseCode !in 200..299) return@withContext null
            // Started after the headers arrive, so connection setup is not counted as download
            // time.
            val start = System.nanoTime()
            var total = 0L
            conn.inputStream.use { input ->
                val buf = ByteArray(65_536)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // Checked only after a read returns, so one blocking read can overrun the 12 s
                    // cap by up to the 15 s read timeout. The rate then uses only the bytes read
                    // so far.
                    if (System.nanoTime() - start > DOWN_TIME_CAP_NS) break
                }
            }
            val seconds = (System.nanoTime() - start) / 1_000_000_000.0
            if (seconds <= 0.0 || total <= 0L) return@withContext null
            (total * 8.0) / (seconds * 1_000_000.0)
        } catch (e: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /** Yükleme hızı, Mbit/s. Başarısızsa null. */
    suspend fun measureUploadMbps(): Double? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(UP_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 15_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/octet-stream")
                // The body streams without being buffered in full. Exactly UP_BYTES must be
                // written, which the loop below guarantees.
                setFixedLengthStreamingMode(UP_BYTES)
            }
            val buf = ByteArray(65_536) // sıfırlarla dolu gönderim tamponu
            // The timer starts before the output stream opens the connection, and ends after the
            // response code arrives. Connection setup and the server's reply are therefore counted
            // as upload time.
            val start = System.nanoTime()
            conn.outputStream.use { out ->
                var sent = 0
                while (sent < UP_BYTES) {
                    val chunk = minOf(buf.size, UP_BYTES - sent)
                    out.write(buf, 0, chunk)
                    sent += chunk
                }
                out.flush()
            }
            if (conn.responseCode !in 200..399) return@withContext null
            val seconds = (System.nanoTime() - start) / 1_000_000_000.0
            if (seconds <= 0.0) return@withContext null
            (UP_BYTES.toDouble() * 8.0) / (seconds * 1_000_000.0)
        } catch (e: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /** Hız ölçümünden okunur bir kalite etiketi. */
    enum class Quality { EXCELLENT, GOOD, FAIR, POOR, UNKNOWN }

    /**
     * Lower bounds are inclusive: exactly 10.0 is GOOD, 9.99 is FAIR.
     */
    fun quality(downloadMbps: Double?): Quality = when {
        downloadMbps == null -> Quality.UNKNOWN
        downloadMbps >= 25.0 -> Quality.EXCELLENT
        downloadMbps >= 10.0 -> Quality.GOOD
        downloadMbps >= 3.0 -> Quality.FAIR
        else -> Quality.POOR
    }

    // İnternet erişim kontrolü için hafif uç nokta (204 döner, gövde yok).
    private const val INTERNET_CHECK = "https://clients3.google.com/generate_204"
    // Genel IP sorgusu (salt-metin IP döner).
    private const val PUBLIC_IP_URL = "https://api.ipify.org"
    private const val PING_HOST = "1.1.1.1"
    /** A system property that points the ping at another address (tests: this machine). */
    const val PING_HOST_PROPERTY = "silatv.diagnostics.pingHost"
    private const val PING_PORT = 443
    private const val PING_ITER = 5
    private const val PING_TIMEOUT_MS = 3_000
    private const val DOWN_URL = "https://speed.cloudflare.com/__down?bytes=10000000"
    private const val UP_URL = "https://speed.cloudflare.com/__up"
    private const val UP_BYTES = 5_000_000
    private const val DOWN_TIME_CAP_NS = 12_000_000_000L
}
