package com.eltedor.silatvpro.provider

/**
 * WebView açılır pencere / otomatik yönlendirme kararı — saf mantık.
 *
 * Kural:
 * - popup eTLD+1 sayfa eTLD+1'iyle AYNIysa açılır;
 * - FARKLIysa veya host/sayfa host'u çözülemiyorsa popup SESSİZCE
 *   AÇILMAZ — kullanıcıya sorulur;
 * - kullanıcı dokunuşu olmayan, sunucu yönlendirmesi de olmayan ana
 *   çerçeve gezinmesi başka bir alan adına gidiyorsa kullanıcıya sorulur.
 */
object PopupGuard {

    /** Onay ekranı gösterildikten sonra onayın etkinleşmesi için geçmesi gereken süre (ms). */
    const val CONFIRM_ARM_MS: Long = 700

    /** Onay ekranı açıkken YENİ popup/yönlendirme isteği kabul edilmez; ilk istek korunur. */
    fun allowNewRequest(confirmationOpen: Boolean): Boolean = !confirmationOpen

    /** [CONFIRM_ARM_MS] süresi dolmuşsa true; saat geri gitmişse false. */
    fun isConfirmArmed(shownAtMs: Long, nowMs: Long): Boolean =
        nowMs >= shownAtMs && nowMs - shownAtMs >= CONFIRM_ARM_MS

    enum class Reason { OTHER_SITE, UNKNOWN_PAGE, AUTO_REDIRECT }

    sealed class Decision {
        data class Open(val url: String) : Decision()
        data class AskUser(
            val url: String,
            val host: String,
            val reason: Reason,
        ) : Decision()
    }

    fun decide(popupUrl: String, currentPageUrl: String?): Decision {
        val popupHost = AdBlockDomains.hostOfUrl(popupUrl)
        val popupRoot = AdBlockDomains.registrableDomain(popupHost)
        val pageRoot = AdBlockDomains.registrableDomain(AdBlockDomains.hostOfUrl(currentPageUrl))
        // Falls back to the first 80 characters of the URL, so the prompt still has a label when
        // no host can be parsed.
        val safeHost = popupHost ?: popupUrl.take(80)
        if (popupRoot == null || pageRoot == null) {
            // Alan adı çözülemedi → sor (sessiz açmak güvensiz).
            return Decision.AskUser(popupUrl, safeHost, Reason.UNKNOWN_PAGE)
        }
        // Only an exact match of the two registrable domains opens without asking; every other
        // case is a prompt.
        if (popupRoot == pageRoot) return Decision.Open(popupUrl)
        return Decision.AskUser(popupUrl, safeHost, Reason.OTHER_SITE)
    }

    /**
     * Ana çerçevede, kullanıcı dokunuşu olmadan ve sunucu yönlendirmesi
     * dışında başka bir alan adına gidişte kullanıcıya sorulacak kararı
     * döndürür; aksi halde null.
     */
    fun decideAutoNavigation(
        targetUrl: String,
        currentPageUrl: String?,
        hasGesture: Boolean,
        isServerRedirect: Boolean,
        isMainFrame: Boolean,
    ): Decision.AskUser? {
        // Gestures, server redirects and subframe navigations always return null here; only
        // top-level moves without a tap are checked.
        if (!isMainFrame || hasGesture || isServerRedirect) return null
        val targetHost = AdBlockDomains.hostOfUrl(targetUrl)
        val targetRoot = AdBlockDomains.registrableDomain(targetHost)
        val pageRoot = AdBlockDomains.registrableDomain(AdBlockDomains.hostOfUrl(currentPageUrl))
        // The non-null check matters: if both roots were null they would compare equal, so an
        // unparseable target is always asked about.
        if (targetRoot != null && targetRoot == pageRoot) return null
        return Decision.AskUser(targetUrl, targetHost ?: targetUrl.take(80), Reason.AUTO_REDIRECT)
    }
}
