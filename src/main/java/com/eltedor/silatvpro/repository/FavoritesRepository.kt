/*
 * Keeps the user's favorite channels as a set of URLs in an encrypted store, mirrored in memory as
 * an observable Compose list and a URL set for fast lookups. init must run first: it opens both
 * stores, moves any old plaintext string set into the encrypted store, loads the saved URLs and
 * completes the deferred that every suspend entry point awaits. restoreFavorites turns saved URLs
 * back into Channel objects, rebuilding series entries. add, remove and toggle write to storage
 * before touching memory, and all of them run under one mutex so writes never interleave.
 */
package com.eltedor.silatvpro.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.Snapshot
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.security.AesGcmStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

object FavoritesRepository {
    private const val PREFS_NAME = "sila_tv_favorites"
    private const val KEY_URLS = "favorite_urls"
    /**
     * A null value doubles as the not-yet-initialized flag checked in init.
     */
    private var prefs: SharedPreferences? = null
    private var secureStore: AesGcmStore? = null
    // Seri favori anahtarlarının öneki (silatv-series://group\u0001name).
    private const val SERIES_FAV_PREFIX = "silatv-series://"

    internal val favorites = mutableStateListOf<Channel>()
    /**
     * Volatile because isFavorite may read it from any thread while writes happen on Main.
     */
    @Volatile internal var favoriteUrlIndex: Set<String> = emptySet()
    /**
     * Mirror of the last successful write; every mutation builds its new set from this, not from
     * the favorites list.
     */
    private var savedUrlSnapshot: Set<String> = emptySet()
    private val mutationMutex = Mutex()
    private val initialized = CompletableDeferred<Unit>()

