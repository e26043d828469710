package com.eltedor.silatvpro.data.world

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import com.eltedor.silatvpro.model.Channel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * علاقه‌مندی‌های دستهٔ «تلویزیون‌های جهان».
 *
 * فهرست در یک فایل JSON در filesDir ذخیره می‌شود (نوشتن اتمیک `.tmp` → `rename`) و برای Compose
 * به‌صورت [favoritesState] و یک Set از URLها برای [isFavorite] در دسترس است.
 */
object WorldTvFavoritesStore {

    // ── نمایشِ ریکتیو (Compose) ──
    // یک Set نگه‌دارندهٔ URL برای جست‌وجوی O(1).
    internal val favoritesState = mutableStateListOf<Channel>()
    /**
     * Replaced as a whole, never mutated, and rebuilt from the same list as favoritesState.
     */
    private var urlIndex: Set<String> by mutableStateOf(emptySet<String>())

    val favorites: List<Channel> get() = favoritesState

    /** تعداد مواردِ علاقه‌مندی. */
    val count: Int get() = favoritesState.size

    private const val FILE = "worldtv_favorites.json"

    @Volatile
    private var dir: File? = null

    private const val MAX_FAVORITES = 500
    private const val SCHEMA = 1
    private val mutex = Mutex()

    /**
     * بارگیری یک‌باره از دیسک؛ هر خطای خواندن به لیست خالی می‌انجامد.
     */
    fun init(context: Context) {
        // Only the first call sets the directory; later calls, even with another context, do
        // nothing.
        if (dir != null) return   // یک‌باره
        val d = context.applicationContext.filesDir
        dir = d
        val list = runCatching { load(d) }.getOrElse { emptyList() }
        if (list.isEmpty()) return
        Snapshot.withMutableSnapshot { favoritesState.clear(); favoritesState.addAll(list) }
        urlIndex = list.mapTo(HashSet(list.size)) { it.url }
    }

    fun isFavorite(url: String): Boolean = urlIndex.contains(url)   // O(1)

    fun isFavorite(channel: Channel): Boolean = urlIndex.contains(channel.url)

    /** افزودن/حذف؛ حداکثر [MAX_FAVORITES] مورد. */
    suspend fun toggle(channel: Channel) {
        val u = channel.url
        // Blank URLs are ignored because favorites are keyed by URL.
        if (u.isBlank()) return
        mutex.withLock {
            // A new channel goes to the front and the oldest entries fall off the tail. With 500
            // favorites, adding one keeps it first and drops the 500th.
            val newList: List<Channel> = if (u in urlIndex) {
                // حذف
                favoritesState.filter { it.url != u }
            } else {
                // افزودن نرمال‌شده + حذف مواردِ تکراری، برش به حداکثر
                (listOf(normalize(channel)) + favoritesState.filter { it.url != u })
                    .take(MAX_FAVORITES)
            }
            // ذخیره قبل از به‌روزرسانی حالت؛ اگر ذخیره شکست بخورد حالت دست نمی‌خورد.
            if (!withContext(Dispatchers.IO) { persist(newList) }) return@withLock
            // State changes run on the main thread only after a successful write, and the mutex
            // stays held throughout, so two toggles cannot interleave their list and index
            // updates.
            withContext(Dispatchers.Main.immediate) {
                Snapshot.withMutableSnapshot {
                    favoritesState.clear(); favoritesState.addAll(newList)
                }
                urlIndex = newList.mapTo(HashSet(newList.size)) { it.url }
            }
        }
    }

    /** فقط فیلدهای ذخیره‌شدنی کانال به‌همراه سربرگ‌های HTTP نگه داشته می‌شوند. */
    private fun normalize(c: Channel) = Channel(
        name = c.name, group = c.group, url = c.url,
        logo = c.logo, tvgId = c.tvgId,
        httpHeaders = c.httpHeaders,   // حفظ سربرگ‌های مورد نیاز برای پخش مجدد
    )

    /** نوشتن اتمیک فهرست؛ موفقیت/شکست را برمی‌گرداند. */
    private fun persist(list: List<Channel>): Boolean = runCatching {
        // Before init there is no directory, so this returns false and toggle leaves the state
        // unchanged.
        val d = dir ?: return@runCatching false
        val arr = JSONArray()
        list.forEach { c ->
            val o = JSONObject()
                .put("n", c.name).put("g", c.group).put("u", c.url)
                .put("lo", c.logo).put("tv", c.tvgId)
            // فقط جفت‌های غیرخالی سربرگ ذخیره می‌شوند.
            val hh = c.httpHeaders?.takeIf { it.isNotEmpty() }
            if (hh != null) {
                val ho = JSONObject()
                // Blank pairs are skipped, so an empty "hh" object can be written; load turns it
                // back into null.
                hh.forEach { (k, v) -> if (k.isNotBlank() && v.isNotBlank()) ho.put(k, v) }
                o.put("hh", ho)
            }
            arr.put(o)
        }
        File(d, FILE).writeAtomic(
            JSONObject().put("schema", SCHEMA).put("ts", System.currentTimeMillis())
                .put("items", arr).toString()
        )
        true
    }.getOrDefault(false)   // هر خطای I/O → false

    /** بارگیری با بررسی schema؛ رکوردهای بدون URL کنار گذاشته می‌شوند. */
    private fun load(d: File): List<Channel> {
        val f = File(d, FILE)
        if (!f.isFile) return emptyList()   // بدون فایل = حالت خالی
        return runCatching {
            val obj = JSONObject(f.readText())
            // A file with another schema loads as empty, and the next successful toggle overwrites
            // it.
            if (obj.optInt("schema", -1) != SCHEMA) return@runCatching emptyList()  // نسخهٔ ناشناخته → خالی
            val arr = obj.optJSONArray("items") ?: return@runCatching emptyList()
            (0 until arr.length()).mapNotNull {
                val o = arr.getJSONObject(it)
                val u = o.optString("u")
                if (u.isBlank()) return@mapNotNull null
                // سربرگ‌های ذخیره‌شدهٔ هر کانال را بازگردان.
                val headers: Map<String, String>? = if (o.has("hh")) {
                    o.optJSONObject("hh")?.let { ho ->
                        buildMap { ho.keys().forEach { k -> val v = ho.optString(k); if (k.isNotBlank() && v.isNotBlank()) put(k, v) } }.ifEmpty { null }
                    }
                } else null
                Channel(
                    name = o.optString("n"), group = o.optString("g"), url = u,
                    logo = o.optString("lo"), tvgId = o.optString("tv"),
                    httpHeaders = headers,
                )
            }.take(MAX_FAVORITES)
        }.getOrElse { emptyList() }   // فایل/JSON خراب → خالی
    }

    /** نوشتن اتمیک (tmp سپس rename)؛ در صورت شکست rename مستقیم نوشته می‌شود. */
    private fun File.writeAtomic(text: String) {
        val tmp = File(parentFile, "$name.tmp").apply { writeText(text) }
        // If rename fails, the target is written directly and the temp file removed, so the file
        // still gets the new text, just not atomically.
        if (!tmp.renameTo(this)) { writeText(text); tmp.delete() }
    }
}
