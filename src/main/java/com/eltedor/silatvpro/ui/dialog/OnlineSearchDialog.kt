/*
 * Builds a dialog that runs a title search over online sources, lists each source's search status,
 * and groups the hits by title, each with per-source actions. A result can open its page in an
 * in-app browser shown above the dialog, open an episode list for a series, or be prepared for
 * playback through the provider hub. The dialog keeps its state in remembered Compose state, and
 * suspend helpers write to some of it directly through MutableState objects. One busy flag guards
 * both searching and playback preparation, so only one of them runs at a time.
 */
package com.eltedor.silatvpro.ui.dialog

import android.util.Log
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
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
import com.eltedor.silatvpro.provider.ItemKind
import com.eltedor.silatvpro.provider.OnlineResult
import com.eltedor.silatvpro.provider.OnlineSearchReport
import com.eltedor.silatvpro.provider.OpenDecision
import com.eltedor.silatvpro.provider.PlayTarget
import com.eltedor.silatvpro.provider.ProviderHub
import com.eltedor.silatvpro.provider.ProviderPlayback
import com.eltedor.silatvpro.provider.SourceItem
import com.eltedor.silatvpro.provider.SourceReport
import com.eltedor.silatvpro.provider.platform.SourceRegistryHolder
import com.eltedor.silatvpro.ui.components.TvActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Çevrim içi kaynaklarda ara": yalnızca resmî/izinli arama yöntemi olan
 * kaynaklarda arar; diğer siteler kaynak listesinden uygulama içinde açılır.
 */
