/*
 * Keeps a size-capped, ordered list of managed sources in memory and writes the whole list,
 * together with the ids of applied one-time migrations, to the injected store after each change
 * that succeeds. Public mutators are synchronized: they find the item by id, check permissions
 * and, where relevant, validate the name and URL and reject duplicates, then replace the item and
 * persist. Construction runs load, which seeds defaults, adds newly bundled providers and runs
 * one-time site migrations. urlKey is the only equality rule used for duplicates, restores and
 * migrations.
 */
package com.eltedor.silatvpro.provider

import java.net.URI
import java.util.UUID

/**
 * Sınırlı, doğrulamalı kaynak deposu.
 * [SourceStore] ve saat/id üretici enjekte edilir.
 */
class SourceRegistry(
    private val store: SourceStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val idGen: () -> String = { "user-" + UUID.randomUUID().toString().take(8) },
) {
    // Insertion order is kept and is the order that list() and the store see.
    private val items = mutableListOf<ManagedSource>()
    // Ids of one-time migrations already applied; they are persisted with the items, so each
    // migration runs at most once per store.
    private val migrations = mutableSetOf<String>()

    /** Bozuk kayıtlar nedeniyle elenen öğe sayısı; depo hiç okunamadıysa -1. */
    var droppedOnLoad: Int = 0
        private set

    // Loading happens in the constructor, so building a registry may already write to the store.
    init { load() }

    // Returns a copy, so callers cannot change the registry through it and do not see later
    // changes.
    @Synchronized fun list(): List<ManagedSource> = items.toList()

    @Synchronized fun get(id: String): ManagedSource? = items.find { it.id == id }

    // An unknown id counts as disabled.
    @Synchronized fun isEnabled(id: String): Boolean = get(id)?.enabled == true

    @Synchronized fun add(name: String, url: String): RegistryResult<ManagedSource> {
        // The cap is checked before validation, so once 50 items are stored even invalid input
        // gets LIMIT.
        if (items.size >= MAX_SOURCES)
            return err(RegistryResult.Code.LIMIT, "En fazla $MAX_SOURCES kaynak eklenebilir.")
        val cleanName = when (val v = validateName(name)) {
            is RegistryResult.Err -> return v
            is RegistryResult.Ok -> v.value
        }
        val cleanUrl = when (val v = validateUrl(url)) {
            is RegistryResult.Err -> return v
            is RegistryResult.Ok -> v.value
        }
        dupOf(cleanUrl, null)?.let {
            return err(RegistryResult.Code.DUPLICATE, "Bu adres zaten ekli: ${it.name}.")
        }
        val created = ManagedSource(
            id = uniqueId(),
            name = cleanName,
            url = cleanUrl,
            kind = ManagedSource.Kind.WEB,
        )
        items += created
        persist()
        return RegistryResult.Ok(created)
    }

    @Synchronized fun update(id: String, name: String, url: String): RegistryResult<ManagedSource> {
        // Both update and delete check the flags on the stored item, not on the input.
        val src = get(id) ?: return err(RegistryResult.Code.NOT_FOUND, "Kaynak bulunamadı.")
        if (!src.editable)
            return err(RegistryResult.Code.NOT_EDITABLE, "Bu kaynağın adı/adresi değiştirilemez.")
        val cleanName = when (val v = validateName(name)) {
            is RegistryResult.Err -> return v
            is RegistryResult.Ok -> v.value
        }
        val cleanUrl = when (val v = validateUrl(url)) {
            is RegistryResult.Err -> return v
            is RegistryResult.Ok -> v.value
        }
        // Excluding this item's own id lets an update keep its current address.
        dupOf(cleanUrl, id)?.let {
            return err(RegistryResult.Code.DUPLICATE, "Bu adres zaten ekli: ${it.name}.")
        }
        val urlChanged = urlKey(cleanUrl) != urlKey(src.url)
        val upd = src.copy(
            name = cleanName,
            url = cleanUrl,
            reachability = if (urlChanged) Reachability.UNCHECKED else src.reachability,
        )
        replace(upd)
        persist()
        return RegistryResult.Ok(upd)
    }

    // No editable check here, so sources that cannot be edited can still be switched on or off.
    @Synchronized fun setEnabled(id: String, enabled: Boolean): RegistryResult<ManagedSource> {
        val src = get(id) ?: return err(RegistryResult.Code.NOT_FOUND, "Kaynak bulunamadı.")
        val upd = src.copy(enabled = enabled)
        replace(upd)
        persist()
        return RegistryResult.Ok(upd)
    }

    @Synchronized fun delete(id: String): RegistryResult<ManagedSource> {
        val src = get(id) ?: return err(RegistryResult.Code.NOT_FOUND, "Kaynak bulunamadı.")
        if (!src.deletable)
            return err(RegistryResult.Code.NOT_EDITABLE, "Bu kaynak silinemez; yalnızca devre dışı bırakılabilir.")
        items.remove(src)
        persist()
        return RegistryResult.Ok(src)
    }

    @Synchronized fun recordCheck(id: String, result: Reachability): RegistryResult<ManagedSource> {
        val src = get(id) ?: return err(RegistryResult.Code.NOT_FOUND, "Kaynak bulunamadı.")
        // A timestamp supplied by the caller is kept; only a null one is filled from the injected
        // clock.
        val upd = src.copy(reachability = result.copy(checkedAtMs = result.checkedAtMs ?: clock()))
        replace(upd)
        persist()
        return RegistryResult.Ok(upd)
    }

    /**
     * Eksik varsayılan kaynakları geri ekler (kimliği veya adresi mevcut bir öğeyle
     * çakışanlar atlanır). Eklenen öğe sayısını döner.
     */
    @Synchronized fun restoreDefaults(): Int {
        var added = 0
        for (def in defaultSources()) {
            // A default is also skipped when a user item already has the same address key, so
            // restoring never creates duplicates.
            if (items.any { it.id == def.id || urlKey(it.url) == urlKey(def.url) }) continue
            items += def
            added++
        }
        // Nothing is written when every default is already present.
        if (added > 0) persist()
        return added
    }

    // --- Doğrulama ---

    fun validateName(raw: String): RegistryResult<String> {
        // Control characters become spaces, then runs of whitespace collapse, for example "
        // My\tSite\n" becomes "My Site"; the length limit applies to this cleaned text.
        val clean = raw.map { if (it.isISOControl()) ' ' else it }.joinToString("").trim().replace(Regex("\\s+"), " ")
        if (clean.isEmpty())
            return err(RegistryResult.Code.INVALID_NAME, "Kaynak adı boş olamaz.")
        if (clean.length > MAX_NAME)
            return err(RegistryResult.Code.INVALID_NAME, "Kaynak adı en fazla $MAX_NAME karakter olabilir.")
        return RegistryResult.Ok(clean)
    }

    fun validateUrl(raw: String): RegistryResult<String> {
        var u = raw.trim()
        if (u.isEmpty())
            return err(RegistryResult.Code.INVALID_URL, "Adres boş olamaz.")
        // Şema yoksa https varsayılır.
        if (!Regex("^[A-Za-z][A-Za-z0-9+.-]*:(?!\\d)").containsMatchIn(u)) u = "https://$u"
        val scheme = u.substringBefore(':').lowercase()
        if (scheme == "http")
            return err(
                RegistryResult.Code.INVALID_URL,
                "http:// adresleri kabul edilmez (şifresiz bağlantı). Adresi https:// ile girin; çoğu site https destekler.")
        if (scheme != "https")
            return err(RegistryResult.Code.INVALID_URL, "Yalnızca https:// ile başlayan web adresleri kabul edilir.")
        // UrlSafety is the last gate, reached only by https URLs.
        return when (val v = UrlSafety.check(u)) {
            is UrlSafety.Verdict.Unsafe -> err(RegistryResult.Code.INVALID_URL, "Adres kabul edilmedi: ${v.reason}")
            is UrlSafety.Verdict.Safe -> RegistryResult.Ok(u)
        }
    }

    // --- internals ---

    private fun err(code: RegistryResult.Code, msg: String) = RegistryResult.Err(code, msg)

    // Does nothing for an unknown id; every caller has already found the item with get.
    private fun replace(upd: ManagedSource) {
        val idx = items.indexOfFirst { it.id == upd.id }
        if (idx >= 0) items[idx] = upd
    }

    private fun dupOf(url: String, exceptId: String?): ManagedSource? {
        val key = urlKey(url)
        return items.firstOrNull { it.id != exceptId && urlKey(it.url) == key }
    }

    // Draws again until the id is unused by any current item.
    private fun uniqueId(): String {
        var id = idGen()
        while (items.any { it.id == id }) id = idGen()
        return id
    }

    // Every call rewrites the whole list and the whole migration set.
    private fun persist() {
        store.write(SourceRegistryJson.encode(items, migrations))
    }

    private fun load() {
        val raw = store.read()
        if (raw.isNullOrBlank()) {
            items += defaultSources()           // boş depo → varsayılanlar
            migrations += ALL_SITE_MIGRATIONS
            persist()
            return
        }
        val res = SourceRegistryJson.decode(raw)
        // The unreadable data stays in the store only until the next successful mutation persists
        // over it.
        if (res == null) {
            // Okunamayan depo: varsayılanlara dönülür ve tüm göçler uygulanmış sayılır.
            // Bu durumda depoya yazılmaz.
            droppedOnLoad = -1
            items += defaultSources()
            migrations += ALL_SITE_MIGRATIONS
            return
        }
        items += res.sources
        droppedOnLoad = res.dropped
        migrations += res.migrations
        // Sonradan eklenen paketli sağlayıcıları, kimliği veya providerId'si
        // mevcut bir öğeyle çakışmıyorsa ekle.
        val newBundled = defaultSources().filter { it.kind == ManagedSource.Kind.PROVIDER }
        var gained = false
        for (bd in newBundled) {
            if (items.any {
                    it.id == bd.id ||
                        (it.providerId != null && it.providerId == bd.providerId)
                }
            ) continue
            items += bd
            gained = true
        }

        // Tohumlanmış web siteleri kaldırılır ve STARTER_SITES_V416 listesiyle yeniden
        // tohumlanır; kullanıcının eklediği öğelere (seeded=false) dokunulmaz. Tek seferlik.
        if (MIG_SITES_V416 !in migrations) {
            items.removeAll {
                it.kind == ManagedSource.Kind.WEB && it.seeded
            }
            for (sid in SourceCatalog.STARTER_SITES_V416) {
                val e = SourceCatalog.byId(sid) ?: continue
                // The cap is checked before each seeded site, so reseeding stops early when the
                // list is full.
                if (items.size >= MAX_SOURCES) break
                if (items.any { it.id == e.id || SourceRegistry.urlKey(it.url) == SourceRegistry.urlKey(e.url) }) continue
                items += ManagedSource(
                    id = e.id, name = e.name, url = e.url,
                    kind = ManagedSource.Kind.WEB, enabled = true, seeded = true,
                )
            }
            migrations += ALL_SITE_MIGRATIONS
            gained = true
        }

        // Emekliye ayrılan başlangıç siteleri, kimlik veya adres eşleşmesiyle kaldırılır;
        // yalnızca tohumlanmış kayıtlar etkilenir. Tek seferlik.
        if (MIG_REMOVE_DIZIPAL_V417 !in migrations) {
            // Retired entries are matched both by their id keys and by the urlKey of their
            // addresses, so a seeded copy stored under another id is still removed.
            val staleSourceUrls = SourceCatalog.RETIRED_STARTER_SITES_V417
                .values
                .map(SourceRegistry.Companion::urlKey)
                .toSet()
            items.removeAll {
                it.kind == ManagedSource.Kind.WEB &&
                    it.seeded &&
                    (
                        SourceCatalog.RETIRED_STARTER_SITES_V417.keys.contains(it.id) ||
                            SourceRegistry.urlKey(it.url) in staleSourceUrls
                        )
            }
            migrations += MIG_REMOVE_DIZIPAL_V417
            gained = true
        }
        // All changes made during load are written in a single store write.
        if (gained) persist()
    }

    companion object {
        const val MAX_SOURCES = 50
        const val MAX_NAME = 60

        // Tek seferlik site göçlerinin kimlikleri.
        const val MIG_REMOVE_DIZIPAL_V417 = "remove-dizipal-v417"

        const val MIG_SITES_V416 = "sites-v416"

        const val MIG_BELGESELX_V47 = "belgeselx-v47"

        const val MIG_SIX_SITES_V44 = "six-sites-v44"

        /**
         * Fresh or unreadable stores mark all of these as applied, so the migrations only run on
         * stores saved before each one existed.
         */
        val ALL_SITE_MIGRATIONS: List<String> =
            listOf(MIG_SIX_SITES_V44, MIG_BELGESELX_V47, MIG_SITES_V416, MIG_REMOVE_DIZIPAL_V417)

        /**
         * Eşsizlik anahtarı: şema, `www.` ve sondaki `/` önemsiz. Böylece
         * `https://example.com` ve `https://www.example.com/` aynı kaynak sayılır.
         */
        fun urlKey(url: String): String {
            return try {
                val u = URI(url.trim())
                val host = (u.host ?: "").lowercase().removePrefix("www.")
                val path = (u.path ?: "").trimEnd('/')
                val query = u.rawQuery?.let { "?$it" } ?: ""
                "$host$path$query"
            } catch (_: Exception) {
                // If parsing fails, the key is the whole trimmed, lowercased string, scheme
                // included.
                url.trim().lowercase()
            }
        }

        /**
         * Paketli varsayılanlar: sağlayıcı kimliği olan lisanslı-arama girdileri ve
         * katalogdaki tüm web sayfası girdileri.
         */
        fun defaultSources(): List<ManagedSource> {
            // Provider entries come first, then web pages; entries without a providerId are left
            // out.
            val list = mutableListOf<ManagedSource>()
            // Lisanslı-arama sağlayıcıları (yalnızca providerId'si olanlar).
            SourceCatalog.ofType(SourceType.LICENSED_SEARCH).forEach { e ->
                e.providerId?.let {
                    list += ManagedSource(
                        id = e.id, name = e.name, url = e.url,
                        kind = ManagedSource.Kind.PROVIDER, enabled = true, providerId = it, seeded = true,
                    )
                }
            }
            // Katalogdaki web sayfaları.
            SourceCatalog.ofType(SourceType.WEB_PAGE).forEach { e ->
                list += ManagedSource(
                    id = e.id, name = e.name, url = e.url,
                    kind = ManagedSource.Kind.WEB, enabled = true, seeded = true,
                )
            }
            return list
        }
    }
}
