package com.eltedor.silatvpro.provider

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Sağlayıcı istekleri için ortak ağ tekrarı yardımcısı.
 *
 * Sabit beklemeli tekrar YALNIZCA geçici durumlarda yapılır:
 *  - ağ hatası (IOException) ve HTTP 502/503/504;
 *  - SSLException YENİDEN denenmez, doğrudan fırlatılır.
 */
object ProviderHttp {

    private val TRANSIENT_CODES = setOf(502, 503, 504)

    /** Bu kodlar geçici sınıftan mı — yeniden denemeye değer mi? */
    fun isTransient(code: Int): Boolean = code in TRANSIENT_CODES

    /**
     * [fetcher] GET isteğini en fazla [retries] EK denemeyle gönderir.
     * Geçici bir HTTP kodu gelirse veya IOException (SSLException hariç)
     * fırlarsa [delayMs] kadar bekleyip yeniden dener; son denemeden sonra
     * sonucu (veya istisnayı) olduğu gibi döndürür/fırlatır.
     */
    @Throws(IOException::class)
    fun get(
        fetcher: HttpFetcher,
        url: String,
        headers: Map<String, String>,
        maxBytes: Int,
        retries: Int = 1,
        delayMs: Long = 400L,
    ): HttpResponse {
        // With retries = 1 there are at most two fetches: attempt 0 may retry, and attempt 1 is
        // the last.
        var attempt = 0
        while (true) {
            val isLast = attempt >= retries
            try {
                val response = fetcher.get(url, headers, maxBytes)
                // On the last attempt a transient code is returned as a normal response, not
                // thrown, so callers must still check the status.
                if (!isLast && isTransient(response.code)) {
                    attempt++
                    pause(delayMs)
                    continue
                }
                return response
            } catch (e: SSLException) {
                // Sertifika/TLS hatası yeniden denenmez.
                throw e
            } catch (e: IOException) {
                // The SSLException catch above must stay first, because SSLException is an
                // IOException and would otherwise be retried here.
                if (isLast) throw e
                attempt++
                pause(delayMs)
            }
        }
    }

    private fun pause(ms: Long) {
        if (ms <= 0L) return
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so the caller can see it; the retry loop itself keeps
            // going and fetches again.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Ağ istisnasını kullanıcı dostu, TÜRKÇE bir açıklamaya çevirir; sona
     * tanılama için istisnanın sınıf adı eklenir.
     */
    fun networkMessage(stage: String, host: String, e: IOException): String {
        val detail = when (e) {
            is UnknownHostException ->
                "$host adresi bulunamadı (internet bağlantısı ya da DNS yok)"
            is SocketTimeoutException ->
                "$host zamanında yanıt vermedi (zaman aşımı)"
            is ConnectException ->
                "$host ile bağlantı kurulamadı"
            else -> "$host'a ulaşılamadı"
        }
        // Ends with the simple class name, for example "(SocketTimeoutException)", to help
        // diagnosis.
        return "[$stage] $detail (${e.javaClass.simpleName}). " +
            "İnternet bağlantınızı kontrol edip tekrar deneyin."
    }

    /**
     * HTTP durum kodunu kullanıcı dostu, TÜRKÇE bir açıklamaya çevirir.
     */
    fun httpMessage(stage: String, host: String, code: Int): String {
        // The 429 and 5xx texts advise waiting; get retries only 502, 503 and 504 on its own.
        val detail = when (code) {
            401, 403 ->
                "$host erişimi reddetti; kayıt herkese açık olmayabilir. " +
                    "Başka bir kayıt seçin."
            429 ->
                "$host kısa sürede çok fazla istek aldığı için sınırladı; " +
                    "birkaç dakika bekleyip tekrar deneyin."
            in 500..599 ->
                "$host sunucusu geçici olarak yanıt veremiyor; biraz sonra tekrar deneyin."
            else -> "Beklenmeyen sunucu yanıtı."
        }
        return "[$stage] Sunucu yanıtı: HTTP $code. $detail"
    }
}
