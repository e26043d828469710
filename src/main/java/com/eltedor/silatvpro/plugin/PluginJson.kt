/*
 * Checks plugin manifest and catalog JSON text and turns it into PluginManifest or PluginCatalog
 * values, wrapped in PluginParse.Ok or in an Err carrying a Turkish message for the user. Each
 * public parser runs inside guarded and parses with MiniJson. It then refuses any document with a
 * credential-like key anywhere in its tree, and checks fields in a fixed order, returning at the
 * first failure. Private extensions (idField, intField, text) apply the same type, length and
 * pattern rules to both documents. isAllowedUrl limits catalog manifest addresses to prefixes the
 * caller supplies.
 */
package com.eltedor.silatvpro.plugin

import com.eltedor.silatvpro.provider.MiniJson
import com.eltedor.silatvpro.provider.UrlSafety
import com.eltedor.silatvpro.provider.jsonArr
import com.eltedor.silatvpro.provider.jsonObj
import java.util.Locale

/**
 * JSON belgelerini yapısal doğrulamadan geçiren katman. Yalnızca
 * [MiniJson.parse] çıktısını gezer; serileştirici yoktur. Ayrıştırma ya da
 * doğrulama sırasında fırlatılan her hata (bozuk JSON, beklenmedik tür)
 * yakalanıp güvenli bir [PluginParse.Err] mesajına çevrilir — ham istisna
 * kullanıcıya sızmaz ve uygulamayı çökertmez. Ayrıştırıcı ne yapılandırma ne de
 * çalışma zamanı durumu tutar (saf fonksiyonlar).
 */
object PluginJson {
    /**
     * parseCatalog requires its schema to equal this value; parseManifest accepts any non-negative
     * Int schema and only stores it.
     */
    const val SCHEMA = 1

    // Belge alanları ve boyutları için üst sınırlar.
    const val MAX_MANIFEST_BYTES = 64 * 1024
    /**
     * Checked against the raw plugins array before any entry is read.
     */
    const val MAX_CATALOG_ITEMS = 200
    const val MAX_NAME = 60
    const val MAX_DESCRIPTION = 500
    const val MAX_PUBLISHER = 80
    /**
     * Counted in characters after no trimming; empty config values are refused separately.
     */
    const val MAX_CONFIG_VALUE = 255

    /**
     * Starts with a lowercase letter or digit, followed by 1 to 47 of lowercase, digit, dot or
     * hyphen, so ids are 2 to 48 characters: "a" fails, "my.plugin-1" passes.
     */
    private val ID = Regex("^[a-z0-9][a-z0-9.-]{1,47}$")
    /**
     * One to four dot-separated groups of 1 to 4 digits: "1.0.2" passes, "v1" and "1.0.2.3.4"
     * fail.
     */
    private val VERSION = Regex("^\\d{1,4}(\\.\\d{1,4}){0,3}$")
    /**
     * Needs at least one dot, lowercase labels of 1 to 63 characters, and no hyphen at either end
     * of a label: "tube.example.org" passes, "localhost" and "Tube.example.org" fail.
     */
    private val HOSTNAME = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+$")

    // İnternetten indirilen bir belge asla kimlik bilgisi taşıyamaz.
    // Anahtar adı küçük harfe çevrilip '-' ve '_' atılarak burada aranır.
    private val CREDENTIAL_KEYS = setOf(
        "password", "passwd", "pass", "pwd", "pw", "token", "accesstoken", "authtoken",
        "apikey", "xplextoken", "xembytoken", "authorization", "auth", "secret",
        "clientsecret", "username", "user", "login", "credentials", "privatekey",
        "cookie", "session", "sessionid",
    )

    // ---- Eklenti belgesi -----------------------------------------------------

