/*
 * Turns one fetch of a provider URL into a Reachability snapshot. A URL that fails UrlSafety
 * yields UNCHECKED with no request sent. A TLS or other I/O exception yields UNREACHABLE.
 * Otherwise the HTTP status picks the state. Every result carries the caller's nowMs, and the
 * detail notes when the final URL's host differs from the requested one.
 */
package com.eltedor.silatvpro.provider

import java.io.IOException
import javax.net.ssl.SSLException

/**
 * Reachability classification: a one-shot GET of the provider's home page, ranged 0-0 so the probe stays cheap
 * where the server honors Range, classified Reachable / Restricted / Unreachable.
 */
object ReachabilityProbe {

    fun check(fetcher: HttpFetcher, url: String, nowMs: Long): Reachability {
        val verdict = UrlSafety.check(url)
        if (verdict is UrlSafety.Verdict.Unsafe) {
            return Reachability(
                state = Reachability.State.UNCHECKED,
                detail = "Adres güvenlik denetiminden geçemedi: ${verdict.reason}",
                checkedAtMs = nowMs
            )
        }
        val response = try {
            fetcher.get(url, mapOf("Range" to "bytes=0-0"), 1)
        } catch (e: SSLException) {
            val tls = TlsDiagnosis.diagnose(e)
            return Reachability(
                state = Reachability.State.UNREACHABLE,
                detail = "Güvenli bağlantı kurulamadı: ${tls.tr}",
                checkedAtMs = nowMs
            )
        } catch (e: IOException) {
            return Reachability(
                state = Reachability.State.UNREACHABLE,
                detail = "Bağlantı kurulamadı (${e.javaClass.simpleName}).",
                checkedAtMs = nowMs
            )
        }
        // If the final host is null, no redirect is reported. If only the requested URL's host is
        // null, non-null != null makes this true.
        val redirectedOffDomain = hostOfSafe(response.finalUrl)
            ?.let { it != hostOfSafe(url) } ?: false
        val detailSuffix = if (redirectedOffDomain) " Başka alan adına yönlendirildi: ${hostOfSafe(response.finalUrl)}." else ""
        return when (response.code) {
            in 200..399 -> Reachability(
                state = Reachability.State.REACHABLE,
                detail = "HTTP ${response.code}.$detailSuffix",
                checkedAtMs = nowMs
            )
            // A server that answers 404 or 410 still counts as unreachable. Any other non-2xx/3xx
            // code, such as 403 or 503, falls to RESTRICTED.
            404, 410 -> Reachability(
                state = Reachability.State.UNREACHABLE,
                detail = "Ana sayfa bulunamadı (HTTP ${response.code}).$detailSuffix",
                checkedAtMs = nowMs
            )
            else -> Reachability(
                state = Reachability.State.RESTRICTED,
                detail = "HTTP ${response.code}: site yanıt verdi ama erişim kısıtlı/hatalı olabilir " +
                    "(bot koruması, bakım vb.); uygulama bu korumaları aşmaz.$detailSuffix",
                checkedAtMs = nowMs
            )
        }
    }

    private fun hostOfSafe(url: String): String? = BrowserPolicy.hostOf(url)
}
