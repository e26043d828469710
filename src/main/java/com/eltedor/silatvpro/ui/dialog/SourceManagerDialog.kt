/*
 * Shows every source from the registry in two groups (built-in providers first, then sites) and
 * lets the user add, edit, enable or disable, delete, restore starter entries and start a
 * reachability check. SourceManagerDialog holds the shared state: an integer counter whose bump
 * re-reads the registry, a set of source ids currently being checked, the pending edit and delete
 * targets, and a one-line status message. SourceCard draws one row and writes to the registry and
 * the counter directly. SourceFormDialog collects a name and URL and shows whatever error string
 * its submit callback returns. Each change writes the registry first and then bumps the counter,
 * so the regrouped list reflects the stored state on the next recomposition.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.provider.BrowserPolicy
import com.eltedor.silatvpro.provider.ManagedSource
import com.eltedor.silatvpro.provider.RegistryResult
import com.eltedor.silatvpro.provider.SearchSupport
import com.eltedor.silatvpro.provider.SourceGroups
import com.eltedor.silatvpro.provider.SourceRegistry
import com.eltedor.silatvpro.provider.platform.SourceRegistryHolder
import com.eltedor.silatvpro.ui.components.TvActionButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Provider / site source manager.
 *
 * Lists every managed source in two groups (built-in providers first, then the
 * movie sites the user manages), lets the user add / edit / enable / disable /
 * delete them, and runs an **opt-in** reachability check.
 *
 * Rules baked into the copy:
 * - a site being added does NOT mean its video plays in SilaTV's player;
 * - the reachability check only verifies the page answers, never that a
 *   provider can *play* video.
 *
 * Edits call [SourceRegistry] and then bump refreshCounter; the grouped list is
 * keyed on it, so it is recomputed from the registry.
 */