    fun parseManifest(text: String): PluginParse<PluginManifest> = guarded {
        // A JsonException thrown here is caught by guarded and reported as broken JSON.
        val root = MiniJson.parse(text)
        // The scan runs before the root type is checked, so a credential key inside a non-object
        // root is still named in the error.
        credentialKeyIn(root)?.let {
            return@guarded PluginParse.Err("Eklenti belgesi kimlik bilgisi alanı içeremez: $it")
        }
        val obj = root.jsonObj()
            ?: return@guarded err("Eklenti belgesi bir JSON nesnesi değil.")

        // Must be a JSON integer from 0 to Int.MAX_VALUE; see intField.
        val schema = obj.intField("schema")
            ?: return@guarded err("Şema numarası (schema) eksik ya da geçersiz.")
        val id = obj.idField()
            ?: return@guarded err("Eklenti kimliği (id) geçersiz.")
        val name = obj.text("name", MAX_NAME)
            ?: return@guarded err("Eklenti adı (name) eksik ya da çok uzun.")
        val description = obj.text("description", MAX_DESCRIPTION, allowBlank = true)
            ?: return@guarded err("Açıklama (description) geçersiz ya da çok uzun.")
        // Must be a JSON string; a bare number such as 1.0 is refused.
        val version = (obj["version"] as? String)?.takeIf { VERSION.matches(it) }
            ?: return@guarded err("Sürüm (version) geçersiz; örnek: 1.0.2")
        val versionCode = obj.intField("versionCode")?.takeIf { it >= 1 }
            ?: return@guarded err("Sürüm numarası (versionCode) geçersiz.")

        // A missing or non-string type gets its own message before fromWire is tried; only the
        // first 40 characters are echoed back.
        val typeWire = obj["type"] as? String
            ?: return@guarded err("Eklenti türü (type) eksik.")
        val type = PluginType.fromWire(typeWire)
            ?: return@guarded err(
                "Bilinmeyen eklenti türü: ${typeWire.take(40)}. Bu sürüm bu eklentiyi çalıştıramaz.",
            )

        // A missing or non-object source becomes null and gives the "missing" message; an object
        // that fails sourceField passes its Err through unchanged.
        val source = when (val s = obj["source"].jsonObj()?.let { sourceField(it) }) {
            null -> return@guarded err("Kaynak bilgisi (source) eksik.")
            else -> when (s) {
                is PluginParse.Ok -> s.value
                is PluginParse.Err -> return@guarded s
            }
        }
        // Runs after type is known, because the type decides which config keys are allowed and
        // required.
        val config = when (val c = configField(obj["config"], type)) {
            is PluginParse.Err -> return@guarded c
            is PluginParse.Ok -> c.value
        }
        val minApp = obj.intField("minAppVersionCode")?.takeIf { it >= 1 }
            ?: return@guarded err("En düşük uygulama sürümü (minAppVersionCode) geçersiz.")
        // An absent key and an explicit JSON null both mean no upper bound; any other value must
        // be a valid Int not below minApp, so min 30 with max 29 fails and max 30 passes.
        val maxApp = if (obj.containsKey("maxAppVersionCode") && obj["maxAppVersionCode"] != null) {
            val max = obj.intField("maxAppVersionCode")
                ?: return@guarded err("En yüksek uygulama sürümü (maxAppVersionCode) geçersiz.")
            if (max < minApp) return@guarded err("En yüksek uygulama sürümü (maxAppVersionCode) geçersiz.")
            max
        } else {
            null
        }

        PluginParse.Ok(
            PluginManifest(schema, id, name, description, version, versionCode, type,
                source, config, minApp, maxApp),
        )
    }

    // ---- Katalog belgesi -----------------------------------------------------

