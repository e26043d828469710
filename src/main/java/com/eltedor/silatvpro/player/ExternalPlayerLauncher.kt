package com.eltedor.silatvpro.player

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.eltedor.silatvpro.security.SensitiveDataRedactor

/**
 * Yayını cihazdaki harici bir oynatıcıya (VLC, MX Player, Kodi vb.) açmayı dener.
 *
 * Android TV'de bir VIEW intent'i eşleşen oynatıcı yoksa çerçeve-stub activity'lerine (android,
 * frameworkpackagestubs, com.android.fallback) çözümlenebilir; bu durumda hiçbir şey açılmaz.
 * [open] bu stub'ları gerçek bir oynatıcı saymaz.
 *
 * Önce MIME tipli VIEW (typed), ardından yalnızca URI'li VIEW (plain) denenir.
 */
object ExternalPlayerLauncher {
    private const val TAG = "SilaExtPlayer"

    // Gerçek bir oynatıcı sayılmayan framework/stub paketleri.
    private val STUB_PACKAGES = setOf(
        "android",
        "com.android.tv.frameworkpackagestubs",
        "com.google.android.tv.frameworkpackagestubs",
        "com.android.fallback",
    )

    /**
     * [rawUrl]'yi kurulu bir harici oynatıcıda açmayı dener. Intent gerçek bir oynatıcıya
     * çözümlenip başlatıldıysa `true` döner.
     */
    fun open(context: Context, rawUrl: String): Boolean {
        try {
            // Only spaces are escaped. Other characters reach Uri.parse as given, and surrounding
            // whitespace is trimmed.
            val uri = Uri.parse(rawUrl.trim().replace(" ", "%20"))
            val pm = context.packageManager

            // 1) Tahmin edilen MIME tipiyle VIEW.
            val typed = Intent(Intent.ACTION_VIEW)
            typed.setDataAndType(uri, guessMime(rawUrl))
            // NEW_TASK lets this start from a non-Activity context, where startActivity otherwise
            // throws.
            typed.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            typed.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The plain intent is tried only when no real player claims the guessed MIME type.
            if (hasRealHandler(pm, typed)) {
                context.startActivity(typed)
                Log.i(TAG, "harici oynatıcı açıldı (typed): ${SensitiveDataRedactor.url(rawUrl)}")
                return true
            }

            // 2) MIME tipi olmadan VIEW.
            val plain = Intent(Intent.ACTION_VIEW, uri)
            plain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            plain.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (hasRealHandler(pm, plain)) {
                context.startActivity(plain)
                Log.i(TAG, "harici oynatıcı açıldı (plain): ${SensitiveDataRedactor.url(rawUrl)}")
                return true
            }

            // Reached when neither intent has a real handler, so the method returns false.
            Log.w(TAG, "harici oynatıcı bulunamadı: ${SensitiveDataRedactor.url(rawUrl)}")
        } catch (e: Exception) {
            // Any exception, including one from startActivity, ends in false.
            Log.w(TAG, "harici oynatıcı hatası: ${SensitiveDataRedactor.throwable(e)}")
        }
        return false
    }

    /**
     * Bu intent gerçek bir harici oynatıcıya çözümleniyor mu? `ResolveInfo.activityInfo?.packageName`
     * boş değilse ve [STUB_PACKAGES] içinde değilse aday gerçek sayılır.
     */
    private fun hasRealHandler(pm: PackageManager, intent: Intent): Boolean {
        return try {
            val candidates = pm.queryIntentActivities(intent, 0)
            // An empty list means there is no handler at all, not even a stub.
            if (candidates.isEmpty()) return false
            candidates.any { info ->
                val pkg = info.activityInfo?.packageName
                // One non-stub candidate suffices, even if a stub also matches.
                !pkg.isNullOrBlank() && pkg !in STUB_PACKAGES
            }
        } catch (e: Exception) {
            // Sorgu başarısız olursa herhangi bir activity çözümlenmesi yeterli sayılır.
            intent.resolveActivity(pm) != null
        }
    }

    private fun guessMime(url: String): String {
        val l = url.lowercase()
        return when {
            // Checks run in order and the first match wins, so "x.mpd?format=m3u8" is treated as
            // HLS, and "a.ts?k=1" becomes video/mp2t.
            l.contains(".m3u8") || l.contains("format=m3u8") || l.contains("type=hls") -> "application/vnd.apple.mpegurl"
            l.contains(".mpd") || l.contains("format=mpd") -> "application/dash+xml"
            l.endsWith(".ts") || l.contains(".ts?") -> "video/mp2t"
            l.endsWith(".mkv") || l.endsWith(".webm") -> "video/x-matroska"
            l.endsWith(".mp4") || l.endsWith(".m4v") || l.endsWith(".mov") -> "video/mp4"
            else -> "video/*"
        }
    }
}
