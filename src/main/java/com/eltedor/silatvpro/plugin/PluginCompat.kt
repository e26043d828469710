/*
 * Decides whether a catalog entry or a downloaded manifest suits the running app:
 * [catalogItemSupported] looks only at the type, while [check] looks at the schema and the version
 * window and gives a [Verdict] whose reason is shown text.
 */
package com.eltedor.silatvpro.plugin

/** Which plugins this app version can take. */
object PluginCompat {

    sealed class Verdict {
        object Compatible : Verdict()
        data class Incompatible(val reason: String) : Verdict()
    }

    /** Only the types this app knows ([PluginType]) are installed. */
    fun catalogItemSupported(item: PluginCatalogItem): Boolean = PluginType.fromWire(item.typeWire) != null

    /**
     * The tests run in order and the first failure wins; a null maxAppVersionCode leaves no upper
     * bound. For example, with minAppVersionCode 42 and app 40, the second test refuses.
     */
    fun check(manifest: PluginManifest, appVersionCode: Int): Verdict = when {
        manifest.schema != PluginJson.SCHEMA ->
            Verdict.Incompatible("Eklenti belgesinin şeması (${manifest.schema}) bu sürümle uyumsuz; kurulmadı.")
        appVersionCode < manifest.minAppVersionCode ->
            Verdict.Incompatible("Bu eklenti daha yeni bir uygulama sürümü istiyor (en az ${manifest.minAppVersionCode}); uygulamayı güncelleyin.")
        manifest.maxAppVersionCode != null && appVersionCode > manifest.maxAppVersionCode ->
            Verdict.Incompatible("Bu eklenti bu uygulama sürümünü desteklemiyor (en çok ${manifest.maxAppVersionCode}); kurulmadı.")
        else -> Verdict.Compatible
    }
}
