/*
 * Builds the extensions tab. It lists user-added sites, starter sites and built-in providers from
 * the registry. A search text and a filter with four values narrow that list, and the tab also
 * holds quick settings and dialogs to add, edit, toggle, delete and open sites. All screen state
 * lives in remembered Compose variables inside ExtensionsScreen. Each registry change bumps
 * version, which recomputes the grouped list. Opening a site always goes through openById, which
 * turns the opener's decision into the in-app browser, an external launch or a blocked notice.
 * Dialogs are driven by boolean or nullable state: setting it shows the dialog, and clearing it
 * closes it.
 */
package com.eltedor.silatvpro.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.provider.BackPolicy
import com.eltedor.silatvpro.provider.BrowserPolicy
import com.eltedor.silatvpro.provider.ManagedSource
import com.eltedor.silatvpro.provider.OpenDecision
import com.eltedor.silatvpro.provider.RegistryResult
import com.eltedor.silatvpro.provider.SourceGroups
import com.eltedor.silatvpro.provider.platform.BrowserUiPrefs
import com.eltedor.silatvpro.provider.platform.SourceRegistryHolder
import com.eltedor.silatvpro.ui.components.TvActionButton
import com.eltedor.silatvpro.ui.dialog.AdBlockSettingsContent
import com.eltedor.silatvpro.ui.dialog.InAppBrowserScreen
import com.eltedor.silatvpro.ui.dialog.OnlineSourcesDialog
import com.eltedor.silatvpro.ui.dialog.SourceFormDialog
import com.eltedor.silatvpro.ui.dialog.SourceManagerDialog
import com.eltedor.silatvpro.ui.dialog.launchProviderPlayback
import com.eltedor.silatvpro.ui.dialog.blockedText
import com.eltedor.silatvpro.ui.dialog.openExternally

/**
 * "Eklentiler" sekmesi: film/belgesel sitelerini ve sabit sağlayıcıları listeler, arama ve
 * filtre sunar. Etkin bir arama ya da filtre varken geri tuşu önce onları sıfırlar.
 */