@Composable
fun SourceManagerDialog(
    lang: Lang,
    onDismiss: () -> Unit,
    onOpenSite: (id: String) -> Unit = {},
) {
    // The context is used only to get the registry.
    val context = LocalContext.current
    // There are no remember keys, so the registry is fetched once while this dialog stays
    // composed. The cards, the add and edit forms and the delete confirmation all share this one
    // instance.
    val registry = remember { SourceRegistryHolder.registry(context) }
    // This scope belongs to the dialog's composition, so checks launched from the cards are
    // cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()

    // The state object is kept as well as the delegate so that SourceCard can receive it as a
    // MutableIntState and bump it itself.
    val refreshState = remember { mutableIntStateOf(0) }
    var refreshCounter by refreshState
    // Only bumps the counter and does not read the registry. The re-read happens in the keyed
    // remember below on the next recomposition.
    fun refresh() {
        refreshCounter++
    }
    // Keyed on the counter, so registry.list() runs on first composition and after each bump only.
    // A registry change made without a bump stays off screen until some later bump. For example,
    // with the counter at 3, a toggle calls setEnabled and then bumps it to 4, which makes this
    // list and regroup.
    val groups = remember(refreshCounter) { SourceGroups.split(registry.list()) }

    // A non-null value opens the edit form below, prefilled from this snapshot of the source taken
    // when Edit was pressed.
    var editTarget by remember { mutableStateOf<ManagedSource?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    // A non-null value opens the delete confirmation. It is set only from a card whose source is
    // deletable.
    var deleteTarget by remember { mutableStateOf<ManagedSource?>(null) }
    // Holds the ids whose check is running. The set is replaced with a new set rather than changed
    // in place, so each assignment is a state write that recomposes the cards that read it.
    val busy = remember { mutableStateOf<Set<String>>(emptySet()) }
    // One status line for the whole dialog. Most actions clear it first so that an older result
    // does not stay next to a newer action.
    var message by remember { mutableStateOf<String?>(null) }

    Dialog(onDismissRequest = onDismiss) {
        // The height cap together with verticalScroll lets the list grow to 620dp and then scroll
        // inside the dialog.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "⚙ " + lbl(lang, "Kaynakları Yönet", "Manage Sources") +
                    " • " + lbl(lang, "Film Siteleri", "Movie Sites"),
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                lbl(
                    lang,
                    "Değişiklikler kaydedilir ve uygulama kapanıp açılınca korunur. " +
                        "Devre dışı kaynaklar ortak aramada kullanılmaz. Yalnızca güvenli HTTPS " +
                        "adresleri kabul edilir (http:// reddedilir). Erişim kontrolü yalnızca " +
                        "ana sayfanın yanıt verip vermediğine bakar; oynatma veya lisans doğrulamaz.",
                    "Changes are saved and kept across restarts. Disabled sources are not used in " +
                        "joint search. Only safe HTTPS addresses are accepted (http:// is rejected). " +
                        "The reachability check only tests whether the home page responds; it does not " +
                        "verify playback or license.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(10.dp))
            OpenMethodControl(lang)
            Spacer(Modifier.height(6.dp))
            // Clears the old status and opens the add form. The form's own fields start fresh
            // because it is composed anew each time showAdd turns true.
            TvActionButton(
                "➕ " + lbl(lang, "Film sitesi ekle", "Add movie site"),
                onClick = {
                    message = null
                    showAdd = true
                },
                modifier = Modifier.fillMaxWidth(),
                primary = true,
            )
            // Shown only while a message is set.
            message?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // ----- Built-in providers -----
            Spacer(Modifier.height(16.dp))
            Text(
                "🔒 " + lbl(lang, "Sabit sağlayıcılar (uygulamayla gelir)", "Built-in providers (ship with the app)"),
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
            )
            Text(
                lbl(
                    lang,
                    "Internet Archive, PeerTube, Wikimedia Commons, NASA. Resmî API ile aranır; silinemez.",
                    "Internet Archive, PeerTube, Wikimedia Commons, NASA. Searched via official APIs; cannot be deleted.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
            // Both groups use the same card. The card bumps the shared refresh counter directly,
            // which is the same as calling refresh().
            groups.providers.forEach { source ->
                SourceCard(
                    source = source,
                    lang = lang,
                    busy = busy,
                    onOpen = { onOpenSite(source.id) },
                    onEdit = {
                        message = null
                        editTarget = source
                    },
                    onDelete = {
                        message = null
                        deleteTarget = source
                    },
                    registry = registry,
                    scope = scope,
                    version = refreshState,
                    message = { m -> message = m },
                )
            }

            // ----- Movie sites -----
            Spacer(Modifier.height(18.dp))
            Text(
                "🎬 " + lbl(lang, "Film siteleri (sizin yönettiğiniz)", "Movie sites (managed by you)"),
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
            )
            Text(
                lbl(
                    lang,
                    "Siteler uygulama içi tarayıcıda açılır. Bir sitenin eklenmesi, " +
                        "içindeki videonun SilaTV oynatıcısında oynayacağı anlamına GELMEZ.",
                    "Sites open in the in-app browser. Adding a site does NOT mean its videos " +
                        "will play in the SilaTV player.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
            // Only the sites group has an empty-state hint.
            if (groups.sites.isEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    lbl(
                        lang,
                        "Hiç site yok. \"Film sitesi ekle\" ile ekleyin ya da başlangıç sitelerini geri getirin.",
                        "No sites. Add one with \"Add movie site\" or restore the starter sites.",
                    ),
                    fontSize = 12.sp,
                )
            }
            // Wired the same way as the provider cards. onOpenSite receives only the id.
            groups.sites.forEach { source ->
                SourceCard(
                    source = source,
                    lang = lang,
                    busy = busy,
                    onOpen = { onOpenSite(source.id) },
                    onEdit = {
                        message = null
                        editTarget = source
                    },
                    onDelete = {
                        message = null
                        deleteTarget = source
                    },
                    registry = registry,
                    scope = scope,
                    version = refreshState,
                    message = { m -> message = m },
                )
            }

            Spacer(Modifier.height(16.dp))
            // restoreDefaults returns how many starter entries came back. 0 picks the "nothing to
            // restore" text, and a result of 2 gives "2 starter source(s) restored". The list is
            // refreshed in both cases.
            TvActionButton(
                "↩ " + lbl(lang, "Silinen başlangıç kaynaklarını geri getir", "Restore deleted starter sources"),
                onClick = {
                    val restored = registry.restoreDefaults()
                    message = if (restored == 0) {
                        lbl(lang, "Geri getirilecek silinmiş başlangıç kaynağı yok.",
                            "No deleted starter sources to restore.")
                    } else {
                        lbl(
                            lang,
                            "$restored başlangıç kaynağı geri getirildi (mevcut değişiklikleriniz korundu).",
                            "$restored starter source(s) restored (your existing changes were kept).",
                        )
                    }
                    refresh()
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            TvActionButton(lbl(lang, "Kapat", "Close"), onClick = onDismiss, modifier = Modifier.fillMaxWidth())
        }
    }

    // ----- Add dialog -----
    if (showAdd) {
        SourceFormDialog(
            lang = lang,
            title = lbl(lang, "Film sitesi ekle", "Add movie site"),
            initialName = "",
            initialUrl = "https://",
            onCancel = { showAdd = false },
            onSubmit = { name, url ->
                when (val r = registry.add(name, url)) {
                    is RegistryResult.Ok -> {
                        // Setting showAdd to false removes the form from composition, which drops
                        // its remembered name, URL and error.
                        showAdd = false
                        message = lbl(
                            lang,
                            "Site eklendi ve kaydedildi. Erişimi henüz ölçülmedi; videosunun " +
                                "SilaTV oynatıcısında oynayacağı doğrulanmadı.",
                            "Site added and saved. Reachability not measured; playback in the " +
                                "SilaTV player is not verified.",
                        )
                        // Bumps the counter so the new site shows up in the regrouped list.
                        refresh()
                        null
                    }
                    else -> (r as RegistryResult.Err).message
                }
            },
        )
    }

    // ----- Edit dialog -----
    editTarget?.let { target ->
        SourceFormDialog(
            lang = lang,
            title = lbl(lang, "Siteyi düzenle", "Edit site"),
            initialName = target.name,
            initialUrl = target.url,
            onCancel = { editTarget = null },
            onSubmit = { name, url ->
                when (val r = registry.update(target.id, name, url)) {
                    is RegistryResult.Ok -> {
                        // Closing the form and refreshing happen only on Ok. An Err leaves
                        // editTarget set, so the form stays open with the message shown.
                        editTarget = null
                        message = lbl(lang, "Kaynak güncellendi.", "Source updated.")
                        refresh()
                        null
                    }
                    else -> (r as RegistryResult.Err).message
                }
            },
        )
    }

    // ----- Delete confirm -----
    deleteTarget?.let { target ->
        Dialog(onDismissRequest = { deleteTarget = null }) {
            // Unlike the main dialog, this column has no height cap or scroll, because its content
            // is a fixed few lines.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    lbl(lang, "Site silinsin mi?", "Delete this site?"),
                    fontWeight = FontWeight.Bold,
                    fontSize = 17.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Shows both the name and the URL so the user can tell which entry is about to go.
                Text("${target.name}\n${target.url}", fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
                Text(
                    lbl(
                        lang,
                        "Bu işlem geri alınamaz. (Silmeden kapatmak için \"Devre dışı bırak\"ı kullanın.)",
                        "This cannot be undone. (To turn it off without deleting, use \"Disable\".)",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Cancel is the primary button here, and the destructive action comes second.
                TvActionButton(
                    lbl(lang, "Vazgeç", "Cancel"),
                    onClick = { deleteTarget = null },
                    modifier = Modifier.fillMaxWidth(),
                    primary = true,
                )
                Spacer(Modifier.height(8.dp))
                // The confirmation closes whatever delete returns. An Err message goes to the main
                // dialog's status line, and the list is refreshed either way.
                TvActionButton(
                    "🗑 " + lbl(lang, "Evet, sil", "Yes, delete"),
                    onClick = {
                        val r = registry.delete(target.id)
                        deleteTarget = null
                        message = when (r) {
                            is RegistryResult.Ok -> lbl(lang, "Kaynak silindi.", "Source deleted.")
                            else -> (r as RegistryResult.Err).message
                        }
                        refresh()
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** One source row: name, host, status, capability notes, and actions. */
@Composable
private fun SourceCard(
    source: ManagedSource,
    lang: Lang,
    busy: MutableState<Set<String>>,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    registry: SourceRegistry,
    scope: CoroutineScope,
    version: MutableIntState,
    message: (String?) -> Unit,
) {
    // The card has no container of its own. Its elements go straight into the caller's Column, and
    // this spacer is what separates one card from the next.
    Spacer(Modifier.height(14.dp))
    Text(source.name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
    // Falls back to the raw URL when hostOf returns null, so the line always shows something.
    val host = BrowserPolicy.hostOf(source.url) ?: source.url
    val enabledLabel = if (source.enabled) lbl(lang, "Etkin", "Enabled") else lbl(lang, "Devre dışı", "Disabled")
    // Every Origin case maps to its own label, so adding an Origin value stops this from compiling
    // until it gets a label.
    val originLabel = when (source.origin) {
        ManagedSource.Origin.PROVIDER -> lbl(lang, "Sabit sağlayıcı", "Built-in provider")
        ManagedSource.Origin.STARTER_SITE -> lbl(lang, "Başlangıç sitesi", "Starter site")
        ManagedSource.Origin.USER_SITE -> lbl(lang, "Eklediğiniz site", "Site you added")
    }
    Text(
        "$host • $enabledLabel • $originLabel",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )

    // Reachability state and whether the source is searchable.
    Text(
        lbl(lang, "Durum: ", "Status: ") +
            lbl(lang, source.reachability.state.tr, source.reachability.state.en) +
            " • " +
            if (source.searchSupport == SearchSupport.LICENSED_API) {
                // Only LICENSED_API counts as searchable. Every other SearchSupport value shows
                // "not supported".
                lbl(lang, "Arama destekleniyor (resmî API)", "Search supported (official API)")
            } else {
                lbl(lang, "Arama desteklenmiyor", "Search not supported")
            },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
    // The detail line appears only when it is non-null and not blank.
    source.reachability.detail?.takeIf { it.isNotBlank() }?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
    }

    // The spinner follows the shared busy set and shows for as long as this id is in it.
    if (busy.value.contains(source.id)) {
        Spacer(Modifier.height(4.dp))
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    }

    // Open site depends on editable, not on origin, so it shows for exactly the same sources as
    // Edit.
    if (source.editable) {
        TvActionButton(
            "🌐 " + lbl(lang, "Siteyi aç", "Open site"),
            onClick = {
                message(null)
                onOpen()
            },
            modifier = Modifier.fillMaxWidth(),
            primary = true,
        )
    }
    // Writes the opposite of source.enabled as read in this composition, then bumps the shared
    // counter so both groups re-read the registry.
    TvActionButton(
        (if (source.enabled) "⏸ " else "▶ ") +
            if (source.enabled) lbl(lang, "Devre dışı bırak", "Disable") else lbl(lang, "Etkinleştir", "Enable"),
        onClick = {
            message(null)
            registry.setEnabled(source.id, !source.enabled)
            version.intValue++
        },
        modifier = Modifier.fillMaxWidth(),
    )
    // A second press while a check for this id is running does nothing, so the same source is
    // never checked twice at once.
    TvActionButton(
        "🔌 " + lbl(lang, "Bağlantıyı kontrol et", "Check connection"),
        onClick = {
            if (busy.value.contains(source.id)) {
                // already probing this source
            } else {
                message(null)
                // The id is added before launching, so the spinner appears and later presses are
                // ignored straight away. This handler never removes the id itself. The busy set
                // and counter are passed to checkSourceReachability along with the registry.
                busy.value = busy.value + source.id
                // Runs in the dialog's scope, so closing the dialog cancels a check that is still
                // running.
                scope.launch {
                    checkSourceReachability(registry, source, busy, version)
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
    // Edit depends on editable.
    if (source.editable) {
        TvActionButton(
            "✏ " + lbl(lang, "Düzenle", "Edit"),
            onClick = {
                message(null)
                onEdit()
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // Delete depends on deletable. Sources that cannot be deleted show a note in place of the
    // button, whatever their editable flag is.
    if (source.deletable) {
        TvActionButton(
            "🗑 " + lbl(lang, "Sil", "Delete"),
            onClick = {
                message(null)
                onDelete()
            },
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        Text(
            lbl(
                lang,
                "Uygulamayla gelen sağlayıcı: silinemez ve düzenlenemez, yalnız kapatılabilir.",
                "Built-in provider: cannot be edited or deleted, only disabled.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
        )
    }
}

/**
 * Add / edit form. [onSubmit] returns an error message to show inline, or null
 * on success.
 */
@Composable
fun SourceFormDialog(
    lang: Lang,
    title: String,
    initialName: String,
    initialUrl: String,
    onCancel: () -> Unit,
    onSubmit: (name: String, url: String) -> String?,
) {
    // These remembers have no keys, so the initial values are read on first composition only.
    // Later changes to initialName or initialUrl are ignored while the form stays composed.
    var name by remember { mutableStateOf(initialName) }
    var url by remember { mutableStateOf(initialUrl) }
    // The inline error is cleared whenever either field changes, so it only ever refers to the
    // last submit.
    var error by remember { mutableStateOf<String?>(null) }

    Dialog(onDismissRequest = onCancel) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 17.sp)
            Spacer(Modifier.height(10.dp))
            // Single-line input, so the name cannot contain line breaks from the keyboard.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; error = null },
                label = { Text(lbl(lang, "Site adı", "Site name")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            // Uses the URI keyboard type for the address.
            OutlinedTextField(
                value = url,
                onValueChange = { url = it; error = null },
                label = { Text(lbl(lang, "Site adresi (https://)", "Site address (https://)")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            // This text only describes the rules. The form itself checks nothing, and every
            // rejection arrives as a string returned from onSubmit.
            Text(
                lbl(
                    lang,
                    "Yalnızca https:// adresleri kabul edilir; http:// reddedilir. Ad ve adres " +
                        "boş olamaz. Kullanıcı adı/parola, özel IP ve belirteç içeren adresler " +
                        "reddedilir.",
                    "Only https:// addresses are accepted; http:// is rejected. Name and address " +
                        "cannot be empty. Credentials, private IPs and token-bearing URLs are rejected.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
            // Shown only when the last submit returned a message.
            error?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
            // The returned string becomes the inline error. A null return clears it, and the
            // caller decides whether to close the form.
            TvActionButton(
                "💾 " + lbl(lang, "Kaydet", "Save"),
                onClick = { error = onSubmit(name, url) },
                modifier = Modifier.fillMaxWidth(),
                primary = true,
            )
            Spacer(Modifier.height(8.dp))
            // Cancel and a dismiss request both go to onCancel, so the caller handles both
            // closings in one place.
            TvActionButton(lbl(lang, "İptal", "Cancel"), onClick = onCancel, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Lang.TR picks the Turkish text, and any other Lang value gets the English one.
 */
private fun lbl(lang: Lang, tr: String, en: String): String = if (lang == Lang.TR) tr else en
