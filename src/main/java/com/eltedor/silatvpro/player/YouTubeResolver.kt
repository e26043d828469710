package com.eltedor.silatvpro.player

/**
 * YouTube bağlantılarını tanır: bu kanallar Media3 oynatıcıya değil, YouTube'un kendi sayfasına
 * (YouTubePlayerScreen) gider.
 */
object YouTubeResolver {
    /** youtube.com (www, m, music), youtu.be ve youtube-nocookie.com bağlantıları. */
    fun isYouTubeUrl(url: String): Boolean {
        val u = url.trim().lowercase()
        return u.contains("youtube.com") || u.contains("youtu.be") || u.contains("youtube-nocookie.com")
    }
}
