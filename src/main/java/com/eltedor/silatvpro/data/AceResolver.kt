package com.eltedor.silatvpro.data

import android.net.Uri

/**
 * AceStream kaynak referansını çözümler ve motorun canlı yayın URL'sini üretir.
 * Desteklenen kaynak biçimleri:
 *  - acestream://ACE_ID              → ACE ID
 *  - magnet:?xt=urn:btih:HASH...     → infohash olarak elde edilir
 *  - http(s)://127.0.0.1:6878/ace/... gibi doğrudan transport URL'leri
 *  - düz 40 karakterlik hex kimlik
 */
object AceResolver {

    /**
     * All engine URLs use this loopback base; parse also recognises it as a transport marker.
     */
    private const val ENGINE_BASE = "http://127.0.0.1:6878"

    sealed class AceRef(val launchUri: String, val kind: String, val label: String) {
        class Id(val id: String) : AceRef("acestream://$id", "ACE_ID", "content_id=$id")
        class Magnet(val uri: String, val infohash: String?) : AceRef(uri, "MAGNET", "magnet btih=${infohash ?: "?"}")
        class Transport(val url: String) : AceRef(url, "TRANSPORT", "transport/engine url")
    }

    private val HEX40 = Regex("^[a-fA-F0-9]{40}$")
    private val btihRegex = Regex("xt=urn:btih:([a-zA-Z0-9]+)", RegexOption.IGNORE_CASE)
    private val idParamRegex = Regex("[?&](?:id|content_id|infohash)=([a-zA-Z0-9]+)", RegexOption.IGNORE_CASE)

    fun parse(raw: String): AceRef? {
        val u = raw.trim()
        if (u.isBlank()) return null
        // Branch order matters: scheme prefixes are checked first, so the 40-hex rule only applies
        // to a bare ID with no prefix.
        when {
            u.startsWith("acestream://", ignoreCase = true) ->
                return u.substring("acestream://".length).trim().trimEnd('/').takeIf { it.isNotBlank() }
                    ?.let { AceRef.Id(it) }
            u.startsWith("magnet:", ignoreCase = true) -> {
                val ih = btihRegex.find(u)?.groupValues?.get(1)
                // A magnet without btih is still accepted; infohash is then null and the label
                // shows "?".
                return AceRef.Magnet(u, ih)
            }
            // Also matches https. On an engine URL (127.0.0.1:6878 or an /ace/ path) a query id,
            // content_id or infohash wins over transport markers, so ".../ace/getstream?id=X"
            // yields Id("X"), not Transport; any other site's id parameter is no AceStream id.
            u.startsWith("http", ignoreCase = true) -> {
                val lower = u.lowercase()
                val engineUrl = lower.contains("127.0.0.1:6878") || lower.contains("/ace/")
                // query içinde id / infohash ara
                if (engineUrl) idParamRegex.find(u)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }?.let {
                    return AceRef.Id(it)
                }
                if (engineUrl ||
                    lower.contains(".acelive") || lower.contains(".acemedia") || lower.endsWith(".ts")
                ) return AceRef.Transport(u)
                // An http URL with no marker is rejected, whatever its query, so isAceUrl is false
                // for it.
                return null
            }
            HEX40.matches(u) -> return AceRef.Id(u)
        }
        return null
    }

    /**
     * Magnet and transport references give null here, even when a magnet carries an infohash.
     */
    fun contentId(raw: String): String? = (parse(raw) as? AceRef.Id)?.id

    /**
     * The query key the engine takes [contentId]'s value under: "infohash" when [raw]'s query has
     * an infohash parameter in any letter case, otherwise "content_id".
     */
    fun idKey(raw: String): String =
        if (Uri.parse(raw).queryParameterNames.any { it.equals("infohash", ignoreCase = true) }) "infohash" else "content_id"

    fun enginePlayUrl(contentId: String): String =
        "$ENGINE_BASE/ace/getstream?id=$contentId"

    fun isAceUrl(raw: String): Boolean = parse(raw) != null
}
