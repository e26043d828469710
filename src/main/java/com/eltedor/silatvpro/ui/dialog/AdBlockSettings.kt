/*
 * Builds the ad-blocking settings section in Turkish or English, as chosen by lang.
 * AdBlockSettingsContent reads the engine's switch, list counts and disabled sites straight from
 * the engine rather than from Compose state. Every action that changes engine or diagnostics state
 * therefore increments tick, which reruns the key(tick) block so those values are read again.
 * Downloads run in a remembered coroutine scope with the network work on Dispatchers.IO. A single
 * updatingId per section admits one download at a time and swaps that button's label to a progress
 * text. The full view also embeds FilterListSettingsSection, which keeps its own tick, updatingId
 * and message and hands the same engine to FilterListHolder for rebuilds.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.provider.AdBlockDomains
import com.eltedor.silatvpro.provider.AdBlockSources
import com.eltedor.silatvpro.provider.AdDiagnostics
import com.eltedor.silatvpro.provider.AdBlockEngine
import com.eltedor.silatvpro.provider.AdListUpdate
import com.eltedor.silatvpro.provider.filter.FilterListUpdate
import com.eltedor.silatvpro.provider.platform.FilterListHolder
import com.eltedor.silatvpro.provider.platform.AdBlockHolder
import com.eltedor.silatvpro.provider.platform.SourceRegistryHolder
import com.eltedor.silatvpro.ui.components.TvActionButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reklam engelleme ayarları bölümü.
 *
 * compact modda yalnız açma/kapama düğmesi ve "Ayarlar > Ağ" yönlendirmesi
 * gösterilir; aksi halde liste indirme/güncelleme, tanı günlüğü ve site
 * istisnaları da burada yönetilir.
 */
