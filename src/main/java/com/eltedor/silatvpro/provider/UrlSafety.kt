package com.eltedor.silatvpro.provider

import java.net.URI

/**
 * Address gate used before anything is fetched or opened. [check] wants a clean https URL;
 * [checkHost] only judges the host, so every redirect hop can be screened. Local-network and
 * private hosts are refused. The host name is judged as written (no DNS lookup).
 */
object UrlSafety {

    sealed class Verdict {
        object Safe : Verdict()
        data class Unsafe(val reason: String) : Verdict()
    }

    fun isSafe(url: String): Boolean = check(url) == Verdict.Safe

    /** An https URL with a public host, no user info, no credential parameter and no control characters or spaces. */
    fun check(url: String): Verdict {
        val u = url.trim()
        if (u.isEmpty()) return Verdict.Unsafe("Adres boş.")
        if (u.any { it.isISOControl() || it == ' ' }) return Verdict.Unsafe("Adreste geçersiz karakter var.")
        val uri = parse(u) ?: return Verdict.Unsafe("Adres çözümlenemedi.")
        if (!uri.scheme.equals("https", ignoreCase = true)) return Verdict.Unsafe("Yalnızca https adresleri kabul edilir.")
        if (uri.rawUserInfo != null) return Verdict.Unsafe("Adreste kullanıcı adı/parola bulunamaz.")
        val secret = uri.rawQuery.orEmpty().split('&').map { it.substringBefore('=').lowercase() }
            .firstOrNull { it in SECRET_PARAMS }
        if (secret != null) return Verdict.Unsafe("Adreste belirteç/parola parametresi bulunamaz ($secret).")
        return checkHost(u)
    }

    /** The host alone: present, not loopback, not a local name and not a private/reserved address. */
    fun checkHost(url: String): Verdict {
        val uri = parse(url.trim()) ?: return Verdict.Unsafe("Adres çözümlenemedi.")
        val host = uri.host?.trim('[', ']')?.lowercase()?.trimEnd('.')
        if (host.isNullOrEmpty()) return Verdict.Unsafe("Adreste sunucu adı yok.")
        if (host == "localhost" || LOCAL_SUFFIXES.any { host.endsWith(it) }) {
            return Verdict.Unsafe("Yerel ağ adresleri kabul edilmez ($host).")
        }
        if (host.contains(':')) {
            return if (isPrivateV6(host)) Verdict.Unsafe("Yerel ağ/özel adresler kabul edilmez ($host).") else Verdict.Safe
        }
        val v4 = parseV4(host)
        if (v4 != null) {
            return if (isPrivateV4(v4)) Verdict.Unsafe("Yerel ağ/özel adresler kabul edilmez ($host).") else Verdict.Safe
        }
        // A single label ("router", "nas") only resolves on a local network.
        if (!host.contains('.')) return Verdict.Unsafe("Yerel ağ adresleri kabul edilmez ($host).")
        return Verdict.Safe
    }

    /** Query parameters that carry a credential; such an address is never stored or opened. */
    private val SECRET_PARAMS = setOf(
        "token", "access_token", "auth", "apikey", "api_key", "password", "passwd", "pwd", "secret", "session", "sessionid",
    )

    private val LOCAL_SUFFIXES = listOf(".localhost", ".local", ".lan", ".home", ".internal", ".intranet", ".home.arpa")

    private fun parse(u: String): URI? = try { URI(u) } catch (_: Exception) { null }

    private fun parseV4(host: String): IntArray? {
        val parts = host.split('.')
        if (parts.size != 4) return null
        val out = IntArray(4)
        for ((i, p) in parts.withIndex()) {
            if (p.isEmpty() || p.length > 3 || p.any { !it.isDigit() }) return null
            out[i] = p.toInt().takeIf { it <= 255 } ?: return null
        }
        return out
    }

    private fun isPrivateV4(a: IntArray): Boolean = when {
        a[0] == 0 || a[0] == 10 || a[0] == 127 -> true
        a[0] == 169 && a[1] == 254 -> true
        a[0] == 172 && a[1] in 16..31 -> true
        a[0] == 192 && a[1] == 168 -> true
        a[0] == 100 && a[1] in 64..127 -> true
        a[0] >= 224 -> true
        else -> false
    }

    private fun isPrivateV6(h: String): Boolean =
        h == "::" || h == "::1" || h.startsWith("fe80:") || h.startsWith("fc") || h.startsWith("fd") ||
            h.startsWith("::ffff:")
}
