package com.eltedor.silatvpro.provider

/**
 * Decides how a source entry point opens the configured web address: inside the app
 * by default, or externally if the user prefers. This makes that decision without any
 * Android dependency.
 *
 * It deliberately gates on the source being **enabled**: a disabled source is never
 * opened, and even an enabled one only if its address passes [BrowserPolicy]. A lone
 * media file is never opened as a page.
 */
class SourceOpener(
    private val registry: SourceRegistry,
    private val preference: BrowserPreference
) {

    /**
     * An unknown id is reported as NOT_FOUND; a known one is judged on its configured address.
     */
    fun decide(sourceId: String): OpenDecision {
        val source = registry.get(sourceId)
            ?: return OpenDecision.Blocked(
                OpenDecision.Reason.NOT_FOUND,
                "Kaynak bulunamadı (silinmiş olabilir)."
            )
        return decideFor(source, source.url)
    }

    /**
     * Open an arbitrary [url] that was discovered *through* the source rather than the
     * configured address. It is gated like [decide]: a disabled source, an unsafe
     * address or a lone media file are blocked before anything is loaded. The open
     * preference is not consulted; an allowed page always opens in the app.
     */
    fun decidePage(
        sourceId: String,
        title: String,
        url: String
    ): OpenDecision {
        val source = registry.get(sourceId)
            ?: return OpenDecision.Blocked(
                OpenDecision.Reason.NOT_FOUND,
                "Kaynak bulunamadı (silinmiş olabilir)."
            )
        // The enabled check comes before classifying, so a disabled source reports DISABLED even
        // when the address would also be unsafe.
        if (!source.enabled) return disabled()
        return when (val nav = BrowserPolicy.classify(url)) {
            is BrowserPolicy.Navigation.Internal -> OpenDecision.InApp(
                title, url
            )
            is BrowserPolicy.Navigation.Blocked ->
                OpenDecision.Blocked(OpenDecision.Reason.UNSAFE_URL, nav.reason)
            is BrowserPolicy.Navigation.DirectMedia ->
                // A video file is never loaded as a "page".
                OpenDecision.Blocked(
                    OpenDecision.Reason.UNSAFE_URL,
                    "Doğrudan video dosyası bağlantısı sayfa olarak açılmaz."
                )
        }
    }

    /**
     * Shared gate for decide: the disabled check first, then the BrowserPolicy classification of
     * url.
     */
    private fun decideFor(s: ManagedSource, url: String): OpenDecision {
        if (!s.enabled) return disabled()

        // The open preference matters only for an Internal address; blocked addresses and media
        // files are refused whatever the preference.
        return when (val nav = BrowserPolicy.classify(url)) {
            is BrowserPolicy.Navigation.Internal ->
                if (preference.mode == OpenMode.EXTERNAL) {
                    OpenDecision.External(url)
                } else {
                    // The in-app page takes the source name as its title, unlike decidePage, which
                    // uses the caller's title.
                    OpenDecision.InApp(s.name, url)
                }
            is BrowserPolicy.Navigation.Blocked ->
                OpenDecision.Blocked(OpenDecision.Reason.UNSAFE_URL, nav.reason)
            is BrowserPolicy.Navigation.DirectMedia ->
                // A source address that is actually a media file is never opened as a "page".
                OpenDecision.Blocked(
                    OpenDecision.Reason.UNSAFE_URL,
                    "Doğrudan video dosyası bağlantısı sayfa olarak açılmaz."
                )
        }
    }

    private fun disabled() = OpenDecision.Blocked(
        OpenDecision.Reason.DISABLED,
        DISABLED_MESSAGE_TR
    )

    companion object {
        const val DISABLED_MESSAGE_TR =
            "Bu kaynak devre dışı. Açmak için Kaynakları yönet bölümünden etkinleştirin."
        const val DISABLED_MESSAGE_EN =
            "This source is disabled. Enable it in Manage Sources to open it."
    }
}