    fun init(context: Context) {
        // Repeat calls skip setup, and completing the already completed deferred again has no
        // effect.
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            secureStore = AesGcmStore(context, "sila_tv_favorites_secure", "silatv_favorites_aes_v1")
            migratePlaintextIfNeeded()
            // Warm the in-memory set of saved URLs before restoreFavorites runs.
            savedUrlSnapshot = savedUrls()
        }
        initialized.complete(Unit)
    }

    private fun migratePlaintextIfNeeded() {
        val p = prefs ?: return
        val secure = secureStore ?: return
        // When encrypted data already exists, the plaintext copy is dropped without being merged
        // in.
        if (secure.read() != null) {
            p.edit().remove(KEY_URLS).apply()
            return
        }
        val oldSet = p.getStringSet(KEY_URLS, null) ?: return
        val arr = JSONArray(oldSet.toList()).toString()
        // The plaintext key is removed only after the encrypted write succeeds, so a failed write
        // keeps the old data for the next start.
        if (secure.write(arr)) {
            p.edit().remove(KEY_URLS).commit()
        }
    }
    private fun savedUrls(): Set<String> =
        try {
            // A missing store, missing value or unparsable JSON all yield an empty set, so corrupt
            // data reads as no favorites.
            secureStore?.read()?.let { raw ->
                val json = JSONArray(raw)
                List(json.length()) { json.optString(it) }
                    .filterNot { it.isBlank() }
                    .toSet()
            }.orEmpty()
        } catch (_: Exception) { emptySet() }

    private fun persist(urls: Set<String>): Boolean {
        // A missing secure store counts as a failed write.
        val wrote = secureStore?.write(JSONArray(urls.toList()).toString()) == true
        if (wrote) prefs?.edit()?.remove(KEY_URLS)?.apply()
        return wrote
    }

    /** Restores persisted favorite URLs against the currently-loaded channels. */
    suspend fun restoreFavorites(allChannels: List<Channel>) {
        initialized.await()
        mutationMutex.withLock {
            val savedUrls = savedUrlSnapshot
            // Resolution runs off Main; only the restored list is applied there.
            val restored = withContext(Dispatchers.Default) {
                if (savedUrls.isEmpty()) return@withContext emptyList()
                val restored = allChannels.filter { it.url in savedUrls }.toMutableList()
                // Seri favorileri: kayıtlı seri anahtarları için kanallardan
                // temsil kayıtları yeniden oluşturulur.
                val savedSeries = savedUrls.filterTo(HashSet()) {
                    it.startsWith(SERIES_FAV_PREFIX)
                }
                if (savedSeries.isNotEmpty()) {
                    // Keys are name-and-group pairs, so one series name in two groups gives two
                    // entries; the poster is the first member logo that is not blank, else empty.
                    val grouped = allChannels
                        .asSequence()
                        .filter { it.seriesName != null }
                        .groupBy { it.seriesName!! to it.group }
                    grouped.forEach { (key, members) ->
                        if (seriesFavKey(key.first, key.second) in savedSeries) {
                            val poster = members.firstOrNull { it.logo.isNotBlank() }?.logo.orEmpty()
                            restored.add(seriesRepresentative(key.first, key.second, poster))
                        }
                    }
                }
                // Keeps the first channel for each URL, so duplicate channels collapse into one
                // favorite.
                restored.distinctBy { it.url }
            }
            withContext(Dispatchers.Main.immediate) {
                // Comparing first avoids refilling an unchanged list; the snapshot applies clear
                // and addAll together, so observers never see the list empty in between.
                if (favorites != restored) {
                    Snapshot.withMutableSnapshot {
                        favorites.clear()
                        favorites.addAll(restored)
                    }
                }
                // Built from the restored list, so a saved URL with no loaded channel does not
                // count as a favorite.
                favoriteUrlIndex = restored.mapTo(HashSet(restored.size)) { it.url }
            }
        }
    }

    // ── Seri (dizi/mini-dizi) favorileri ─────────────────────────────────────
    // Bölümler teker teker değil TEK kayıt olarak favorilenir: URL şeması
    // silatv-series://group\u0001name.
    fun seriesFavKey(name: String, group: String): String = "$SERIES_FAV_PREFIX$group\u0001$name"

    fun isSeriesFav(channel: Channel): Boolean = channel.url.startsWith(SERIES_FAV_PREFIX)

    /** Bir seri için temsil kaydı üretir (poster = kapak görseli). */
    fun seriesRepresentative(name: String, group: String, poster: String): Channel =
        Channel(name = name, group = group, url = seriesFavKey(name, group), logo = poster, seriesName = name)

    suspend fun add(channel: Channel) = mutate(channel, shouldAdd = true)

    suspend fun remove(channel: Channel) = mutate(channel, shouldAdd = false)

    suspend fun toggle(channel: Channel): Boolean {
        initialized.await()
        return mutationMutex.withLock {
            // The add-or-remove decision is taken inside the lock, so two quick toggles cannot
            // both act on the same old state.
            mutateLocked(channel, shouldAdd = channel.url !in favoriteUrlIndex)
        }
    }

    private suspend fun mutate(channel: Channel, shouldAdd: Boolean): Boolean {
        initialized.await()
        return mutationMutex.withLock { mutateLocked(channel, shouldAdd) }
    }

    private suspend fun mutateLocked(channel: Channel, shouldAdd: Boolean): Boolean {
        val wasFavorite = channel.url in favoriteUrlIndex
        // Already in the requested state: reports success without writing.
        if (wasFavorite == shouldAdd) return true
        val updatedUrls = if (shouldAdd) savedUrlSnapshot + channel.url else savedUrlSnapshot - channel.url
        // On a failed write, memory stays unchanged and the caller gets false.
        if (!withContext(Dispatchers.IO) { persist(updatedUrls) }) return false
        savedUrlSnapshot = updatedUrls
        withContext(Dispatchers.Main.immediate) {
            // Removes every list entry whose URL matches, not just the first.
            if (shouldAdd) favorites.add(channel) else favorites.removeAll { it.url == channel.url }
            favoriteUrlIndex =
                if (shouldAdd) favoriteUrlIndex + channel.url
                else favoriteUrlIndex - channel.url
        }
        return true
    }

    fun isFavorite(channel: Channel): Boolean = channel.url in favoriteUrlIndex

    /**
     * Returns the live state list itself, so callers see later changes.
     */
    fun getFavorites(): List<Channel> = favorites

    fun exportUrls(): List<String> = savedUrlSnapshot.toList()

    /**
     * Only the saved set changes; the list and lookup index pick new URLs up on the next
     * restoreFavorites. Example: saved {a}, import [a, "", b] gives {a, b}.
     */
    fun importUrls(urls: List<String>): Boolean {
        return try {
            val merged = (savedUrlSnapshot + urls.filter { it.isNotBlank() }).toSet()
            persist(merged).also { if (it) savedUrlSnapshot = merged }
        } catch (_: Exception) {
            false
        }
    }
}