@Composable
fun ExtensionsScreen(
    lang: Lang,
    onPlayChannel: (Channel) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // tr makes every pick call choose the Turkish text; any other language gets the English one.
    val tr = lang == Lang.TR
    // The registry, opener and hub are fetched once and kept for the life of this composition.
    // Context is not a remember key, so recomposition does not fetch them again.
    val registry = remember { SourceRegistryHolder.registry(context) }
    val opener = remember { SourceRegistryHolder.opener(context) }
    val hub = remember { SourceRegistryHolder.hub(context) }

    // Kayıt değişince listeyi yeniden üret (ekle/sil/toggle sonrası).
    var version by remember { mutableIntStateOf(0) }
    // groups is recomputed only when version changes. So every path that may change the registry
    // must bump version, or the list keeps showing the old state: add, update, delete, setEnabled,
    // and closing the online or manager dialog.
    val groups = remember(version) { SourceGroups.split(registry.list()) }
    // message is the single status line under the search row. Most actions clear it first, so it
    // shows only the result of the latest action.
    var message by remember { mutableStateOf<String?>(null) }

    // Arama metni: listeyi daraltır ve çevrim içi aramada kullanılır.
    var query by remember { mutableStateOf("") }
    // Liste filtresi; düğmeyle sırayla değişir.
    var filter by remember { mutableStateOf(ExtFilter.ALL) }

    // These flags and the nullable sources below decide which dialogs are composed after the main
    // column. A non-null editing, managing or deleting source opens its dialog, and null closes
    // it.
    var showOnline by remember { mutableStateOf(false) }
    var showManager by remember { mutableStateOf(false) }
    var showAddSite by remember { mutableStateOf(false) }
    // autoHide is read from BrowserUiPrefs only when first composed. After that, this local copy
    // and the stored pref are changed together by the quick-settings button.
    var autoHide by remember { mutableStateOf(BrowserUiPrefs.autoHide(context)) }
    var editing by remember { mutableStateOf<ManagedSource?>(null) }
    var deleting by remember { mutableStateOf<ManagedSource?>(null) }
    // "Yönet" penceresinde gösterilen site.
    var managing by remember { mutableStateOf<ManagedSource?>(null) }
    // Uygulama içi tarayıcıda açık sayfa (başlık, adres).
    var inAppPage by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Site kimliğine göre açma kararını uygular.
    fun openById(id: String) {
        // Each decision sets message. InApp clears it and stores the title and url in inAppPage,
        // which composes the in-app browser.
        when (val decision = opener.decide(id)) {
            is OpenDecision.InApp -> {
                message = null
                inAppPage = decision.title to decision.url
            }
            is OpenDecision.External -> {
                // openExternally gives null on success and a failure text otherwise. Storing it as
                // is clears any earlier message when the launch works, and a toast is shown only
                // on failure.
                val fail = openExternally(context, decision.url, tr)
                message = fail
                fail?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
            }
            is OpenDecision.Blocked -> {
                // A blocked site is always reported twice: on screen through message and as a long
                // toast with the same text.
                val text = blockedText(lang, decision)
                message = text
                Toast.makeText(context, text, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Etkin arama/filtre varken geri tuşu önce onları sıfırlar.
    BackHandler(
        enabled = BackPolicy.extensionsAction(query.isNotBlank(), filter != ExtFilter.ALL) ==
            BackPolicy.ExtensionsAction.RESET_FILTERS,
    ) {
        // This handler is enabled only while BackPolicy answers RESET_FILTERS for the current
        // blank-query and filter state; otherwise back is left to other handlers. Clearing both
        // re-lists every source, and the enabled flag is re-evaluated on the next composition.
        query = ""
        filter = ExtFilter.ALL
    }

    // Uygulama içi tarayıcı.
    inAppPage?.let { (title, url) ->
        InAppBrowserScreen(
            lang = lang,
            title = title,
            pageUrl = url,
            onClose = { inAppPage = null },
            onPlay = { providerId, itemId, pageTitle, target, report ->
                launchProviderPlayback(
                    scope, hub, providerId, itemId, pageTitle,
                    tr,
                    { ch -> inAppPage = null; onPlayChannel(ch) },
                    report,
                    target,
                    context,
                )
            },
        )
    }

    // The in-app browser above is composed in addition to this column, not instead of it. Its
    // onPlay callback clears inAppPage before handing the channel to onPlayChannel.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(end = 8.dp, bottom = 24.dp),
    ) {
        // Birincil eylem: yeni site ekle.
        TvActionButton(
            text = "➕  " + pick(tr, "Yeni site ekle", "Add a new site"),
            onClick = {
                message = null
                showAddSite = true
            },
            modifier = Modifier.fillMaxWidth(),
            primary = true,
        )
        Spacer(Modifier.height(10.dp))

        // The search field takes all width left after the fixed 210 dp filter button. Each press
        // sets filter to filter.next(), and the lists below are refiltered in the same
        // recomposition.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                label = { Text(pick(tr, "Ara: site adı, adres ya da film adı", "Search: site name, address or title")) },
                singleLine = true,
            )
            TvActionButton("🔽 " + filter.label(tr), {
                filter = filter.next()
            }, Modifier.width(210.dp))
        }

        // The online-search button exists only for a non-blank query and shows the trimmed text,
        // which is also what OnlineSourcesDialog receives.
        if (query.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            TvActionButton(
                "🔎 " + pick(tr, "Çevrim içinde ara: ", "Search online: ") + query.trim(),
                { message = null; showOnline = true },
                Modifier.fillMaxWidth(),
            )
        }

        message?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
        }

        // q is the trimmed query, so a query of only spaces becomes empty and matches every
        // source.
        val q = query.trim()
        // Seçilen filtre hangi grupların gösterileceğini daraltır.
        val sites = groups.sites.filter { it.matches(q) && when (filter) {
            // ALL and SITES keep every matching site, MINE keeps only user-added ones, and
            // PROVIDERS hides all sites. For example, MINE with query "film" keeps only user-added
            // sites whose name or host contains "film" in any letter case.
            ExtFilter.ALL, ExtFilter.SITES -> true
            ExtFilter.MINE -> it.origin == ManagedSource.Origin.USER_SITE
            ExtFilter.PROVIDERS -> false
        } }
        // Providers are kept only under ALL or PROVIDERS, so SITES and MINE leave this list empty
        // and the provider section is skipped.
        val providers = groups.providers.filter { it.matches(q) && (filter == ExtFilter.ALL || filter == ExtFilter.PROVIDERS) }

        // Under PROVIDERS the whole site section is left out, header and empty-state text
        // included.
        if (filter != ExtFilter.PROVIDERS) {
            Spacer(Modifier.height(16.dp))
            Text(
                text = "🎬 " + pick(tr, "Film ve belgesel siteleri", "Movie and documentary sites") + "  (${sites.size})",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = pick(
                    tr,
                    "Siteler uygulama içinde açılır ve kendi oynatıcılarını kullanır.",
                    "Sites open inside the app and use their own players.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            // The empty text tells two cases apart: a registry with no sites at all, and sites
            // that exist but are hidden by the current search or filter.
            if (sites.isEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = if (groups.sites.isEmpty())
                        pick(
                            tr,
                            "Hiç site yok. \"Yeni site ekle\" ile ekleyin ya da \"Tanı ve ayrıntılar\"dan başlangıç sitelerini geri getirin.",
                            "No sites. Add one with \"Add a new site\" or restore the starter sites from \"Diagnostics and details\".",
                        )
                    else pick(tr, "Bu arama ya da filtreyle eşleşen site yok.", "No site matches this search or filter."),
                    fontSize = 13.sp,
                )
            }
            // Kullanıcının eklediği siteler üstte, başlangıç siteleri altta; boş grubun başlığı çizilmez.
            val mine = sites.filter { it.origin == ManagedSource.Origin.USER_SITE }
            // The two lists split the filtered sites by origin, so each shown site appears in
            // exactly one group. Under MINE, shipped is always empty and its header is not drawn.
            val shipped = sites.filter { it.origin != ManagedSource.Origin.USER_SITE }
            if (mine.isNotEmpty()) {
                SubHeader("➕ " + pick(tr, "Eklediğiniz siteler", "Sites you added") + "  (${mine.size})")
                mine.forEach {
                    Spacer(Modifier.height(8.dp))
                    // onManage clears the message and sets managing, which opens the manage dialog
                    // below. onOpen goes through openById with the site's id.
                    SiteCard(lang, it,
                        onOpen = { openById(it.id) }, onManage = { message = null; managing = it })
                }
            }
            if (shipped.isNotEmpty()) {
                SubHeader("📦 " + pick(tr, "Başlangıç siteleri", "Starter sites") + "  (${shipped.size})")
                shipped.forEach {
                    Spacer(Modifier.height(8.dp))
                    SiteCard(lang, it,
                        onOpen = { openById(it.id) }, onManage = { message = null; managing = it })
                }
            }
        }

        // Unlike sites, providers get no empty-state text: with no match the section is simply not
        // drawn.
        if (providers.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            Text(
                text = "🔒 " + pick(tr, "Sabit sağlayıcılar", "Built-in providers") + "  (${providers.size})",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = pick(
                    tr,
                    "Uygulamayla gelir; silinemez, yalnız kapatılabilir.",
                    "Ships with the app; cannot be deleted, only turned off.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            providers.forEach { s ->
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(s.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Text(statusLine(lang, s), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    // The toggle writes the flipped flag of this s to the registry and bumps
                    // version. That rebuilds the rows, labels and status lines from the registry
                    // rather than from the captured s.
                    TvActionButton(
                        text = (if (s.enabled) "⏸ " else "▶ ") + (if (s.enabled) pick(tr, "Kapat", "Turn off") else pick(tr, "Etkinleştir", "Enable")),
                        onClick = { message = null; registry.setEnabled(s.id, !s.enabled); version++ },
                        modifier = Modifier.width(150.dp),
                    )
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("⚡ " + pick(tr, "Hızlı ayarlar", "Quick settings"), fontSize = 18.sp, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(6.dp))
        AdBlockSettingsContent(lang, true)

        Spacer(Modifier.height(10.dp))
        // The label reads the local autoHide copy. The press flips it and saves the new value to
        // BrowserUiPrefs in the same click.
        val hideStateLabel = pick(tr, if (autoHide) "AÇIK" else "KAPALI", if (autoHide) "ON" else "OFF")
        TvActionButton(
            text = "▲ " + pick(tr, "Site çubuğunu otomatik gizle: ", "Auto-hide site bar: ") + hideStateLabel,
            onClick = { autoHide = !autoHide; BrowserUiPrefs.setAutoHide(context, autoHide) },
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            text = pick(
                tr,
                "Sayfa yüklenince üst çubuk gizlenir; Yukarı tuşu (ya da MENÜ/INFO) geri getirir. Bir sonraki site açılışında geçerli olur.",
                "The top bar hides after the page loads; the Up key (or MENU/INFO) brings it back. Applies the next time a site is opened.",
            ),
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )

        Spacer(Modifier.height(20.dp))
        // Sets showManager, which composes SourceManagerDialog below; the message is cleared
        // first.
        TvActionButton(
            "🧰 " + pick(tr, "Tanı ve ayrıntılar", "Diagnostics and details"),
            { message = null; showManager = true },
            Modifier.fillMaxWidth(),
        )
        Text(
            pick(
                tr,
                "Erişim durumu, bağlantı kontrolü, açma yöntemi ve başlangıç sitelerini geri getirme.",
                "Reachability, connection check, open method and restoring starter sites.",
            ),
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }

    // --- Dialoglar -----------------------------------------------------------------
    if (showOnline) {
        // Closing bumps version, so registry changes made inside the online dialog show on return.
        // The dialog receives the trimmed query and whether a search is active.
        OnlineSourcesDialog(lang, { showOnline = false; version++ }, onPlayChannel, query.trim(), query.isNotBlank())
    }
    if (showManager) {
        // Both callbacks close the dialog and bump version. The second then opens the chosen site
        // through the same openById used by site cards.
        SourceManagerDialog(
            lang,
            { showManager = false; version++ },
            { id -> showManager = false; version++; openById(id) },
        )
    }

    // --- Site ekle / düzenle / sil formları --------------------------------------
    if (showAddSite) {
        SourceFormDialog(
            lang = lang,
            title = pick(tr, "Site ekle", "Add site"),
            initialName = "",
            initialUrl = "https://",
            onCancel = { showAddSite = false },
            onSubmit = { name, url ->
                when (val r = registry.add(name, url)) {
                    is RegistryResult.Ok -> {
                        showAddSite = false
                        message = pick(tr, "Site eklendi ve kaydedildi.", "Site added and saved.")
                        version++
                        null
                    }
                    is RegistryResult.Err -> r.message
                }
            },
        )
    }
    // The edit form reuses SourceFormDialog, prefilled from s. update is addressed by s.id, while
    // the name and url come from the form; closing and bumping happen only on Ok.
    editing?.let { s ->
        SourceFormDialog(
            lang = lang,
            title = pick(tr, "Siteyi düzenle", "Edit site"),
            initialName = s.name,
            initialUrl = s.url,
            onCancel = { editing = null },
            onSubmit = { name, url ->
                when (val r = registry.update(s.id, name, url)) {
                    is RegistryResult.Ok -> {
                        editing = null
                        message = pick(tr, "Site güncellendi.", "Site updated.")
                        version++
                        null
                    }
                    is RegistryResult.Err -> r.message
                }
            },
        )
    }
    // Yönet penceresi: düzenle, kapat/etkinleştir ve (silinebilirse) sil.
    managing?.let { s ->
        val initialFocus = remember { FocusRequester() }
        // The effect, keyed on the source id, moves focus to the Edit button once per opened
        // source. runCatching swallows any exception thrown by requestFocus.
        LaunchedEffect(s.id) { runCatching { initialFocus.requestFocus() } }
        // Dismissing only clears managing; nothing in the registry changes.
        Dialog(onDismissRequest = { managing = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .padding(20.dp),
            ) {
                Text(s.name, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(statusLine(lang, s), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                // Edit swaps dialogs in one click: managing is cleared and editing is set to the
                // same source.
                TvActionButton("✏ " + pick(tr, "Düzenle", "Edit"), {
                    managing = null; editing = s
                }, Modifier.fillMaxWidth(), focusRequester = initialFocus, primary = true)
                Spacer(Modifier.height(8.dp))
                // s is the snapshot taken when the dialog opened, so the label and the message
                // both read the state before the toggle. For example, an enabled site calls
                // setEnabled(s.id, false) and reports "turned off".
                TvActionButton(
                    text = (if (s.enabled) "⏸ " else "▶ ") +
                        (if (s.enabled) pick(tr, "Devre dışı bırak", "Turn off")
                        else pick(tr, "Etkinleştir", "Enable")),
                    onClick = {
                        registry.setEnabled(s.id, !s.enabled)
                        message = if (s.enabled) pick(tr, "Site devre dışı bırakıldı.", "Site turned off.")
                        else pick(tr, "Site etkinleştirildi.", "Site enabled.")
                        managing = null; version++
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Delete is offered only for deletable sources. It leads to a separate
                // confirmation dialog rather than deleting here.
                if (s.deletable) {
                    Spacer(Modifier.height(8.dp))
                    TvActionButton("🗑 " + pick(tr, "Sil…", "Delete…"), {
                        managing = null; deleting = s
                    }, Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(8.dp))
                TvActionButton(pick(tr, "Kapat", "Close"), { managing = null },
                    Modifier.fillMaxWidth())
            }
        }
    }
    deleting?.let { s ->
        val initialFocus = remember { FocusRequester() }
        LaunchedEffect(s.id) { runCatching { initialFocus.requestFocus() } }
        Dialog(onDismissRequest = { deleting = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .padding(20.dp),
            ) {
                Text(pick(tr, "Site silinsin mi?", "Delete this site?"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // Shows the host, or the whole url when hostOf gives null, under the name, so
                // sites with the same name can be told apart.
                Text("${s.name}\n${BrowserPolicy.hostOf(s.url) ?: s.url}", fontSize = 14.sp)
                Spacer(Modifier.height(4.dp))
                Text(
                    pick(tr, "Bu işlem geri alınamaz. Silmek yerine \"Kapat\" ile devre dışı bırakabilirsiniz.",
                        "This cannot be undone. Instead of deleting you can turn it off."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Cancel gets the initial focus and the primary style, not delete, so the first
                // confirm press on this dialog keeps the site.
                TvActionButton(pick(tr, "Vazgeç", "Cancel"), { deleting = null }, Modifier.fillMaxWidth(), focusRequester = initialFocus, primary = true)
                Spacer(Modifier.height(8.dp))
                TvActionButton("🗑 " + pick(tr, "Evet, sil", "Yes, delete"), {
                    // delete is called once, and deleting is cleared before the message is set.
                    // version is bumped on both outcomes, so the list is reread either way.
                    val r = registry.delete(s.id)
                    deleting = null
                    message = if (r is RegistryResult.Ok) pick(tr, "Site silindi.", "Site deleted.")
                    else (r as RegistryResult.Err).message
                    version++
                }, Modifier.fillMaxWidth())
            }
        }
    }
}

/** Türkçe ya da İngilizce metni seçer. */
private fun pick(tr: Boolean, trText: String, en: String): String = if (tr) trText else en

/**
 * The match ignores letter case and checks the name, then the value from hostOf, or the whole url
 * when hostOf gives null; an empty query matches all. For example, "ORG" matches a host containing
 * "org", but a word found only in the url path is not checked when hostOf returns a value.
 */
private fun com.eltedor.silatvpro.provider.ManagedSource.matches(query: String): Boolean =
    query.isEmpty() ||
        name.contains(query, true) ||
        (com.eltedor.silatvpro.provider.BrowserPolicy.hostOf(url) ?: url).contains(query, true)

/**
 * Used for provider rows and the manage dialog: the host, or the url when hostOf gives null, then
 * the enabled state in the screen language, such as "host • Enabled".
 */
private fun statusLine(lang: Lang, s: ManagedSource): String = buildString {
    append(com.eltedor.silatvpro.provider.BrowserPolicy.hostOf(s.url) ?: s.url)
    append(" • ")
    append(if (s.enabled) pick(lang == Lang.TR, "Etkin", "Enabled") else pick(lang == Lang.TR, "Devre dışı", "Disabled"))
}

/** Site grubunun alt başlığı. */
@Composable
private fun SubHeader(text: String) {
    // The 14 dp top padding keeps each group header apart from the card above it.
    Text(
        text = text,
        modifier = Modifier.padding(top = 14.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Bir sitenin kartı: site adı, altında host ve etkin/devre dışı durumu; "Aç" siteyi açar,
 * "Yönet" site eylemlerini gösterir.
 */
@Composable
private fun SiteCard(
    lang: Lang,
    s: ManagedSource,
    onOpen: () -> Unit,
    onManage: () -> Unit,
) {
    // The text column takes the width left after the fixed 120 and 132 dp buttons. Both of its
    // lines are cut to one line with an ellipsis.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = s.name,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            val host = com.eltedor.silatvpro.provider.BrowserPolicy.hostOf(s.url) ?: s.url
            val state = pick(
                lang == Lang.TR,
                if (s.enabled) "Etkin" else "Devre dışı",
                if (s.enabled) "Enabled" else "Disabled",
            )
            // A disabled site shows its host and status in the error colour, so it stands out from
            // enabled ones.
            Text(
                text = "$host  •  $state",
                color = if (s.enabled) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Both buttons only call back; opening and the manage dialog are handled by
        // ExtensionsScreen.
        TvActionButton(("🌐 " + pick(lang == Lang.TR, "Aç", "Open")), onOpen,
            Modifier.width(120.dp), primary = true)
        TvActionButton(("⋯ " + pick(lang == Lang.TR, "Yönet", "Manage")), onManage,
            Modifier.width(132.dp))
    }
}
