/*
 * Downloads an XMLTV guide, parses it into EpgProgram records, and keeps them in a JSON cache file
 * inside a given directory for a limited time. Loaded lists feed indexByTvgId for grouping per
 * channel and buildChannelAliasIndex for name matching; resolveEpgKey then maps a playlist id onto
 * an index key before the current, next, daily and progress queries. parse also writes the shared
 * volatile channelDisplayAlias map, so buildChannelAliasIndex sees display names only from the
 * most recent parse call. Time queries read the system clock unless a now value is passed.
 */
package com.eltedor.silatvpro.data

import android.util.Xml
import com.eltedor.silatvpro.model.EpgProgram
import java.io.File
import java.io.StringReader
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

object EpgRepository {
    /**
     * SimpleDateFormat is not thread-safe, so parseTime locks on this instance; the pattern
     * expects fourteen digits, a space and a numeric zone offset.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
    private const val CACHE_FILE = "epg_cache.json"
    private const val MAX_CACHE_ITEMS = 20_000
    const val DEFAULT_CACHE_MAX_AGE_MS = 24 * 60 * 60 * 1000L

    /**
     * Any network, charset or parse failure returns an empty list, so callers cannot tell a
     * failure apart from a guide with no programmes; the whole body is read into memory first.
     */
    suspend fun load(url: String): List<EpgProgram> = withContext(Dispatchers.IO) {
        try {
            val xml = URL(url).readBytes().toString(Charsets.UTF_8)
            parse(xml)
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun cacheSave(dir: File, programs: List<EpgProgram>) = withContext(Dispatchers.IO) {
        try {
            // An empty list returns without writing, so an existing cache file is kept rather than
            // wiped.
            if (programs.isEmpty()) return@withContext
            val arr = JSONArray()
            // Only the first 20,000 programmes in list order are stored, which keeps the file
            // bounded.
            for (p in programs.take(MAX_CACHE_ITEMS)) {
                arr.put(
                    JSONObject()
                        .put("c", p.channelTvgId)
                        .put("t", p.title)
                        .put("s", p.startMillis)
                        .put("e", p.stopMillis)
                        .put("i", p.iconUrl ?: "")
                        .put("d", p.desc ?: "")
                )
            }
            // ts is the write time that cacheLoad compares against maxAgeMs.
            val root = JSONObject()
                .put("ts", System.currentTimeMillis())
                .put("items", arr)
            // writeText replaces the whole file on each save.
            File(dir, CACHE_FILE).writeText(root.toString())
        } catch (_: Exception) {
            // yok say
        }
    }

    suspend fun cacheLoad(dir: File, maxAgeMs: Long): List<EpgProgram> = withContext(Dispatchers.IO) {
        try {
            val file = File(dir, CACHE_FILE)
            if (!file.isFile) return@withContext emptyList()
            val root = JSONObject(file.readText())
            val ts = root.optLong("ts", 0L)
            // A missing or zero ts counts as expired; with DEFAULT_CACHE_MAX_AGE_MS (86,400,000
            // ms) a file written 25 hours ago returns an empty list.
            if (ts <= 0L || System.currentTimeMillis() - ts > maxAgeMs) return@withContext emptyList()
            val arr = root.optJSONArray("items") ?: return@withContext emptyList()
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        EpgProgram(
                            channelTvgId = o.optString("c"),
                            title = o.optString("t"),
                            startMillis = o.optLong("s"),
                            stopMillis = o.optLong("e"),
                            iconUrl = o.optString("i").takeIf { it.isNotBlank() },
                            desc = o.optString("d").takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // A corrupt file or a non-object entry makes the whole load return empty rather than a
            // partial list.
            emptyList()
        }
    }

    /**
     * Linear scan over all programmes; the range includes both ends, so at an instant where one
     * show ends and the next begins, the one earlier in list order wins.
     */
    fun currentProgram(programs: List<EpgProgram>, tvgId: String): EpgProgram? {
        if (tvgId.isBlank()) return null
        val now = System.currentTimeMillis()
        return programs.firstOrNull {
            it.channelTvgId == tvgId && now in it.startMillis..it.stopMillis
        }
    }

    /** tvgId başına gruplanmış program indeksi. */
    fun indexByTvgId(programs: List<EpgProgram>): Map<String, List<EpgProgram>> =
        programs.groupBy { it.channelTvgId }

    /**
     * Same lookup but restricted to the channel's bucket; groupBy keeps the original list order
     * inside each bucket.
     */
    fun currentProgram(index: Map<String, List<EpgProgram>>, tvgId: String): EpgProgram? {
        if (tvgId.isBlank()) return null
        val now = System.currentTimeMillis()
        return index[tvgId]?.firstOrNull { now in it.startMillis..it.stopMillis }
    }

    fun nextProgram(index: Map<String, List<EpgProgram>>, tvgId: String): EpgProgram? {
        if (tvgId.isBlank()) return null
        val now = System.currentTimeMillis()
        // Strictly greater than now, so a programme starting exactly now counts as current, not
        // next.
        return index[tvgId]?.filter { it.startMillis > now }?.minByOrNull { it.startMillis }
    }

    fun progressPercent(program: EpgProgram, now: Long = System.currentTimeMillis()): Int {
        val duration = program.stopMillis - program.startMillis
        if (duration <= 0L) return 0
        // Multiplying before dividing keeps integer precision: start 0, stop 3,600,000, now
        // 900,000 gives 25; times before start or after stop clamp to 0 and 100.
        return (((now - program.startMillis) * 100) / duration).toInt().coerceIn(0, 100)
    }

    fun nextProgram(programs: List<EpgProgram>, tvgId: String): EpgProgram? {
        if (tvgId.isBlank()) return null
        val now = System.currentTimeMillis()
        return programs
            .filter { it.channelTvgId == tvgId && it.startMillis > now }
            .minByOrNull { it.startMillis }
    }

    /**
     * Returns every programme of the channel sorted by start, with no filtering by day.
     */
    fun todaysSchedule(programs: List<EpgProgram>, tvgId: String): List<EpgProgram> {
        if (tvgId.isBlank()) return emptyList()
        return programs
            .filter { it.channelTvgId == tvgId }
            .sortedBy { it.startMillis }
    }

    fun remainingMillis(program: EpgProgram, now: Long = System.currentTimeMillis()): Long =
        (program.stopMillis - now).coerceAtLeast(0L)

    /**
     * Rounds up to whole minutes: 61,000 ms gives (61,000 + 59,999) / 60,000 = 2, and an ended
     * programme gives 0.
     */
    fun remainingMinutes(program: EpgProgram, now: Long = System.currentTimeMillis()): Int =
        ((remainingMillis(program, now) + 59_999L) / 60_000L).toInt()

    fun startOfDayMillis(millis: Long): Long {
        // Calendar uses the default time zone, so the result is local midnight.
        val cal = Calendar.getInstance().apply {
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    /** Bugünden itibaren veride program bulunan günler (gün başlangıcı), en fazla [maxDays]. */
    fun guideDays(
        schedule: List<EpgProgram>,
        maxDays: Int = 7,
        now: Long = System.currentTimeMillis()
    ): List<Long> {
        if (schedule.isEmpty()) return emptyList()
        // Days whose local midnight falls before today's are dropped, and maxDays below 1 is
        // treated as 1.
        val firstDay = startOfDayMillis(now)
        return schedule.asSequence()
            .map { startOfDayMillis(it.startMillis) }
            .filter { it >= firstDay }
            .distinct()
            .sorted()
            .take(maxDays.coerceAtLeast(1))
            .toList()
    }

    /** Bir günün (dayStart..dayStart+24s) tüm programları, başlangıca göre sıralı. */
    fun programsOfDay(schedule: List<EpgProgram>, dayStartMillis: Long): List<EpgProgram> =
        schedule
            .filter { it.startMillis >= dayStartMillis && it.startMillis < dayStartMillis + DAY_MS }
            .sortedBy { it.startMillis }

    /**
     * A day window is a fixed 24 hours from dayStartMillis rather than the next calendar midnight.
     */
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    /**
     * Returns the first match in the list's own order, so the caller's ordering decides ties.
     */
    fun currentInSchedule(schedule: List<EpgProgram>, now: Long = System.currentTimeMillis()): EpgProgram? =
        schedule.firstOrNull { now in it.startMillis..it.stopMillis }

    fun upcomingInSchedule(
        schedule: List<EpgProgram>,
        limit: Int = 3,
        now: Long = System.currentTimeMillis()
    ): List<EpgProgram> = schedule.asSequence()
        .filter { it.startMillis > now }
        .sortedBy { it.startMillis }
        .take(limit.coerceAtLeast(0))
        .toList()

    /** Kanal adını eşleştirme için normalize eder: '>' sonrası, tr: öneki, HD/FHD/UHD/4K etiketleri ve Türkçe harfler sadeleştirilir. */
    fun normalizeChannelName(raw: String): String {
        // Example: "TR: ATV HD" lowercases to "tr: atv hd", loses the prefix to "atv hd", the tag
        // becomes a space, and stripping non-letters gives "atv".
        if (raw.isBlank()) return ""
        var s = raw.substringBefore('>').trim().lowercase(Locale.ROOT)
        if (s.startsWith("tr:")) s = s.removePrefix("tr:").trim()
        s = s.replace(Regex("""\b(fhd|uhd|hd|4k)\b"""), " ")
        // Drops a trailing " tr" or ".tr" country suffix, so "trt1.tr" becomes "trt1".
        s = s.replace(Regex("""[ .]tr$"""), "")
        s = s
            .replace('ı', 'i').replace('ü', 'u').replace('ş', 's').replace('ç', 'c')
            .replace('ö', 'o').replace('ğ', 'g').replace('â', 'a').replace('î', 'i')
            .replace('û', 'u')
        s = s.replace(Regex("""[^\p{L}\p{N}]+"""), "")
        return s
    }

    /** Son parse'tan kaydedilen normalize-kanal-adı → tvg-id eşlemesi (<display-name> okundayken). */
    @Volatile private var channelDisplayAlias: Map<String, String> = emptyMap()

    /**
     * Normalize edilmiş kanal adı → tvg-id indeksini kurar.
     * Hem <programme> id'lerinden hem <display-name>'lerden beslenir;
     * böylece adı normalize olmuş id (tr:atv-hd gibi) eşleşir.
     */
    fun buildChannelAliasIndex(programs: List<EpgProgram>): Map<String, String> {
        // Example: ids "tr:atv-hd" and "atv.tr" both normalize to "atv"; whichever comes first in
        // the list owns the key.
        if (programs.isEmpty()) return emptyMap()
        val out = HashMap<String, String>()
        val indexed = HashSet<String>()
        for (p in programs) {
            val id = p.channelTvgId
            if (id.isBlank()) continue
            indexed.add(id)
            val key = normalizeChannelName(id)
            if (key.isNotEmpty() && key !in out) out[key] = id
        }
        // XMLTV display-name'leri: normalize ad → tvg-id (yalnızca programı olan id'ler için)
        for ((displayKey, idFromDisplay) in channelDisplayAlias) {
            // Display names only map to ids that actually have programmes, and they never override
            // a key already taken by a programme id.
            if (idFromDisplay !in indexed) continue
            if (displayKey.isNotEmpty() && displayKey !in out) out[displayKey] = idFromDisplay
        }
        return out
    }

    /** tvgId indekste yoksa '>' öncesi kısmıyla ya da normalize edilmiş ad üzerinden eşler. */
    fun resolveEpgKey(index: Map<String, List<EpgProgram>>, aliases: Map<String, String>, tvgId: String): String {
        // An exact index hit or a blank id is returned unchanged.
        if (tvgId.isBlank() || tvgId in index) return tvgId
        // "...islam_01.tr> 7/24 islâm" gibi değerlerde '>' öncesi geçerli id olabilir
        val beforeArrow = tvgId.substringBefore('>').trim()
        // Example: "foo.tr> bar" yields "foo.tr", used only when that exact id has programmes.
        if (beforeArrow != tvgId && beforeArrow.isNotEmpty() && beforeArrow in index) return beforeArrow
        // With no alias the original id comes back, so index lookups with it simply find nothing.
        return aliases[normalizeChannelName(tvgId)] ?: tvgId
    }

    /**
     * Streams through the XML with flags and pending fields, emitting a programme at each closing
     * programme tag and collecting channel display names along the way.
     */
    internal fun parse(xmlContent: String): List<EpgProgram> {
        val programs = mutableListOf<EpgProgram>()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xmlContent))

        var event = parser.eventType
        var channelId: String? = null
        var programmeChannel: String? = null
        var start: Long? = null
        var stop: Long? = null
        var title: String? = null
        var iconUrl: String? = null
        var desc: String? = null
        var inTitle = false
        var inDesc = false
        var inDisplayName = false
        // Filled locally and published only at the end, so readers never see a half-built map.
        val displayAliases = HashMap<String, String>()

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "channel" -> channelId = parser.getAttributeValue(null, "id")
                        "display-name" -> inDisplayName = true
                        "programme" -> {
                            // Fields are reset at each programme start so values from the previous
                            // programme cannot leak; an unparsable start or stop becomes null.
                            programmeChannel = parser.getAttributeValue(null, "channel")
                            start = parseTime(parser.getAttributeValue(null, "start"))
                            stop = parseTime(parser.getAttributeValue(null, "stop"))
                            title = null
                            iconUrl = null
                            desc = null
                        }
                        "title" -> inTitle = true
                        "desc" -> inDesc = true
                        "icon" -> iconUrl = parser.getAttributeValue(null, "src")
                    }
                }
                XmlPullParser.TEXT -> {
                    // If text arrives in several TEXT events, only the last one is kept for title
                    // or desc.
                    if (inTitle) title = parser.text
                    else if (inDesc) desc = parser.text
                    else if (inDisplayName && channelId != null) {
                        val dn = parser.text ?: ""
                        val key = normalizeChannelName(dn)
                        // The first channel to claim a normalized display name keeps it.
                        if (key.isNotEmpty() && key !in displayAliases) displayAliases[key] = channelId
                    }
                }
                XmlPullParser.END_TAG -> {
                    when (parser.name) {
                        "channel" -> channelId = null
                        "display-name" -> inDisplayName = false
                        "title" -> inTitle = false
                        "desc" -> inDesc = false
                        "programme" -> {
                            // Channel, start, stop and title are required; a programme missing any
                            // of them is silently skipped, while icon and desc stay optional.
                            if (programmeChannel != null && start != null && stop != null && title != null) {
                                programs += EpgProgram(programmeChannel, title, start, stop, iconUrl, desc)
                            }
                        }
                    }
                }
            }
            event = parser.next()
        }
        // Replaces the shared alias map wholesale, even with an empty one.
        channelDisplayAlias = displayAliases
        return programs
    }

    private fun parseTime(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        return try {
            // A malformed timestamp throws or returns null here, which later drops the programme.
            synchronized(dateFormat) { dateFormat.parse(raw)?.time }
        } catch (_: Exception) {
            null
        }
    }
}
