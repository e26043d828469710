/*
 * Checks whether a local engine answers on loopback port 6878 by asking its version endpoint, and
 * returns an EngineProbe holding an open flag and a readable status message. The work runs on the
 * IO dispatcher. A new client is built on each call, so probes share no state and need no call
 * order.
 */
package com.eltedor.silatvpro.data

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Motorun dinleyip dinlemedigini test eder. */
suspend fun probeEngine(): AceStreamManager.EngineProbe = withContext(Dispatchers.IO) {
    try {
        // The 1500 ms connect and read limits keep a closed or stalled engine from holding the
        // caller for long; running past either one ends in the SocketTimeoutException branch.
        val client = OkHttpClient.Builder()
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(1500, TimeUnit.MILLISECONDS).build()
        val req = Request.Builder()
            .url("http://127.0.0.1:6878/webui/api/service?method=get_version&format=json")
            .build()
        client.newCall(req).execute().use { resp ->
            // 400 de olsa port dinleniyor demektir (motor acik).
            if (resp.isSuccessful || resp.code == 400) {
                AceStreamManager.EngineProbe(true, "HTTP 6878 OPEN (${resp.code})")
            } else {
                // Any other status, such as 404 or 500, counts as not open even though something
                // answered on the port.
                AceStreamManager.EngineProbe(false, "6878 yanıt verdi ama kod ${resp.code}")
            }
        }
    } catch (e: SocketTimeoutException) {
        AceStreamManager.EngineProbe(false, "Timeout (1500 ms) — motor yanıt vermiyor")
    } catch (e: ConnectException) {
        AceStreamManager.EngineProbe(false, "Bağlantı reddedildi — motor kapalı (6878 dinlemiyor)")
    } catch (e: Exception) {
        // This catch-all comes last so the two narrower exception types above are matched first
        // and give their own messages.
        AceStreamManager.EngineProbe(false, "Hata: ${e.javaClass.simpleName}: ${e.message}")
    }
}
