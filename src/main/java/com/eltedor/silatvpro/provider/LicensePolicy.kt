package com.eltedor.silatvpro.provider

import java.net.URI

/**
 * Lisans onay politikası — KATI.
 *
 * - Yalnız creativecommons.org (http/https) URL'leri değerlendirilir.
 * - publicdomain/{mark,zero} ve licenses/publicdomain yolları kabul edilir.
 * - licenses/<kod>/... yolları kod kurallarına göre değerlendirilir.
 * - Boş URL → UNKNOWN; bilinmeyen URL → varsayılan RED.
 */
class LicensePolicy(
    /** NC kabulu; varsayılan false. */
    private val allowNonCommercial: Boolean = false,
    private val allowNoDerivatives: Boolean = false
) {
    enum class Verdict { ALLOWED, NOT_ALLOWED, UNKNOWN }

    /** Kaba onay — yalnız İZİNLİ. */
    fun isAllowed(licenseUrl: String?): Boolean = evaluate(licenseUrl) == Verdict.ALLOWED

    fun evaluate(licenseUrl: String?): Verdict {
        val url = licenseUrl?.trim().orEmpty()
        if (url.isEmpty()) return Verdict.UNKNOWN
        val uri = try { URI(url) } catch (e: Exception) { return Verdict.NOT_ALLOWED }
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return Verdict.NOT_ALLOWED
        val host = uri.host?.lowercase()
        if (host != "creativecommons.org" && host != "www.creativecommons.org") {
            return Verdict.NOT_ALLOWED
        }
        val path = (uri.path ?: "").lowercase()
        val seg = path.split('/').filter { it.isNotEmpty() }

        // Kamu malı işaretleri (publicdomain/mark, publicdomain/zero).
        if (seg.size >= 3 && seg[0] == "publicdomain" && (seg[1] == "mark" || seg[1] == "zero")) {
            return Verdict.ALLOWED
        }
        // licenses/publicdomain yolu da kamu malı sayılır.
        if (seg.size >= 2 && seg[0] == "licenses" && seg[1] == "publicdomain") {
            return Verdict.ALLOWED
        }
        if (seg.size >= 3 && seg[0] == "licenses") {
            return evaluateCode(seg[1])
        }
        return Verdict.NOT_ALLOWED
    }

    private fun evaluateCode(code: String): Verdict {
        val parts = code.split('-')
        if (parts.firstOrNull() != "by") return Verdict.NOT_ALLOWED
        val tokens = parts.drop(1)
        for (t in tokens) {
            if (t != "sa" && t != "nc" && t != "nd") return Verdict.NOT_ALLOWED // bilinmeyen belirteç
        }
        if (tokens.toSet().size != tokens.size) return Verdict.NOT_ALLOWED // yinelenen belirteç
        if ("sa" in tokens && "nd" in tokens) return Verdict.NOT_ALLOWED
        if ("nc" in tokens && !allowNonCommercial) return Verdict.NOT_ALLOWED
        if ("nd" in tokens && !allowNoDerivatives) return Verdict.NOT_ALLOWED
        return Verdict.ALLOWED
    }
}