    fun parseCatalog(text: String, allowedManifestPrefixes: List<String>): PluginParse<PluginCatalog> = guarded {
        val root = MiniJson.parse(text)
        credentialKeyIn(root)?.let {
            return@guarded PluginParse.Err("Katalog kimlik bilgisi alanı içeremez: $it")
        }
        val obj = root.jsonObj()
            ?: return@guarded err("Katalog bir JSON nesnesi değil.")

        val schema = obj.intField("schema")
            ?: return@guarded err("Katalog şeması (schema) eksik.")
        if (schema != SCHEMA) {
            return@guarded err(
                "Katalog şeması ($schema) bu sürümle uyumsuz; uygulamayı güncelleyin.",
            )
        }
        // Read as a raw Long rather than through intField, so values above Int.MAX_VALUE are
        // accepted; it must be at least 1.
        val catalogVersion = (obj["catalogVersion"] as? Long)?.takeIf { it >= 1 }
            ?: return@guarded err("Katalog sürümü (catalogVersion) geçersiz.")

        val list = obj["plugins"].jsonArr()
            ?: return@guarded err("Katalogda eklenti listesi (plugins) yok.")
        if (list.size > MAX_CATALOG_ITEMS) {
            return@guarded err("Katalogda çok fazla eklenti var (en çok $MAX_CATALOG_ITEMS).")
        }

        val items = ArrayList<PluginCatalogItem>(list.size)
        // Holds the ids seen so far; the second entry with the same id is the one rejected. Errors
        // before the id is known use the 1-based position i + 1.
        val ids = HashSet<String>()
        for ((i, element) in list.withIndex()) {
            val e = element.jsonObj()
                ?: return@guarded err("Katalog kaydı ${i + 1} bir nesne değil.")
            val id = e.idField()
                ?: return@guarded err("Katalog kaydı ${i + 1}: kimlik (id) geçersiz.")
            if (!ids.add(id)) {
                return@guarded err("Katalogda aynı kimlik iki kez var: $id")
            }
            val name = e.text("name", MAX_NAME)
                ?: return@guarded err("$id: ad geçersiz.")
            val description = e.text("description", MAX_DESCRIPTION, allowBlank = true)
                ?: return@guarded err("$id: açıklama geçersiz.")
            val version = (e["version"] as? String)?.takeIf { VERSION.matches(it) }
                ?: return@guarded err("$id: sürüm geçersiz.")
            val versionCode = e.intField("versionCode")?.takeIf { it >= 1 }
                ?: return@guarded err("$id: sürüm numarası geçersiz.")
            // Only the format is checked here (1 to 40 lowercase letters, digits or hyphens), not
            // PluginType.fromWire, so a catalog can list types this build cannot run.
            val type = (e["type"] as? String)?.takeIf { it.length in 1..40 && it.all { c -> c in 'a'..'z' || c in '0'..'9' || c == '-' } }
                ?: return@guarded err("$id: tür (type) geçersiz.")
            val publisher = e.text("publisher", MAX_PUBLISHER)
                ?: return@guarded err("$id: yayımlayan (publisher) geçersiz.")
            val manifestUrl = e["manifestUrl"] as? String
                ?: return@guarded err("$id: belge adresi (manifestUrl) yok.")
            if (!isAllowedUrl(manifestUrl, allowedManifestPrefixes)) {
                return@guarded err("$id: belge adresi izinli kaynakların dışında.")
            }
            // Kept in lowercase whatever case the catalog uses.
            val sha256 = (e["sha256"] as? String)?.takeIf { PluginCrypto.isSha256Hex(it) }
                ?.lowercase(Locale.ROOT)
                ?: return@guarded err("$id: SHA-256 özeti geçersiz.")
            // Accepts 1 to 65536 bytes, the manifest size limit.
            val sizeBytes = e.intField("sizeBytes")?.takeIf { it in 1..MAX_MANIFEST_BYTES }
                ?: return@guarded err("$id: belge boyutu (sizeBytes) geçersiz.")

            items.add(
                PluginCatalogItem(id, name, description, version, versionCode, type, publisher,
                    manifestUrl, sha256, sizeBytes),
            )
        }
        // Items keep the order of the catalog array.
        PluginParse.Ok(PluginCatalog(schema, catalogVersion, items))
    }

    // ---- Yardımcılar ---------------------------------------------------------

    /**
     * Bir içerik adresinin izinli bir kaynak önekiyle başlayıp başlamadığını
     * ve üst-dizin çıkışı (path traversal) içermediğini denetler.
     */
    fun isAllowedUrl(url: String, allowedPrefixes: List<String>): Boolean {
        if (UrlSafety.check(url) != UrlSafety.Verdict.Safe) return false
        // A plain text test: dot segments, backslashes and every percent sign are refused, so
        // encoded forms such as "%2e%2e" cannot get past it.
        if (url.contains("/../") || url.contains("/./") || url.contains('\\') || url.contains('%')) {
            return false
        }
        return allowedPrefixes.any { prefix ->
            prefix.startsWith("https://") && prefix.endsWith("/") &&
                url.startsWith(prefix) && url.length > prefix.length
        }
    }

    /** Düğümde (iç içe) herhangi bir kimlik bilgisi anahtarı varsa onu döndürür, yoksa null. */
    fun credentialKeyIn(node: Any?, depth: Int = 0): String? {
        // Below 32 levels of nesting the scan stops and reports nothing for deeper nodes.
        if (depth > 32) return null
        when (node) {
            is Map<*, *> -> for ((k, v) in node) {
                // Non-string keys are skipped, but their values are still not scanned.
                val key = k as? String ?: continue
                // Hyphens and underscores are removed, so "Access_Token" and "api-key" become
                // "accesstoken" and "apikey".
                val normalized = key.lowercase(Locale.ROOT).replace("-", "").replace("_", "")
                // Returns the key as written, cut to 40 characters, for the error message.
                if (normalized in CREDENTIAL_KEYS) return key.take(40)
                credentialKeyIn(v, depth + 1)?.let { return it }
            }
            is List<*> -> for (v in node) credentialKeyIn(v, depth + 1)?.let { return it }
        }
        return null
    }