@Composable
fun OnlineSearchDialog(
    lang: Lang,
    initial: String,
    onDismiss: () -> Unit,
    onPlay: (Channel) -> Unit
) {
    // The context is used for the registry lookups, for the Toasts shown on blocked pages, and for
    // in-app playback.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These four remembers have no key, so each object is fetched once while the dialog stays
    // composed, and a later context is not picked up.
    val registry = remember { SourceRegistryHolder.registry(context) }
    val searchService = remember { SourceRegistryHolder.searchService(context) }
    val hub = remember { SourceRegistryHolder.hub(context) }
    val opener = remember { SourceRegistryHolder.opener(context) }

    // initial only seeds the field. This remember has no key, so a later change of the
    // parameter is ignored while the dialog stays composed.
    var query by remember { mutableStateOf(initial) }

    // null = tüm etkin kaynaklar; kullanıcı isterse tek bir kaynağa daraltır.
    var sourceId by remember { mutableStateOf<String?>(null) }

    // The MutableState objects are kept as well as their delegates because the suspend helpers run
    // outside this composable and can only write the state through these objects. A write shows up
    // in the delegated reads on the next recomposition.
    val searchingState = remember { mutableStateOf(false) }
    var searching by searchingState
    val reportState = remember { mutableStateOf<OnlineSearchReport?>(null) }
    var report by reportState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Uygulama içi tarayıcı açık mı? (başlık, url) — null = kapalı.
    var inApp by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Dizi bölüm listesi — null = gizli.
    val episodeState = remember { mutableStateOf<EpisodeState?>(null) }
    // The same pattern lets loadEpisodes move the section from Loading to Loaded or Error.
    var episode by episodeState

    // The guard drops a second tap while a search or a playback preparation is running. A blank
    // query, including one of only spaces, only sets the error and launches nothing. Clearing the
    // error and the old report first keeps stale results from showing beside the spinner.
    fun doSearch() {
        if (searching) return
        if (query.isBlank()) {
            error = lbl(lang,
                "Lütfen film veya dizi adı yazın.",
                "Please type a film or series title.")
            return
        }
        searching = true
        error = null
        report = null
        // The query and source are copied here, so edits made while the search runs do not change
        // the request already sent.
        val q = query
        val sid = sourceId
        scope.launch {
            // The search runs on IO; report is set before searching clears.
            searchOnline(searchService, q, sid, reportState, searchingState)
        }
    }

    // This function shares the searching flag with doSearch, so both show the same spinner. Unlike
    // a search, it leaves the current report and episode list in place.
    fun playItem(item: SourceItem) {
        if (searching) return
        searching = true
        error = null
        scope.launch {
            // Prepares on IO; the flag is reset before the dialog closes and onPlay receives the
            // channel, or before the reason is shown in the current language.
            playOnline(item, onDismiss, onPlay, lang, hub, searchingState, errorState)
        }
    }

    // This step does not check the searching flag. Setting Loading right away shows the episode
    // section with the series title before any data arrives.
    fun doEpisodes(res: OnlineResult) {
        val seriesTitle = res.item.title
        episode = EpisodeState.Loading(seriesTitle)
        scope.launch {
            // The provider's details give Loaded (episodes and the excluded count) or Error.
            loadEpisodes(seriesTitle, hub, res, episodeState)
        }
    }

    // The registry is read again on each recomposition, so sources added or removed elsewhere show
    // up the next time the dialog draws.
    val availableSources = registry.list()
    // If the chosen id no longer matches any source, the name lookup yields null and the label
    // falls back to all enabled sources.
    val activeSourceName = sourceId?.let { id -> availableSources.firstOrNull { it.id == id }?.name }
        ?: lbl(lang, "Tüm etkin kaynaklar", "All enabled sources")

    // Seçili kaynak listeden kalktıysa tüm kaynaklara dönülür.
    if (sourceId != null && availableSources.none { it.id == sourceId }) {
        // This state write during composition schedules one more recomposition, in which the check
        // is false and the layout uses the all-sources label.
        sourceId = null
    }

    Dialog(onDismissRequest = onDismiss) {
        // Capping the height at 620dp and adding verticalScroll keeps a long result list scrolling
        // inside the dialog instead of growing past the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(20.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text("\uD83C\uDF10 " + lbl(lang,
                "Çevrim İçi Kaynaklarda Ara",
                "Search Online Sources"),
                fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Spacer(Modifier.height(2.dp))
            Text(lbl(lang,
                "Yalnızca resmî/izinli arama yöntemi olan kaynaklar aranır (Internet Archive, PeerTube). " +
                    "Diğer sitelerde arama desteği yoktur; onları kaynak listesinden uygulama içinde açabilirsiniz.",
                "Only sources with an official/permitted search method are searched (Internet Archive, PeerTube). " +
                    "Other sites have no search support; open them in-app from the source list."),
                fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(10.dp))

            // The change handler is remembered, so the text field gets the same lambda instance on
            // every recomposition.
            OutlinedTextField(
                value = query,
                onValueChange = remember { { query = it } },
                label = { Text(lbl(lang,
                    "Film / dizi adı",
                    "Film / series title")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            val sourceLabel = "\uD83D\uDD3D " + lbl(lang, "Kaynak: ", "Source: ") +
                activeSourceName
            // Example: with sources "a" and "b", the cycle list is [null, "a", "b"]. From null the
            // index goes 0→1 ("a"), and from "b" it goes 2→3, which is 0 after the modulo (null).
            // An id missing from the list has index -1, which is coerced to 0, so the next step is
            // the first source. With no sources the list is [null] and the choice stays null.
            TvActionButton(sourceLabel,
                onClick = {
                    // Tüm kaynaklar → etkin kaynaklar döngüsü
                    val all = listOf<String?>(null) + availableSources.map { it.id }
                    sourceId = all[(all.indexOf(sourceId).coerceAtLeast(0) + 1) % all.size]
                },
                modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            TvActionButton("\uD83D\uDD0E " + lbl(lang, "Ara", "Search"),
                onClick = { doSearch() }, modifier = Modifier.fillMaxWidth(),
                primary = true)

            // The spinner follows the shared flag, so it also shows while a chosen item is being
            // prepared for playback.
            if (searching) {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(lbl(lang, "Yükleniyor…", "Loading…"), fontSize = 12.sp)
                }
            }
            // One line shows validation messages, playback failures and blocked-page reasons, and
            // each new message replaces the last.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }

            // Seçilen dizinin bölüm listesi
            episode?.let { ep ->
                Spacer(Modifier.height(12.dp))
                // Episode rows play through playItem, so they share the busy flag. The second
                // callback hides the section by clearing its state.
                EpisodeSection(lang, ep, { playItem(it) }, { episode = null })
            }

            report?.let { r ->
                Spacer(Modifier.height(12.dp))
                // Her kaynağın arama durumu
                r.sources.forEach { src -> SourceStatusLine(lang, src) }

                // anySearched tells apart two cases: no selected or enabled source could be
                // searched, or sources were searched and none returned a result.
                if (r.groups.isEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(if (!r.anySearched) lbl(lang,
                        "Aranabilir kaynak yok: seçili/etkin kaynakların hiçbirinde arama desteği bulunmuyor.",
                        "Nothing to search: none of the selected/enabled sources supports search.")
                    else lbl(lang,
                        "Sonuç bulunamadı (yalnızca kullanım izni doğrulanan kayıtlar gösterilir).",
                        "No results (only items with a verified usage license are shown)."),
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }

                // Başlığa göre gruplanmış sonuçlar; altında her kaynağın bağlantıları
                r.groups.forEach { op ->
                    Spacer(Modifier.height(14.dp))
                    // Each group shows a fixed 56×80dp thumbnail beside a column that takes the
                    // rest of the width.
                    Row {
                        AsyncImage(
                            model = op.thumbnailUrl, contentDescription = op.title,
                            modifier = Modifier.size(56.dp, 80.dp))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(op.title + (op.year?.let { " ($it)" } ?: ""),
                                fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            Text(lbl(lang, "Kaynak: ", "Source: ") +
                                op.sourceNames.joinToString(", "),
                                fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            op.description?.takeIf { it.isNotBlank() }?.let {
                                // Example: a 200-character description shows its first 180
                                // characters followed by "…". One of 180 characters or fewer is
                                // shown whole.
                                Text(it.take(180) + if (it.length > 180) "…" else "",
                                    fontSize = 10.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }

                    op.results.forEach { res ->
                        val openLabel = "\uD83C\uDF10 " + res.sourceName +
                            lbl(lang, " — uygulama içinde aç", " — open in app")
                        // The opener decides from the result's source id, title and details URL
                        // whether the page may open in the app. It does not navigate by itself.
                        TvActionButton(openLabel,
                            onClick = {
                                val decision = opener.decidePage(
                                    res.sourceId,
                                    res.item.title,
                                    res.item.detailsUrl
                                )
                                when (decision) {
                                    is OpenDecision.InApp -> {
                                        // Setting the pair makes the in-app browser composable
                                        // below render on the next recomposition.
                                        error = null
                                        inApp = decision.title to decision.url
                                    }
                                    is OpenDecision.Blocked -> {
                                        // The when covers the three reasons. Only UNSAFE_URL adds
                                        // the opener's message after the fixed text.
                                        val msg = when (decision.reason) {
                                            OpenDecision.Reason.DISABLED -> lbl(lang,
                                                "Bu kaynak devre dışı. Açmak için Kaynakları yönet bölümünden etkinleştirin.",
                                                "This source is disabled. Enable it in Manage Sources to open it.")
                                            OpenDecision.Reason.NOT_FOUND -> lbl(lang,
                                                "Kaynak bulunamadı (silinmiş olabilir).",
                                                "Source not found (it may have been deleted).")
                                            OpenDecision.Reason.UNSAFE_URL -> lbl(lang,
                                                "Adres güvenlik denetiminden geçemedi: ",
                                                "The address failed the safety check: ") +
                                                decision.message
                                        }
                                        // A blocked open is reported twice: in the error line
                                        // inside the dialog and as a long Toast.
                                        error = msg
                                        Toast
                                            .makeText(
                                                context,
                                                msg,
                                                Toast.LENGTH_LONG
                                            )
                                            .show()
                                    }
                                    is OpenDecision.External -> { /* sayfa yolu üretmez */ }
                                }
                            },
                            modifier = Modifier.fillMaxWidth())
                        // Diziler bölüm listesini açar; diğerleri doğrudan oynatılır.
                        if (res.item.kind == ItemKind.SERIES) {
                            // Series results get an episode list instead of a direct play button,
                            // because a series item is not played as it is.
                            TvActionButton("\uD83D\uDCFA " + lbl(lang,
                                "Bölümleri göster",
                                "Show episodes"),
                                onClick = { doEpisodes(res) },
                                modifier = Modifier.fillMaxWidth())
                        } else {
                            TvActionButton("▶ " + lbl(lang,
                                "SilaTV oynatıcısında oynat",
                                "Play in SilaTV player"),
                                onClick = { playItem(res.item) },
                                modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }

            // The close button calls the same onDismiss as a dismiss request on the dialog.
            Spacer(Modifier.height(14.dp))
            TvActionButton(lbl(lang, "Kapat", "Close"), onClick = onDismiss,
                modifier = Modifier.fillMaxWidth())
        }
    }

    // Uygulama içi tarayıcı diyaloğun üstünde açılır; kapanınca arama kaldığı yerden sürer.
    val currentInApp = inApp
    // This is composed after the Dialog, so the browser appears above it. Closing the browser
    // keeps the query, report and episode state.
    if (currentInApp != null) {
        val (title, url) = currentInApp
        // The lambda is remembered with the captured values as keys, so it is rebuilt whenever one
        // of them changes and never calls an outdated onPlay or lang. The language is passed as a
        // Turkish or not Turkish flag.
        val onPlayFromInApp = remember(scope, hub, lang, onDismiss, onPlay, context) {
            { providerId: String, itemId: String, pageTitle: String,
              target: PlayTarget,
              onError: (String?) -> Unit ->
                launchProviderPlayback(scope, hub, providerId, itemId, pageTitle,
                    lang == Lang.TR,
                    { ch: Channel ->
                        inApp = null
                        // Order: the browser is closed, then the dialog, then the channel is
                        // handed to onPlay.
                        onDismiss()
                        onPlay(ch)
                    },
                    onError, target, context)
            }
        }
        // The close callback only clears the browser pair, so the dialog under it comes back as it
        // was.
        InAppBrowserScreen(
            lang,
            title,
            url,
            { inApp = null },
            onPlayFromInApp
        )
    }
}

/**
 * This maps a source's search state to one status line and an error flag. Only FAILED is drawn in
 * the error color. For example, SEARCHED with count 3 and a message reads "Name: 3 result(s) •
 * message". FAILED falls back to a generic failure text when the source has no message.
 */
@Composable
private fun SourceStatusLine(lang: Lang, src: SourceReport) {
    val (text, error) = when (src.state) {
        SourceReport.State.SEARCHED ->
            lbl(lang, "${src.sourceName}: ${src.count} sonuç", "${src.sourceName}: ${src.count} result(s)") +
                (src.message?.let { " • $it" } ?: "") to false
        SourceReport.State.FAILED ->
            "${src.sourceName}: ${src.message ?: lbl(lang, "Arama başarısız.", "Search failed.")}" to true
        SourceReport.State.NOT_SUPPORTED ->
            "${src.sourceName}: " + lbl(lang, "arama desteklenmiyor", "search not supported") to false
        SourceReport.State.DISABLED ->
            "${src.sourceName}: " + lbl(lang, "devre dışı", "disabled") to false
    }
    Text(text,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp)
}

/**
 * Only Lang.TR selects the Turkish text, and any other language gets the English one.
 */
private fun lbl(lang: Lang, tr: String, en: String): String =
    if (lang == Lang.TR) tr else en

/**
 * The suspend function resumes on the caller's context after the IO work, so the state writes and
 * callbacks below run there. Ready closes the dialog and passes the prepared channel on.
 * Unavailable keeps the dialog open and puts the reason in the status state, and both cases write
 * a log entry.
 */
private suspend fun playOnline(
  item: SourceItem,
  onDismiss: () -> Unit,
  onPlay: (Channel) -> Unit,
  lang: Lang,
  hub: ProviderHub,
  busy: MutableState<Boolean>,
  status: MutableState<String?>,
) {
  // The hub's prepare call runs on the IO dispatcher, and its outcome decides the branch below.
  val out = withContext(Dispatchers.IO) { hub.prepare(item) }
  busy.value = false
  when (out) {
    is ProviderPlayback.Outcome.Ready -> {
      // sonucu logla.
      Log.i("SilaPlay", "arama sonucu → Player açılıyor: sağlayıcı=${item.providerId} tür=${out.stream.kind} doğrulandı=${out.verified}")
      // The dialog is dismissed before onPlay, so the player does not open under the dialog.
      onDismiss(); onPlay(out.channel)
    }
    is ProviderPlayback.Outcome.Unavailable -> {
      Log.w("SilaPlay", "arama sonucu → Player açılmadı: sağlayıcı=${item.providerId} neden=${out.reason}")
      // The provider's reason is appended after the localized prefix as it is, without
      // translation.
      status.value = lbl(lang, "SilaTV oynatıcısında açılamadı: ", "Could not open in the SilaTV player: ") + out.reason
    }
  }
}