@Composable
fun AdBlockSettingsContent(
    lang: Lang,
    compact: Boolean = false,
) {
    val context = LocalContext.current
    // Fetched once and kept by remember, so recompositions reuse the same engine instance instead
    // of calling AdBlockHolder.get again.
    val engine = remember { AdBlockHolder.get(context) }
    val scope = rememberCoroutineScope()
    // tick carries no meaning beyond changing. Each increment gives key(tick) a new key, and
    // because tick is read in this body, the whole function recomposes.
    var tick by remember { mutableIntStateOf(0) }
    // Holds the id of the list being downloaded, or null when idle. While it is non-null, every
    // download button's click does nothing, and the matching button shows the downloading label.
    var updatingId by remember { mutableStateOf<String?>(null) }
    // Holds the last result text. Actions clear it to null when they start, and it is shown under
    // the list buttons only in the full view.
    var message by remember { mutableStateOf<String?>(null) }

    // These are plain reads, not observed state, so they refresh only when a tick increment
    // recomposes this function.
    val enabled = engine.getEnabled()
    val disabledSites = engine.sitesDisabled()

    // tick değişince bölüm yeniden kurulur — aksi halde durum göstergesi/liste güncellenmez.
    key(tick) {
    // The click re-reads engine.getEnabled() instead of using the captured enabled value, clears
    // any old message and bumps tick so the label flips. In compact mode the check mark is hidden.
    TvActionButton(
        text = "🛡 " + pick(lang, "Reklam engelleme: ", "Ad blocking: ") +
            if (enabled) pick(lang, "AÇIK", "ON") else pick(lang, "KAPALI", "OFF"),
        onClick = { engine.setEnabled(!engine.getEnabled()); message = null; tick++ },
        modifier = Modifier.fillMaxWidth(),
        showCheck = !compact,
    )
    // Compact mode shows only the toggle and a pointer to the network settings. The description,
    // lists, filter lists, diagnostics and site exceptions all live in the else branch.
    if (compact) {
        Text(
            pick(lang, "Ayrıntılar ve liste güncelleme: Ayarlar > Ağ", "Details and list update: Settings > Network"),
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
    Text(
        text = pick(
            lang,
            "Uygulama içi tarayıcıda, bilinen reklam/izleme alan adlarına giden " +
                "üçüncü taraf istekleri ve reklam yönlendirmelerini/açılır pencerelerini " +
                "engeller. Açıkken sayfaya yalnız görünmez reklam katmanlarını gizleyen " +
                "uygulamanın sabit küçük betiği eklenir; sitenin kendi alan adına, videoya " +
                "ve oynatıcıya dokunulmaz. Bir sitede video bozulursa tarayıcının üst " +
                "çubuğundaki 🛡 düğmesiyle o site için kapatın. Reklam siteyle aynı alan adından geliyorsa engellenmez.",
            "In the in-app browser, blocks third-party requests to known ad/tracking " +
                "domains and ad redirects/pop-ups. When on, only the app's own small " +
                "fixed script that hides invisible ad layers is added to the page; the " +
                "site's own domain, video and player are not touched. If video breaks on " +
                "a site, turn the filter off for that site with the 🛡 button in the " +
                "browser's top bar. Ads served from the site's own domain are not blocked.",
        ),
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(8.dp))
    // The total comes from engine.listSize as reported and is not summed here. The downloaded part
    // appears only when downloadedCount > 0. For example, listSize 5200, 1200 bundled and 4000
    // downloaded reads "List: 5200 domains (built-in 1200 + downloaded 4000)".
    Text(
        text = pick(lang, "Liste: ", "List: ") + "${engine.listSize}" +
            pick(lang, " alan adı (gömülü ", " domains (built-in ") + AdBlockDomains.BUNDLED.size +
            (if (engine.downloadedCount > 0) pick(lang, " + indirilen ", " + downloaded ") + engine.downloadedCount else "") +
            ")" +
            // İndirilen liste henüz yüklenmemişse bunu belirt.
            if (!engine.listsReady) pick(
                lang, " · indirilen liste arka planda yükleniyor…",
                " · downloaded list is loading in the background…",
            ) else "",
        style = MaterialTheme.typography.bodySmall,
    )
    // Her sabitlenmiş liste için indir/güncelle düğmesi ve kaynak bilgisi.
    AdBlockSources.LISTS.forEach { source ->
        Spacer(Modifier.height(8.dp))
        // count > 0 decides both the Update versus Download wording and whether the source text
        // below reports installed domains or "Not installed."
        val count = engine.listCount(source.id)
        TvActionButton(
            text = "⬇ " + when {
                // The progress label takes precedence for the list being fetched. Other lists keep
                // their normal labels, but their clicks are ignored until updatingId returns to
                // null.
                updatingId == source.id -> pick(lang, "İndiriliyor…", "Downloading…")
                count > 0 -> pick(lang, "Güncelle: ", "Update: ") + source.name
                else -> pick(lang, "İndir: ", "Download: ") + source.name
            },
        onClick = {
            if (updatingId == null) {
                // Set before the coroutine is launched, so a second click arriving before it
                // starts already finds a busy state.
                updatingId = source.id
                message = null
                scope.launch {
                    // Any exception from updateFromRemote becomes an AdListUpdate.Failed with a
                    // fixed message, so the when below always receives a value and the current
                    // list text stays as it was.
                    val update = try {
                        withContext(Dispatchers.IO) {
                            engine.updateFromRemote(SourceRegistryHolder.fetcher, source)
                        }
                    } catch (_: Exception) {
                        // Beklenmeyen hata (bozuk TLS/soket vb.): sistemi düşürme.
                        AdListUpdate.Failed(
                            pick(lang, "Liste indirilemedi. Mevcut liste korundu.", "The list could not be downloaded. The current list was kept."),
                        )
                    }
                    // Updated reports the count the engine returned. Rejected and Failed show
                    // their reason text, which for Failed may be the fallback built just above.
                    message = when (update) {
                        is AdListUpdate.Updated -> pick(lang, "${source.name}: ${update.count} alan adı yüklendi.", "${source.name}: ${update.count} domains loaded.")
                        is AdListUpdate.Rejected -> update.reason
                        is AdListUpdate.Failed -> update.reason
                    }
                    // Cleared only after the message is set. The tick increment that follows
                    // re-reads listCount and listVersionOf, so the button wording and installed
                    // count match the result.
                    updatingId = null
                    tick++
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        )
        // Appends the installed count and, only when listVersionOf returns a non-empty string,
        // that version in parentheses. For example, count 4000 with version v2 yields " Installed:
        // 4000 domains (v2)", and count 0 yields " Not installed."
        Text(
            pick(lang, "Kaynak: ", "Source: ") + source.homepage +
                pick(lang, " · Lisans: ", " · License: ") + source.license + " · " + source.version + pick(
                lang,
                ". İsteğe bağlı; uygulamaya gömülü değildir, siz indirdiğinizde bu kaynaktan alınır. Belirli bir sürüme sabitlenmiştir; SHA-256 özeti ve dosya boyutu doğrulanır, uyuşmazsa kullanılmaz. Hiçbir kod çalıştırılmaz.",
                ". Optional; not bundled with the app, fetched from this source when " +
                    "you download it. Pinned to one version; SHA-256 and file size are " +
                    "verified, otherwise it is not used. No code is run.",
            ) + if (count > 0)
                pick(lang, " Yüklü: ", " Installed: ") + "$count" +
                    pick(lang, " alan adı", " domains") +
                    (engine.listVersionOf(source.id).takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: "")
            else pick(lang, " Yüklü değil.", " Not installed."),
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    }
    message?.let {
        Text(it, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
    }
    // Receives the same engine instance, so filter-list rebuilds act on the engine whose switch
    // and domain lists this section shows.
    FilterListSettingsSection(lang = lang, engine = engine)

    // --- Tanılama: sorun bildirme için isteğe bağlı günlük -----------------
    Spacer(Modifier.height(8.dp))
    // Read from AdDiagnostics rather than the engine. The toggle below writes through
    // AdBlockHolder.setDiagnostics with the context and re-reads isEnabled at click time, not this
    // captured value.
    val diagnosticsOn = AdDiagnostics.isEnabled()
    TvActionButton(
        text = "🔎 " + pick(lang, "Tanı günlüğü: ", "Diagnostic log: ") +
            if (diagnosticsOn) pick(lang, "AÇIK", "ON") else pick(lang, "KAPALI", "OFF"),
        onClick = {
            AdBlockHolder.setDiagnostics(context, !AdDiagnostics.isEnabled())
            tick++
        },
        modifier = Modifier.fillMaxWidth(),
    )
    Text(
        pick(
            lang,
            "Sorun bildirmek için: tarayıcıda her sayfa için Logcat'e (etiket SilaAdTani) " +
                "tek satır yazar — yalnız üçüncü taraf ALAN ADLARI, sayıları ve " +
                "açılır pencere/yönlendirme hedeflerinin alan adı. Tam adres, parola, token " +
                "veya kişisel veri yazılmaz. 24 saat sonra kendiliğinden kapanır.",
            "For troubleshooting: writes one Logcat line per page (tag SilaAdTani) — only " +
                "third-party DOMAIN NAMES, counts and the domain of pop-up/redirect targets. No " +
                "full addresses, passwords, tokens or personal data. Turns itself off after 24 hours.",
        ),
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    // The exceptions block appears only when at least one site has the filter turned off. Host
    // names are sorted only for display.
    if (disabledSites.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(
            pick(lang, "Filtresi kapatılan siteler: ", "Sites with the filter turned off: ") + disabledSites.sorted().joinToString(", "),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(4.dp))
        TvActionButton(
            text = "↩ " + pick(lang, "Site istisnalarını sıfırla", "Reset site exceptions"),
            onClick = {
                disabledSites.forEach { engine.setSiteEnabled("https://$it/", true) }
                tick++
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    }
    }
}

/**
 * Filtre listeleri (EasyList vb.): liste başına aç/kapa (motor arka planda yeniden derlenir)
 * ve indir/güncelle (SHA-256 ve boyut doğrulanır, ardından motor yeniden derlenir).
 */
@Composable
private fun FilterListSettingsSection(lang: Lang, engine: AdBlockEngine) {
    val context = LocalContext.current
    // The manager is remembered like the engine above. Its statuses list drives the rows, while
    // each row queries the enable switch and install state separately.
    val manager = remember { FilterListHolder.manager(context) }
    val scope = rememberCoroutineScope()
    var tick by remember { mutableIntStateOf(0) }
    var updatingId by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    key(tick) {
        Spacer(Modifier.height(12.dp))
        Text(pick(lang, "Filtre listeleri", "Filter lists"), style = MaterialTheme.typography.titleSmall)
        // Builds one row per status entry: a toggle, a download button and a source line.
        manager.statuses.forEach { st ->
            val src = st.source
            // statuses change only with a rebuild; the switch and the files are read directly
            val on = manager.isEnabled(src.id)
            val installed = manager.isInstalled(src.id)
            Spacer(Modifier.height(8.dp))
            // The click flips the switch, starts a background rebuild without waiting for it and
            // bumps tick. Only the switch label is sure to change at once; the rule counts follow
            // from statuses after the rebuild.
            TvActionButton(
                text = src.name + ": " + if (on) pick(lang, "AÇIK", "ON") else pick(lang, "KAPALI", "OFF"),
                onClick = {
                    manager.setEnabled(src.id, !on)
                    FilterListHolder.rebuildInBackground(context, engine)
                    tick++
                },
                modifier = Modifier.fillMaxWidth(),
                selected = on,
                showCheck = true,
            )
            // Uses the same single-download guard as the domain lists: a non-null updatingId
            // blocks all download clicks in this section until the coroutine clears it.
            TvActionButton(
                text = "⬇ " + when {
                    updatingId == src.id -> pick(lang, "İndiriliyor…", "Downloading…")
                    installed -> pick(lang, "Güncelle: ", "Update: ") + src.name
                    else -> pick(lang, "İndir: ", "Download: ") + src.name
                },
                onClick = {
                    if (updatingId == null) {
                        updatingId = src.id
                        message = null
                        scope.launch {
                            val results = try {
                                withContext(Dispatchers.IO) {
                                    // downloadAndRebuild takes a list of ids and returns a list of
                                    // results. Here it receives only this source's id.
                                    FilterListHolder.downloadAndRebuild(context, engine, listOf(src.id))
                                }
                            } catch (_: Exception) {
                                // An exception becomes a one-item Failed list, so the message join
                                // below still runs and names the source.
                                listOf(FilterListUpdate.Failed(src.id, pick(lang, "${src.name} indirilemedi.", "${src.name} could not be downloaded.")))
                            }
                            // Each result becomes one line. For example, an Updated result with
                            // 12000 network rules for EasyList reads "EasyList: 12000 rules
                            // loaded."
                            message = results.joinToString("\n") {
                                when (it) {
                                    is FilterListUpdate.Updated -> pick(lang, "${src.name}: ${it.networkRules} kural yüklendi.", "${src.name}: ${it.networkRules} rules loaded.")
                                    is FilterListUpdate.Rejected -> it.reason
                                    is FilterListUpdate.Failed -> it.reason
                                }
                            }
                            // Cleared after the message is set. tick then re-reads isInstalled and
                            // the statuses for every row.
                            updatingId = null
                            tick++
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Counts come from the status entry st, not from the manager's per-row queries. The
            // skipped count appears only when skippedTotal > 0, and any error text is appended
            // after a separator, whether or not the list is installed.
            Text(
                pick(lang, "Kaynak: ", "Source: ") + src.homepage + pick(lang, " · Lisans: ", " · License: ") + src.license +
                    " · " + src.version + " · " + src.attribution + ". " +
                    (if (installed) pick(lang, "Kurulu", "Installed") + ": ${st.networkRules} " +
                        pick(lang, "ağ kuralı", "network rules") + ", ${st.cosmeticLines} " + pick(lang, "kozmetik", "cosmetic") +
                        (if (st.skippedTotal > 0) ", ${st.skippedTotal} " + pick(lang, "atlanan", "skipped") else "")
                    else pick(lang, "Yüklü değil.", "Not installed.")) +
                    (st.error?.let { " · $it" } ?: ""),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        message?.let {
            Text(it, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Dile göre Türkçe ya da İngilizce metni seçer. */
private fun pick(lang: Lang, tr: String, en: String) = if (lang == Lang.TR) tr else en