    private fun sourceField(o: Map<String, Any?>): PluginParse<PluginSource> {
        val publisher = o.text("publisher", MAX_PUBLISHER)
            ?: return err("Yayımlayan (source.publisher) geçersiz.")
        val homepage = o["homepage"] as? String
            ?: return err("Ana sayfa (source.homepage) eksik.")
        if (UrlSafety.check(homepage) != UrlSafety.Verdict.Safe) {
            return err("Ana sayfa adresi güvenli bir https adresi değil.")
        }
        // Optional: absent or null leaves terms null, while a non-string value is an error.
        val terms = o["terms"]?.let {
            it as? String ?: return err("Kullanım koşulları (source.terms) geçersiz.")
        }
        if (terms != null && UrlSafety.check(terms) != UrlSafety.Verdict.Safe) {
            return err("Kullanım koşulları adresi güvenli bir https adresi değil.")
        }
        return PluginParse.Ok(PluginSource(publisher, homepage, terms))
    }

    /**
     * Yapılandırma haritasını türün şemasına göre doğrular: izinli alanlar, zorunlu
     * alanların varlığı ve PeerTube sunucu adının herkese açık olması. Dönüş haritada
     * yalnızca şemadaki alanlar kalır.
     */
    private fun configField(raw: Any?, type: PluginType): PluginParse<Map<String, String>> {
        // An absent config becomes an empty map, so a type with required keys still fails the
        // required-key check below.
        val map = when (raw) {
            null -> emptyMap<String, Any?>()
            is Map<*, *> -> raw.jsonObj()
                ?: return err("Yapılandırma (config) geçersiz.")
            else -> return err("Yapılandırma (config) bir nesne değil.")
        }
        val result = LinkedHashMap<String, String>()
        for ((k, v) in map) {
            if (k !in type.allowedConfig) {
                return err("Bu eklenti türünde izin verilmeyen yapılandırma alanı: ${k.take(40)}")
            }
            // Values are not trimmed: they must be non-empty strings of at most 255 characters
            // with no control characters.
            val s = v as? String ?: return err("Yapılandırma alanı metin değil: $k")
            if (s.isEmpty() || s.length > MAX_CONFIG_VALUE || s.any { it.isISOControl() }) {
                return err("Yapılandırma alanı geçersiz: $k")
            }
            result[k] = s
        }
        // Checked after all keys are read, so an unknown key is reported before a missing one.
        for (required in type.requiredConfig) {
            if (required !in result) return err("Zorunlu yapılandırma alanı eksik: $required")
        }
        if (type == PluginType.PEERTUBE) {
            // getValue throws if host is absent, and guarded turns that into a generic Err.
            val host = result.getValue("host")
            if (!HOSTNAME.matches(host)) {
                return err("PeerTube sunucu adı geçersiz (yalnız alan adı yazılır, https:// yazılmaz).")
            }
            // The bare host is wrapped in an https URL so that UrlSafety.checkHost can judge it.
            if (UrlSafety.checkHost("https://$host/") != UrlSafety.Verdict.Safe) {
                return err("PeerTube sunucu adı güvenli değil (yerel ağ/özel adres).")
            }
        }
        return PluginParse.Ok(result)
    }

    private fun Map<String, Any?>.idField(): String? =
        (this["id"] as? String)?.takeIf { ID.matches(it) }

    /** Bir anahtarı yalnızca Int aralığındaki negatif olmayan bir tam sayı olarak al. */
    private fun Map<String, Any?>.intField(key: String): Int? {
        // MiniJson integers arrive as Long; doubles, strings and null give null.
        val v = this[key] as? Long ?: return null
        // -1 and 3000000000 both give null; 0 is accepted.
        return if (v < 0 || v > Int.MAX_VALUE) null else v.toInt()
    }

    private fun Map<String, Any?>.text(key: String, max: Int, allowBlank: Boolean = false): String? {
        // Trimmed first, so the emptiness and length limits apply to the trimmed text.
        val s = (this[key] as? String)?.trim() ?: return null
        if (s.isEmpty() && !allowBlank) return null
        if (s.length > max) return null
        // Newline is the only control character allowed; a tab is refused.
        if (s.any { it.isISOControl() && it != '\n' }) return null
        return s
    }

    private fun err(reason: String): PluginParse.Err = PluginParse.Err(reason)

    /** Ayrıştırma + doğrulamayı koşturup beklenmedik her hatayı güvenli bir [PluginParse.Err]'e çevirir. */
    private inline fun <T> guarded(block: () -> PluginParse<T>): PluginParse<T> = try {
        // return@guarded in the callers leaves this lambda, and its value becomes the result.
        block()
    } catch (e: MiniJson.JsonException) {
        // The parser message is cut to 80 characters.
        PluginParse.Err("Bozuk JSON: ${e.message?.take(80) ?: "ayrıştırılamadı"}")
    } catch (e: Exception) {
        // Only the exception class name is shown, not its message.
        PluginParse.Err("Belge okunamadı (${e.javaClass.simpleName}).")
    }
}
