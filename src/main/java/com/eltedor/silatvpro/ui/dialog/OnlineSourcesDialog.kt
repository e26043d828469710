/*
 * Shows an online sources dialog in Compose, with a title search over the selected source scope,
 * series episode lists, managed web sites and catalog entries, and an in-app browser that replaces
 * the dialog while a page is open. All state is remembered inside OnlineSourcesDialog. Its local
 * handlers write that state directly or pass MutableState holders to coroutine helpers launched on
 * the composition scope. Opening a source goes through an opener decision: an in-app page, a
 * system browser launch through openExternally, or a blocked notice worded by blockedText.
 */
package com.eltedor.silatvpro.ui.dialog

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.provider.BrowserPolicy
import com.eltedor.silatvpro.provider.CatalogEntry
import com.eltedor.silatvpro.provider.ItemKind
import com.eltedor.silatvpro.provider.ManagedSource
import com.eltedor.silatvpro.provider.MultiSourceSearch
import com.eltedor.silatvpro.provider.OpenDecision
import com.eltedor.silatvpro.provider.ProviderResult
import com.eltedor.silatvpro.provider.SourceCatalog
import com.eltedor.silatvpro.provider.SourceItem
import com.eltedor.silatvpro.provider.SourceScope
import com.eltedor.silatvpro.provider.SourceScopes
import com.eltedor.silatvpro.provider.SourceType
import com.eltedor.silatvpro.provider.UrlSafety
import com.eltedor.silatvpro.provider.platform.SourceRegistryHolder
import com.eltedor.silatvpro.ui.components.TvActionButton
import kotlinx.coroutines.launch
import kotlin.text.removePrefix

/**
 * “Kaynaklar” paneli: arama, dizi bölümleri, yönetilen web siteleri ve katalog kayıtları.
 */
