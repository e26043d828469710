package com.eltedor.silatvpro.provider

import java.util.Locale

/**
 * Classifies a TLS handshake/validation failure into a stable cause label,
 * with a Turkish and an English explanation plus the technical exception chain.
 *
 * Deliberately not: a user-facing "skip verification" escape hatch — every
 * result states that certificate verification was not disabled.
 */
object TlsDiagnosis {

    enum class Cause {
        /** No trusted anchor covers the presented chain (missing intermediate, old Android store, proxy/AV interception, private CA). */
        UNTRUSTED_CHAIN,

        /** The certificate's validity window does not contain "now". */
        CLOCK_OR_EXPIRED,

        /** The certificate is valid but not for this hostname (wildcard/SAN/CN mismatch). */
        HOSTNAME_MISMATCH,

        /** Handshake failed over TLS version / cipher suite mismatch. */
        PROTOCOL_OR_CIPHER,

        /** Remote side dropped the connection mid-handshake. */
        CONNECTION_CLOSED,

        UNKNOWN,
    }

    class Result(
        val cause: Cause,
        val tr: String,
        val en: String,
        /** Exception class/message chain. Not localized. */
        val technical: String,
    )

    fun diagnose(t: Throwable): Result {
        val chain = generateSequence(t) { it.cause.takeIf { c -> c !== it } }.take(8).toList()
        val technical = chain.joinToString(" <- ") { "${it.javaClass.simpleName}${it.message?.let { m -> ": " + m.take(160) }.orEmpty()}" }
        val haystack = chain.joinToString(" | ") { "${it.javaClass.name} ${it.message.orEmpty()}" }.lowercase()

        val cause = when {
            // Order matters: expiry markers anywhere in the chain win over the
            // more generic certificate-path markers checked next.
            haystack.hasAnyOf("certificateexpired", "certificatenotyetvalid", "not yet valid", "certificate expired", "notafter", "notbefore") ->
                Cause.CLOCK_OR_EXPIRED
            haystack.hasAnyOf("trust anchor", "certpathvalidator", "path validation failed", "unable to find valid certification path", "certificate_unknown", "unknown ca") ->
                Cause.UNTRUSTED_CHAIN
            haystack.hasAnyOf("sslpeerunverified", "no subject alternative", "hostname") && haystack.hasAnyOf("sslpeerunverified", "not verified", "mismatch", "no subject alternative") ->
                Cause.HOSTNAME_MISMATCH
            haystack.hasAnyOf("protocol_version", "handshake_failure", "no cipher", "unsupported protocol", "protocol not supported", "no protocols available", "inappropriate_fallback") ->
                Cause.PROTOCOL_OR_CIPHER
            haystack.hasAnyOf("connection closed by peer", "connection reset", "handshake aborted", "failure in ssl library", "unexpected end of stream", "eofexception") ->
                Cause.CONNECTION_CLOSED
            else -> Cause.UNKNOWN
        }

        val (tr, en) = when (cause) {
            Cause.UNTRUSTED_CHAIN -> "Sertifika zinciri güvenilir bulunamadı: cihazın CA deposu eski olabilir (eski Android sürümü), sunucu ara sertifikayı göndermiyor olabilir ya da ağ (proxy/VPN/filtre) trafiği araya girerek sertifikayı değiştiriyor olabilir." to
                "The certificate chain is not trusted: the device CA store may be outdated (old Android), the server may omit an intermediate certificate, or a network proxy/VPN/filter may be intercepting traffic."
            Cause.CLOCK_OR_EXPIRED -> "Sertifika süresi dolmuş ya da henüz geçerli değil: önce cihazın tarih/saatini (otomatik saat) kontrol edin." to
                "The certificate is expired or not yet valid: first check the device date/time (use automatic time)."
            Cause.HOSTNAME_MISMATCH -> "Sertifika bağlanılan alan adına ait değil (yanlış yapılandırılmış sunucu ya da araya giren bir ağ cihazı)." to
                "The certificate does not match the host name (misconfigured server or an intercepting network device)."
            Cause.PROTOCOL_OR_CIPHER -> "TLS sürümü/şifre uyumsuzluğu: sunucu ile cihaz ortak bir TLS ayarında buluşamıyor (eski cihaz ya da sunucu yapılandırması)." to
                "TLS version/cipher mismatch: the server and device cannot agree on TLS settings (old device or server configuration)."
            Cause.CONNECTION_CLOSED -> "Karşı taraf el sıkışma sırasında bağlantıyı kesti: ağ/servis sağlayıcı engeli, güvenlik duvarı ya da sunucu tarafı reddi olabilir." to
                "The peer closed the connection during the handshake: a network/ISP block, firewall, or server-side rejection is possible."
            Cause.UNKNOWN -> "Güvenli bağlantı kurulamadı (neden sınıflandırılamadı)." to
                "A secure connection could not be established (cause could not be classified)."
        }
        return Result(cause, tr + " Sertifika doğrulaması kapatılmadı.", en + " Certificate verification was not disabled.", technical)
    }

    private fun String.hasAnyOf(vararg needles: String): Boolean = needles.any { this.contains(it) }
}
