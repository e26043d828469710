/*
 * Gathers the listed preferences, favorites, watch history and custom categories into one
 * versioned JSON payload, encrypts it with BackupCodec and writes it to a content URI; importFrom
 * runs the same path backwards. Export and import share the preferences file and PREF_KEYS, so a
 * preference is carried only if its key is in that list. Every failure ends in false or the
 * "backup_error" key rather than an exception.
 */
package com.eltedor.silatvpro.backup

import android.content.Context
import android.net.Uri
import com.eltedor.silatvpro.data.CategoryManager
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.repository.WatchHistoryRepository
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kullanıcı profilinin (favoriler + geçmiş + özel kategoriler + ayarlar)
 * şifreli taşınması.
 */
object BackupManager {

    const val PAYLOAD_VERSION = 1
    private const val PREFS_NAME = "sila_tv_prefs"

    /** Taşınacak tercih anahtarları. */
    private val PREF_KEYS = listOf(
        "app_lang", "player_mode", "epg_enabled",
        "app_theme", "source_type", "epg_url", "local_file_name"
    )

    /** Verileri şifreli kapsayıcıya derler. */
    fun buildEncrypted(context: Context, passphrase: CharArray, nowMillis: Long): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val prefsJson = JSONObject().apply {
            PREF_KEYS.forEach { k ->
                if (prefs.contains(k)) {
                    // Only Boolean, String and Int values are copied; a listed key holding, for
                    // example, a Long or Float is left out of the backup.
                    when (val v = prefs.all[k]) {
                        is Boolean -> put(k, v)
                        is String -> put(k, v)
                        is Int -> put(k, v)
                        else -> {}
                    }
                }
            }
        }
        val payload = JSONObject()
            .put("version", PAYLOAD_VERSION)
            .put("createdAt", nowMillis)
            .put("prefs", prefsJson)
            .put("favorites", JSONArray(FavoritesRepository.exportUrls()))
            .put("history", JSONArray(WatchHistoryRepository.exportJson()))
            .put("categories", JSONObject(CategoryManager.exportJson()))
        return BackupCodec.encrypt(payload.toString(), passphrase)
    }

    /** Yedeği [uri]'ye yazar. Başarıyı döndürür. */
    fun exportTo(context: Context, uri: Uri, passphrase: CharArray, nowMillis: Long): Boolean {
        return try {
            val envelope = buildEncrypted(context, passphrase, nowMillis)
            // The elvis only fires when openOutputStream returns null; exceptions while writing
            // are caught below and also give false.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                out.write(envelope.toByteArray(Charsets.UTF_8))
            } ?: return false
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Yedeği [uri]'den okur, çözer ve uygular. null döner ⇒ başarı; aksi halde
     * hata anahtarı döner.
     */
    fun importFrom(context: Context, uri: Uri, passphrase: CharArray): String? {
        val envelope = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (_: Exception) { null } ?: return "backup_error"
        val plain = BackupCodec.decrypt(envelope, passphrase) ?: return "backup_error"
        try {
            val root = JSONObject(plain)
            // A payload without "version" reads as 0 and is rejected.
            if (root.optInt("version") != PAYLOAD_VERSION) return "backup_error"
            root.optJSONObject("prefs")?.let { p ->
                val edit = context.applicationContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                PREF_KEYS.forEach { k ->
                    if (p.has(k)) when (val v = p.get(k)) {
                        is Boolean -> edit.putBoolean(k, v)
                        is String -> edit.putString(k, v)
                        is Int -> edit.putInt(k, v)
                    }
                }
                // Preferences are applied before the other sections, so an exception in a later
                // section returns "backup_error" with the preferences already changed.
                edit.apply()
            }
            // A section missing from the payload is skipped, leaving the current data for it
            // untouched.
            root.optJSONArray("favorites")?.let { arr ->
                FavoritesRepository.importUrls((0 until arr.length()).map { arr.getString(it) })
            }
            root.optJSONArray("history")?.let { WatchHistoryRepository.importJson(it.toString()) }
            root.optJSONObject("categories")?.let { CategoryManager.importJson(it.toString()) }
        } catch (_: Exception) {
            return "backup_error"
        }
        return null
    }
}