@Composable
fun OnlineSourcesDialog(
    lang: Lang,
    onDismiss: () -> Unit,
    /** SilaTV oynatıcısı için oynatılabilir içerik. */
    onPlay: (Channel) -> Unit,
    initialQuery: String = "",
    /** true ise ve başlangıç sorgusu boş değilse açılışta arama yapılır. */
    autoSearch: Boolean = false,
) {
    // The context is used for the holder lookups, the clipboard, toasts and activity launches.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val isTr = lang == Lang.TR

    // Hub, registry and opener are remembered once, so each recomposition reuses the same
    // instances. The hub serves search, playback, episodes and provider-to-source mapping.
    val hub = remember { SourceRegistryHolder.hub(ctx) }
    val registry = remember { SourceRegistryHolder.registry(ctx) }
    // Holds no data of its own; it only serves as a key that invalidates the remembered managed
    // list, and both manager callbacks increment it.
    var refreshKey by remember { mutableIntStateOf(0) }
    var manageOpen by remember { mutableStateOf(false) }
    var diagnostics by remember { mutableStateOf(false) }

    // Yönetici kapanınca liste yeniden okunur.
    val managed = remember(refreshKey, manageOpen) { registry.list() }
    val opener = remember { SourceRegistryHolder.opener(ctx) }
    val scrollState = rememberScrollState()

    val queryState = remember { mutableStateOf(initialQuery) }
    var query by queryState
    // chosenScope keeps the user's last pick. Everything below uses activeScope, the pick
    // corrected against the current options.
    var chosenScope by remember { mutableStateOf<SourceScope>(SourceScope.All) }
    // Options are rebuilt from the registry on every recomposition, so a scope that disappears
    // after editing falls back through refresh instead of staying selected.
    val available = SourceScopes.options(registry)
    // Seçili kapsamı güncel seçeneklere göre düzelt.
    val activeScope = SourceScopes.refresh(available, chosenScope)

    // The raw MutableState holders, not the delegated values, are passed to runSearch, playSource
    // and loadEpisodes, so writes made inside those coroutines reach this composition.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val outcomesState = remember { mutableStateOf<List<MultiSourceSearch.Outcome>>(emptyList()) }
    var outcomes by outcomesState
    val episodesState = remember { mutableStateOf<EpisodeState?>(null) }
    var episodes by episodesState
    // Kaynak durum satırları.
    val statusLinesState = remember { mutableStateOf<List<SourceScopes.StatusLine>>(emptyList()) }
    var statusLines by statusLinesState
    // Holds the (title, url) pair shown in the in-app browser. While it is non-null the source
    // dialog is not composed at all.
    var browserPage by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Built once per composition in the current language and handed to runSearch as its fallback
    // message.
    val noResults = l(
        lang,
        "Sonuç bulunamadı (yalnızca kullanım izni doğrulanan kayıtlar gösterilir).",
        "No results (only items with a verified usage license are shown).",
    )

    /** Arama düğmesi. */
    fun search() {
        // search and openItem share one loading flag, so while either is running both ignore
        // further presses and only one job runs at a time.
        if (loading) return
        // Uygulama içi arama eşzamansız yürür; diğer kapsamlar sonucu hemen verir.
        if (SourceScopes.searchesInApp(activeScope)) {
            // Set before the coroutine is launched, so a second press arriving before the search
            // starts is already rejected.
            loading = true
            notice = null
            episodes = null
            statusLines = emptyList()
        } else {
            // Scopes that do not search in-app answer synchronously. Old outcomes are cleared, the
            // status lines and message from SourceScopes.search are shown, and no coroutine or
            // spinner is involved.
            outcomes = emptyList()
            val p = com.eltedor.silatvpro.provider.SourceScopes.search(
                activeScope, hub, query, isTr,
            )
            statusLines = p.lines
            notice = p.message
            return
        }
        scope.launch {
            try {
                // Searches on IO. A provider message takes priority; without one, noResults shows
                // only when no provider returned items and none failed.
                runSearch(
                    noResults, activeScope, hub, isTr, queryState,
                    loadingState, outcomesState, statusLinesState, noticeState,
                )
            } finally {
                // Runs even when runSearch throws or the coroutine is cancelled because the dialog
                // leaves composition, so the flag cannot stay stuck at true.
                loading = false
            }
        }
    }

    /** Sonucu SilaTV oynatıcısında oynatır. */
    fun openItem(item: SourceItem) {
        if (loading) return
        // Same guard as search. Episode rows also call this function, so they share the flag.
        loading = true
        notice = null
        scope.launch {
            try {
                // Prepares on IO. The dialog is dismissed before the channel goes to the player;
                // when the item cannot be played, its reason becomes the notice.
                playSource(item, onDismiss, onPlay, hub, loadingState, noticeState)
            } finally {
                loading = false
            }
        }
    }

    // Has no loading guard. A new call replaces any shown episode list with a fresh Loading state
    // for the new series.
    fun showEpisodes(series: SourceItem) {
        // Bölümler yüklenirken dizinin adı gösterilir.
        episodes = EpisodeState.Loading(series.title)
        scope.launch {
            // Assigned inside a launched coroutine, so the Loading state with the series title is
            // set first and is replaced once the episodes (or the reason) arrive.
            loadEpisodes(series, hub, episodesState)
        }
    }

    fun openGuided(providerId: String, title: String, pageUrl: String) {
        // Maps the provider id to its catalog source id, falling back to the provider id itself
        // when the hub knows no source for it.
        val catalogId = hub.sourceFor(providerId)?.id ?: providerId
        // decidePage judges the item's details page for that source. InApp opens the browser, and
        // Blocked shows the reason both as the notice and as a long toast.
        when (val open = opener.decidePage(catalogId, title, pageUrl)) {
            is OpenDecision.InApp -> { notice = null; browserPage = open.title to open.url }
            is OpenDecision.Blocked -> {
                val msg = blockedText(lang, open)
                notice = msg
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            }
            is OpenDecision.External -> Unit
        }
    }

    fun openGuidedSource(sourceId: String) {
        // Decides from the source id alone. Managed web rows and the manager's open callback use
        // this path.
        when (val open = opener.decide(sourceId)) {
            is OpenDecision.InApp -> { notice = null; browserPage = open.title to open.url }
            is OpenDecision.External -> {
                // openExternally returns null on success, so a successful launch clears the notice
                // and shows no toast.
                val msg = openExternally(ctx, open.url, isTr)
                notice = msg
                if (msg != null) Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            }
            is OpenDecision.Blocked -> {
                val msg = blockedText(lang, open)
                notice = msg
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun copyUrl(entry: CatalogEntry) {
        // The safe cast yields null when the service is missing or has another type; that case
        // falls into the failure message below.
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // The same safety check as openExternally runs before copying, so an address that fails it
        // never reaches the clipboard.
        if (cm == null || !UrlSafety.isSafe(entry.url)) {
            notice = if (isTr) "Adres kopyalanamadı." else "Could not copy the address."
            return
        }
        // "url" is only the clip's label; the copied text is the entry's address.
        cm.setPrimaryClip(ClipData.newPlainText("url", entry.url))
        notice = if (isTr) "Adres kopyalandı. Oynatma listesi ekleme ekranına yapıştırın."
            else "Address copied. Paste it into the playlist add screen."
    }

    // Keyed on Unit, it runs once when the dialog first composes. Later edits to the query do not
    // trigger another automatic search.
    LaunchedEffect(Unit) {
        if (autoSearch && initialQuery.isNotBlank()) search()
    }

    // Göz atıcı açıkken kaynak listesi penceresi gösterilmez.
    if (browserPage == null) {
    // Back and outside taps call onDismiss, the same as the Close button at the bottom.
    Dialog(onDismissRequest = onDismiss) {
      // Padding comes before verticalScroll, so the 20dp inset stays fixed while only the content
      // inside it scrolls within the 600dp cap.
      Column(
        // Yükseklik sınırlı ve kaydırılabilir.
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 600.dp)
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .padding(20.dp)
            .verticalScroll(scrollState),
      ) {
        Text(
            "🌐 ${l(lang, "Çevrim İçi Kaynaklar", "Online Sources")}",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            l(
                lang,
                "Web siteleri uygulama içinde açılır ve kendi oynatıcılarını kullanır. " +
                    "SilaTV oynatıcısı yalnızca kullanım izni doğrulanan kayıtlar içindir.",
                "Web sites open inside the app and use their own players. The SilaTV " +
                    "player is only for items with a verified usage license.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )

        Spacer(Modifier.height(8.dp))
        // Açılış yöntemi — kapsamdan bağımsız, her zaman erişilebilir.
        OpenMethodControl(lang)

        Spacer(Modifier.height(4.dp))
        // Only sets a flag; SourceManagerDialog is composed further down while this dialog stays
        // open.
        TvActionButton(
            "⚙ ${l(lang, "Kaynakları yönet (düzenle / ekle / sil / aç-kapat)", "Manage sources (edit / add / delete / on-off)")}",
            { manageOpen = true },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))

        // The field only edits the query. Nothing is searched until the Search button or the
        // initial auto search runs.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(l(lang, "Film / dizi adı", "Film / series title")) },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        TvActionButton(
            "🔽 ${l(lang, "Kaynak: ", "Source: ")}${SourceScopes.label(activeScope, isTr)}",
            {
                // Cycles to the option after the active scope. Results, episodes, status lines and
                // notice are all cleared, so output from the previous scope never appears under
                // the new label.
                chosenScope = com.eltedor.silatvpro.provider.SourceScopes.next(
                    available, activeScope,
                )
                outcomes = emptyList()
                episodes = null
                statusLines = emptyList()
                notice = null
            },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        TvActionButton(
            "🔎 ${l(lang, "Ara", "Search")}",
            { search() },
            modifier = Modifier.fillMaxWidth(),
            primary = true,
        )

        // The spinner covers both a running search and a playback being prepared through openItem.
        if (loading) {
            Spacer(Modifier.height(12.dp))
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        }
        notice?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }

        // Seçilen dizinin bölümleri.
        episodes?.let { state ->
            Spacer(Modifier.height(12.dp))
            // Episode playback goes through openItem, so it is subject to the same loading guard
            // and notice handling.
            EpisodeSection(
                lang = lang,
                state = state,
                onPlay = ::openItem,
                onClose = { episodes = null },
            )
        }
        // Kaynak durum satırları.
        for (line in statusLines) {
            Spacer(Modifier.height(4.dp))
            // Error lines get a warning prefix and the error color; other lines get a bullet and
            // the muted color.
            Text(
                (if (line.isError) "⚠ " else "• ") + line.text,
                color = if (line.isError) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }

        // Sonuçlar — kaynağa göre etiketli.
        for (entry in outcomes) {
            Spacer(Modifier.height(12.dp))
            // Only Ok outcomes get a section. A failed provider's result is skipped here and
            // appears only through its status line.
            val page = (entry.result as? ProviderResult.Ok)?.value ?: continue
            // The header is the source name followed by the item count; for example, three items
            // from a source give "Name — 3".
            Text(
                "${entry.sourceName} — ${page.items.size}",
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            for (item in page.items) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(
                        model = item.thumbnailUrl,
                        contentDescription = item.title,
                        modifier = Modifier.size(width = 56.dp, height = 80.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // The title button opens the item's details page through openGuided and
                        // appends the year in parentheses when it is present.
                        TvActionButton(
                            "🌐 ${item.title}${item.year?.let { " ($it)" } ?: ""}",
                            { openGuided(item.providerId, item.title, item.detailsUrl) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Series get an episode list button in place of the direct play button.
                        if (item.kind == ItemKind.SERIES) {
                            TvActionButton(
                                "📺 ${l(lang, "Bölümleri göster", "Show episodes")}",
                                { showEpisodes(item) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            TvActionButton(
                                "▶ ${l(lang, "SilaTV oynatıcısında oynat", "Play in SilaTV player")}",
                                { openItem(item) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        Text(
                            metaLine(lang, entry.sourceName, item),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "📚 ${l(lang, "Kaynaklar", "Sources")}",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )

        // The toggle expands both the managed web rows and the catalog rows with reachability,
        // search and playback details.
        TvActionButton(
            "🧰 ${l(lang, "Tanı ve ayrıntılar: ", "Diagnostics and details: ")}${l(lang, if (diagnostics) "Gizle" else "Göster", if (diagnostics) "Hide" else "Show")}",
            { diagnostics = !diagnostics },
            modifier = Modifier.fillMaxWidth(),
        )
        if (diagnostics) {
            Text(
                l(
                    lang,
                    "Sitelerin erişim durumu, arama ve oynatma uyumluluğu ayrı ayrı gösterilir. " +
                        "Ana sayfanın açılması her içeriğin oynatılabildiği anlamına gelmez; ölçülmeyen alanlar \"doğrulanmadı\" olarak kalır.",
                    "Reachability, search and playback compatibility are shown separately. " +
                        "A home page opening does not mean every title plays; unmeasured fields stay \"not verified\".",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
        }

        // Web sites are listed only from the managed registry, disabled ones included, and only
        // when the active scope covers web pages.
        if (SourceScopes.includesType(activeScope, SourceType.WEB_PAGE)) {
            for (ms in managed.filter { it.kind == ManagedSource.Kind.WEB }) {
                ManagedWebRow(lang, ms, diagnostics) { openGuidedSource(ms.id) }
            }
        }

        // WEB_PAGE catalog entries are excluded here because web pages are listed from the managed
        // registry above.
        for (s in SourceCatalog.getEntries()
            .filter { SourceScopes.includesEntry(activeScope, it) && it.type != SourceType.WEB_PAGE }) {
            Spacer(Modifier.height(12.dp))
            Text(s.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Ayrıntılar yalnızca “Tanı ve ayrıntılar” açıkken gösterilir.
            Text(
                "${BrowserPolicy.hostOf(s.url) ?: s.url}${if (diagnostics) " • ${l(lang, s.type.tr, s.type.en)} • ${l(lang, s.status.tr, s.status.en)}" else ""}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp,
            )
            if (diagnostics) {
                Text(
                    "${l(lang, "Erişim: ", "Access: ")}${l(lang, s.availability.tr, s.availability.en)} • " +
                        "${l(lang, "Arama: ", "Search: ")}${l(lang, s.search.tr, s.search.en)} • " +
                        "${l(lang, "Oynatma: ", "Playback: ")}${l(lang, s.playback.tr, s.playback.en)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp,
                )
                s.note?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                    )
                }
            }
            // Only M3U playlist entries offer copying, since their address is meant to be pasted
            // into the playlist add screen.
            if (s.type == SourceType.M3U_PLAYLIST) {
                if (s.isShortened) {
                    Text(
                        l(
                            lang,
                            "Kısaltılmış adres: hedefi eklemeden önce kontrol edin.",
                            "Shortened address: check the target before adding.",
                        ),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 10.sp,
                    )
                }
                TvActionButton(
                    "📋 ${l(lang, "Adresi kopyala", "Copy address")}",
                    { copyUrl(s) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        // Close uses the same onDismiss callback as a back press on the dialog.
        TvActionButton(
            l(lang, "Kapat", "Close"),
            onDismiss,
            modifier = Modifier.fillMaxWidth(),
        )
      }
    }
    }

    if (manageOpen) {
        // The first callback is the plain close and the second opens a source by id. Both close
        // the manager and bump refreshKey first, so the list is fresh before the chosen source is
        // opened.
        SourceManagerDialog(
            lang,
            {
                manageOpen = false
                refreshKey++
            },
            { id ->
                manageOpen = false
                refreshKey++
                openGuidedSource(id)
            },
        )
    }

    // The browser's close callback only clears browserPage, which brings the source dialog back.
    // Its playback callback starts launchProviderPlayback. When the channel is ready, onReady
    // clears the page, dismisses, and then hands the channel to onPlay.
    browserPage?.let { (title, url) ->
        InAppBrowserScreen(
            lang,
            title,
            url,
            { browserPage = null },
            { providerId, itemId, pageTitle, target, report ->
                launchProviderPlayback(
                    scope = scope,
                    hub = hub,
                    providerId = providerId,
                    itemId = itemId,
                    pageTitle = pageTitle,
                    turkish = isTr,
                    onReady = { channel ->
                        browserPage = null
                        onDismiss()
                        onPlay(channel)
                    },
                    report = report,
                    target = target,
                    context = ctx,
                )
            },
        )
    }

}

/**
 * Yönetilen bir web sitesinin satırı; düğme siteyi açar.
 */
@Composable
private fun ManagedWebRow(
    lang: Lang,
    m: ManagedSource,
    diagnostics: Boolean,
    onOpen: () -> Unit,
) {
    Spacer(Modifier.height(12.dp))
    // A disabled site keeps a clickable button and only gets a suffix. Whether it actually opens
    // is left to the decision in openGuidedSource.
    TvActionButton(
        "🌐 ${m.name}${if (m.enabled) "" else " ${l(lang, "(devre dışı)", "(disabled)")}"}",
        onOpen,
        modifier = Modifier.fillMaxWidth(),
    )
    if (diagnostics) {
        // The diagnostics line joins the host (or the full address), an origin label that tells
        // user-added sites apart, and the reachability state.
        Text(
            "${BrowserPolicy.hostOf(m.url) ?: m.url} • " +
                (if (m.origin == ManagedSource.Origin.USER_SITE)
                    l(lang, "Eklediğiniz site", "Site you added")
                else l(lang, "Web sitesi", "Web site")) +
                " • ${l(lang, m.reachability.state.tr, m.reachability.state.en)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp,
        )
        // Açıkça yanlış beklenti verilmesin: uygulama akış çıkarmaz.
        Text(
            l(
                lang,
                "Arama: yok • SilaTV oynatıcısında oynatma: YOK (yalnız web sayfası olarak açılır; akış çıkarılmaz)",
                "Search: none • Playback in the SilaTV player: NONE (opens as a web page only; no stream is extracted)",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp,
        )
    } else {
        // The collapsed view shows only the host, or the full address when no host can be parsed.
        Text(
            BrowserPolicy.hostOf(m.url) ?: m.url,
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp,
        )
    }
}

/** Açamama sebebini kullanıcının anlayacağı dilde söyle. */
internal fun blockedText(lang: Lang, d: OpenDecision.Blocked): String = when (d.reason) {
    // As an expression, this when must cover every Reason value, so adding a reason requires a
    // text here before the code compiles.
    OpenDecision.Reason.DISABLED -> if (lang == Lang.TR)
        "Bu kaynak devre dışı. Açmak için Kaynakları yönet bölümünden etkinleştirin."
    else
        "This source is disabled. Enable it in Manage Sources to open it."
    OpenDecision.Reason.NOT_FOUND -> l(
        lang,
        "Kaynak bulunamadı (silinmiş olabilir).",
        "Source not found (it may have been deleted).",
    )
    // Only this reason carries extra detail: the decision's message is appended after the
    // localized prefix.
    OpenDecision.Reason.UNSAFE_URL -> l(
        lang,
        "Adres güvenlik denetiminden geçemedi: ",
        "The address failed the safety check: ",
    ) + d.message
}

/** Adresi sistem tarayıcısında açar; başarıda null, aksi halde hata metni döner. */
internal fun openExternally(context: Context, url: String, turkish: Boolean): String? {
    // The address is checked before any intent is built. On failure the message is returned and
    // nothing is launched.
    if (!UrlSafety.isSafe(url)) {
        return if (turkish) "Adres güvenlik denetiminden geçemedi."
        else "The address failed the safety check."
    }
    return try {
        // NEW_TASK allows launching from a context that is not an Activity. BROWSABLE limits the
        // targets to activities that accept links opened from a browser.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        null
    } catch (_: ActivityNotFoundException) {
        // Thrown when no installed activity can handle the view intent for this address.
        if (turkish) "Bu cihazda web tarayıcı bulunamadı."
        else "No web browser found on this device."
    } catch (_: SecurityException) {
        // Covers a target activity that refuses the launch. Either failure becomes the returned
        // message instead of crashing the dialog.
        if (turkish) "Tarayıcı açılamadı." else "Could not open the browser."
    }
}

/**
 * Produces a line like "Source • S2E5 • License: host/path". Season 2 with no episode gives "S2",
 * and episode 3 with no season gives "E3".
 */
private fun metaLine(lang: Lang, sourceName: String, item: SourceItem): String = buildString {
    append(sourceName)
    // The season/episode segment and its separator are added only when at least one of the two
    // numbers is set.
    if (item.season != null || item.episode != null) {
        append(" • ")
        item.season?.let { append("S$it") }
        item.episode?.let { append("E$it") }
    }
    append(" • ")
    append(l(lang, "Lisans: ", "License: "))
    append(item.licenseUrl.removePrefix("https://").removePrefix("http://"))
}

/** iki dilli etiket */
private fun l(lang: Lang, tr: String, en: String): String = if (lang == Lang.TR) tr else en
