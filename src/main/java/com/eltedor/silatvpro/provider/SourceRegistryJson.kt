/*
 * Converts the source list and the set of applied migration names to and from one JSON string.
 * [encode] writes the text by hand, using [str] for escaping. [decode] reads it back through
 * MiniJson and rebuilds each [ManagedSource] in [source], so a field added to one side must also
 * be added to the other.
 */
package com.eltedor.silatvpro.provider

/**
 * Storage format of the [SourceRegistry]:
 * `{"v":1,"migrations":[...],"sources":[{"id","name","url","kind","enabled","providerId"?,"seeded",
 * "reachability":{"state","detail"?,"checkedAtMs"?}}]}`. An unreadable entry is dropped and
 * counted; an unreadable document decodes to null.
 */
object SourceRegistryJson {

    const val VERSION = 1

    class Decoded(
        val sources: List<ManagedSource>,
        val dropped: Int,
        val migrations: Set<String>,
    )

    /**
     * A null providerId, detail or checkedAtMs is left out rather than written as null; booleans
     * and the timestamp are written as bare literals. Migrations appear in the set's iteration
     * order.
     */
    fun encode(items: List<ManagedSource>, migrations: Set<String>): String {
        val sb = StringBuilder()
        sb.append("{\"v\":").append(VERSION).append(",\"migrations\":[")
        migrations.forEachIndexed { i, m -> if (i > 0) sb.append(','); str(sb, m) }
        sb.append("],\"sources\":[")
        items.forEachIndexed { i, s ->
            if (i > 0) sb.append(',')
            sb.append("{\"id\":"); str(sb, s.id)
            sb.append(",\"name\":"); str(sb, s.name)
            sb.append(",\"url\":"); str(sb, s.url)
            sb.append(",\"kind\":"); str(sb, s.kind.name)
            sb.append(",\"enabled\":").append(s.enabled)
            s.providerId?.let { sb.append(",\"providerId\":"); str(sb, it) }
            sb.append(",\"seeded\":").append(s.seeded)
            sb.append(",\"reachability\":{\"state\":"); str(sb, s.reachability.state.name)
            s.reachability.detail?.let { sb.append(",\"detail\":"); str(sb, it) }
            s.reachability.checkedAtMs?.let { sb.append(",\"checkedAtMs\":").append(it) }
            sb.append("}}")
        }
        sb.append("]}")
        return sb.toString()
    }

    fun decode(json: String): Decoded? {
        val root = try {
            jsonObj(MiniJson.parse(json))
        } catch (_: MiniJson.JsonException) {
            null
        } ?: return null
        // A document that parses but lacks a sources array counts as unreadable. A missing or
        // malformed migrations list only yields an empty set, and non-string entries in it are
        // ignored.
        val list = jsonArr(root["sources"]) ?: return null
        val migrations = jsonArr(root["migrations"]).orEmpty().filterIsInstance<String>().toSet()
        val out = ArrayList<ManagedSource>()
        var dropped = 0
        // dropped counts both unreadable entries and later duplicates of an id.
        for (raw in list) {
            val s = source(raw)
            // Repeated ids keep the first entry.
            if (s == null || out.any { it.id == s.id }) dropped++ else out += s
        }
        return Decoded(out, dropped, migrations)
    }

    private fun source(raw: Any?): ManagedSource? {
        val o = jsonObj(raw) ?: return null
        // id, name and url must be non-blank strings, and kind must match an enum name exactly,
        // case included; a PROVIDER without a providerId is refused.
        val id = (o["id"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        val name = (o["name"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        val url = (o["url"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        val kind = ManagedSource.Kind.values().firstOrNull { it.name == o["kind"] } ?: return null
        val providerId = o["providerId"] as? String
        if (kind == ManagedSource.Kind.PROVIDER && providerId == null) return null
        val r = jsonObj(o["reachability"])
        val reach = r?.let {
            // An unknown state falls back to UNCHECKED instead of dropping the source; a missing
            // reachability object gives Reachability.UNCHECKED.
            val state = Reachability.State.values().firstOrNull { st -> st.name == it["state"] }
                ?: Reachability.State.UNCHECKED
            Reachability(state, it["detail"] as? String, (it["checkedAtMs"] as? Number)?.toLong())
        } ?: Reachability.UNCHECKED
        // A missing or non-boolean enabled means true, and the same for seeded means false.
        return ManagedSource(
            id = id, name = name, url = url, kind = kind,
            enabled = o["enabled"] as? Boolean ?: true,
            providerId = providerId,
            seeded = o["seeded"] as? Boolean ?: false,
            reachability = reach,
        )
    }

    private fun str(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c < ' ' -> sb.append("\\u%04x".format(c.code))
                else -> sb.append(c)
            }
        }
        sb.append('"')
    }
}
