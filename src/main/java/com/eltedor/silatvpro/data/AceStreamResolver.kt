package com.eltedor.silatvpro.data

import android.content.Context
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AceStreamResolver {
    private const val ENGINE_BASE = "http://127.0.0.1:6878"

    fun isAceStreamUrl(url: String): Boolean {
        val s = url.trim()
        if (s.startsWith("acestream://", ignoreCase = true)) return true
        val uri = runCatching { URI(s) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host ?: return false
        if (host.isBlank()) return false
        return uri.path?.trimEnd('/')?.equals("/ace/getstream", ignoreCase = true) == true
    }

    fun resolve(url: String): String {
        if (url.startsWith("acestream://")) {
            val id = url.removePrefix("acestream://").trim()
            return "$ENGINE_BASE/ace/getstream?id=$id"
        }
        return url
    }

    fun extractContentId(url: String): String? = AceResolver.contentId(url)

    fun installedEnginePackage(context: Context): String? = AceStreamManager.installedPackage(context)

    fun isEngineInstalled(context: Context): Boolean = AceStreamManager.isEngineInstalled(context)

    fun openInstallPage(context: Context): Boolean = AceLauncher.openInstallPage(context)

    /**
     * Runs on the IO dispatcher because execute() blocks; connect and read each time out after 1.5
     * seconds.
     */
    suspend fun isEngineReachable(): Boolean = withContext(Dispatchers.IO) {
        try {
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(1500, java.util.concurrent.TimeUnit.MILLISECONDS)
                .readTimeout(1500, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build()
            val req = okhttp3.Request.Builder()
                .url("$ENGINE_BASE/webui/api/service?method=get_version&format=json")
                .build()
            // A 400 reply still proves the engine is listening, so it counts as reachable too;
            // refused connections, timeouts and other exceptions yield false.
            client.newCall(req).execute().use { resp ->
                resp.isSuccessful || resp.code == 400
            }
        } catch (e: Exception) {
            false
        }
    }
}
