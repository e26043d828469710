/*
 * Lets the user browse folders they grant access to through the storage access framework and hands
 * a chosen video file to the playback callback. LocalMediaScreen keeps a stack of folder levels:
 * an empty stack shows LandingView with the saved locations, and otherwise FolderView lists the
 * children of the top level, which readChildren reads on the IO dispatcher. Picking a folder takes
 * a persistable read grant, and those grants are later listed as saved locations and can be
 * released. A counter shared with LandingView is bumped whenever grants change, so the saved list
 * and the removable-volume check are read again.
 */
package com.eltedor.silatvpro.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.ui.components.ConfirmDialog
import com.eltedor.silatvpro.ui.components.EmptyState
import com.eltedor.silatvpro.ui.components.LoadingState
import com.eltedor.silatvpro.ui.components.TvActionButton
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import com.eltedor.silatvpro.ui.theme.AppearanceController
import com.eltedor.silatvpro.ui.theme.Dimens
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "SilaLocalMedia"
private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "m4v", "ts", "webm")
/**
 * A MIME type starting with "video/" is enough on its own; otherwise the extension decides,
 * compared in lower case, so "Clip.MKV" with a null MIME type matches "mkv", while "README" yields
 * an empty extension and is rejected.
 */
private fun isVideoEntry(name: String, mime: String?): Boolean {
    if (mime != null && mime.startsWith("video/")) return true
    return name.substringAfterLast('.', "").lowercase(Locale.ROOT) in VIDEO_EXTENSIONS
}
@Composable
fun LocalMediaScreen(lang: Lang, onPlayFile: (Channel) -> Unit) {
    val context = LocalContext.current
    // Navigation stack: the last level is the folder on screen, and an empty list means the
    // landing view.
    val levels = remember { mutableStateOf<List<LmLevel>>(emptyList()) }
    // Only its changes matter: LandingView keys its cached saved-location list and USB check on
    // this value, so incrementing it forces both to be re-read.
    val refreshTick = remember { mutableStateOf(0) }
    // The saved location awaiting removal; non-null keeps the confirmation dialog shown.
    val pendingDelete = remember { mutableStateOf<Uri?>(null) }
    val pickTree = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // The grant is taken before the root level is built, so a failure in either step
            // yields null and shows the open-error toast instead of entering the folder.
            val entered = runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val docId = DocumentsContract.getTreeDocumentId(uri)
                LmLevel(uri, docId, folderTitleFromTreeUri(uri))
            }.getOrNull()
            if (entered != null) {
                // Bumped so the new grant appears in the saved list once the user backs out to the
                // landing view.
                refreshTick.value = refreshTick.value + 1
                // Replaces the whole stack, so the picked folder becomes the root regardless of
                // what was open before.
                levels.value = listOf(entered)
            } else {
                Toast.makeText(context, t("lm_open_error", lang), Toast.LENGTH_LONG).show()
            }
        }
    }
    // Each back press pops one level; at the landing view the handler is disabled and back is not
    // consumed here.
    BackHandler(enabled = levels.value.isNotEmpty()) { levels.value = levels.value.dropLast(1) }
    Column(modifier = Modifier.fillMaxSize().padding(Dimens.screenPadding)) {
        val current = levels.value.lastOrNull()
        // The screen title follows the open folder and falls back to the generic title at the
        // landing view.
        val title = current?.title ?: t("lm_title", lang)
        Text(
            text = "\uD83D\uDCBE  $title",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(Dimens.spaceMd))
        if (levels.value.isEmpty()) LandingView(
            lang = lang,
            refreshTick = refreshTick.value,
            // The system picker may be missing on some TV devices; a failed launch is ignored.
            onPick = { runCatching { pickTree.launch(null) } },
            onOpenSaved = { uri ->
                val entered = runCatching {
                    // No grant is taken here; this relies on the grant persisted at pick time, and
                    // a URI that is not a tree makes getTreeDocumentId throw, which shows the
                    // invalid-access toast.
                    val docId = DocumentsContract.getTreeDocumentId(uri)
                    LmLevel(uri, docId, folderTitleFromTreeUri(uri))
                }.getOrNull()
                if (entered != null) levels.value = listOf(entered) else Toast.makeText(context, t("lm_access_invalid", lang), Toast.LENGTH_LONG).show()
            },
            onDelete = { uri -> pendingDelete.value = uri }
        ) else {
            val level = levels.value.last()
            // Subfolders reuse the root tree URI with the child's document ID, so every level
            // stays under the one persisted grant; the open folder's entries are passed on as
            // non-live Channels built from the document URI, and losing access clears the stack
            // back to the landing view.
            FolderView(
                level = level,
                lang = lang,
                onOpenFolder = { entry -> levels.value = levels.value + LmLevel(levels.value.last().treeUri, entry.documentId, entry.name) },
                onPlay = { entry ->
                    onPlayFile(
                        Channel(
                            entry.name,
                            t("lm_title", lang),
                            entry.documentUri.toString(),
                            isLive = false
                        )
                    )
                },
                onUsbLost = {
                    Toast.makeText(context, t("lm_usb_removed", lang), Toast.LENGTH_LONG).show()
                    levels.value = emptyList()
                }
            )
        }
    }
    // The dialog closes whether or not the release succeeds, but the list is refreshed and the
    // success toast shown only when releaseSavedLocation returns true.
    pendingDelete.value?.let { target ->
        ConfirmDialog(
            title = t("lm_remove_location", lang),
            body = t("lm_remove_confirm", lang),
            confirmLabel = t("lm_remove_location", lang),
            cancelLabel = t("cancel", lang),
            destructive = true,
            onConfirm = {
                if (releaseSavedLocation(context, target)) {
                    refreshTick.value = refreshTick.value + 1
                    Toast.makeText(context, t("lm_removed_ok", lang), Toast.LENGTH_SHORT).show()
                }
                pendingDelete.value = null
            },
            onDismiss = { pendingDelete.value = null }
        )
    }
}
@Composable
private fun LandingView(
    lang: Lang,
    refreshTick: Int,
    onPick: () -> Unit,
    onOpenSaved: (Uri) -> Unit,
    onDelete: (Uri) -> Unit
) {
    val context = LocalContext.current
    val focus = remember { FocusRequester() }
    // Both lookups are remembered per refreshTick value, so they run again only after the parent
    // bumps the counter, not on every recomposition.
    val saved = remember(refreshTick) { persistedTreeUris(context) }
    val hasUsb = remember(refreshTick) { removableVolumeCount(context) > 0 }
    // Keyed on Unit, so initial focus goes to the pick button once per entry into the composition;
    // a failure, such as the requester not yet being attached, is swallowed.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Column(modifier = Modifier.fillMaxSize()) {
        TvActionButton(
            label = "\uD83D\uDCC2  ${t("lm_pick_storage", lang)}",
            onClick = onPick,
            focusRequester = focus,
            primary = true
        )
        Spacer(Modifier.height(Dimens.spaceSm))
        Text(t("lm_pick_hint", lang), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(Dimens.spaceLg))
        // With no saved locations the empty state depends on whether a removable volume exists:
        // none shows the no-USB message, otherwise the pick hint is repeated.
        if (saved.isEmpty()) {
            if (!hasUsb) EmptyState(icon = "\uD83D\uDCBE", title = t("lm_no_usb_title", lang), subtitle = t("lm_no_usb_desc", lang))
            else EmptyState(icon = "\uD83D\uDCC2", title = t("lm_pick_storage", lang), subtitle = t("lm_pick_hint", lang))
        } else {
            Text(t("lm_saved_locations", lang), color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(Dimens.spaceSm))
            LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(Dimens.spaceSm)) {
                // Rows are keyed by the URI string, so removing one location does not reuse
                // another row's state.
                itemsIndexed(saved, key = { _, u -> u.toString() }) { _, uri ->
                    SavedLocationRow(
                        title = folderTitleFromTreeUri(uri),
                        lang = lang,
                        onOpen = { onOpenSaved(uri) },
                        onDelete = { onDelete(uri) }
                    )
                }
            }
        }
    }
}
@Composable
private fun FolderView(
    level: LmLevel,
    lang: Lang,
    onOpenFolder: (LmEntry) -> Unit,
    onPlay: (LmEntry) -> Unit,
    onUsbLost: () -> Unit
) {
    val context = LocalContext.current
    // All per-folder state is keyed on the level, so entering or leaving a folder starts from a
    // fresh loading state instead of showing the previous folder's entries.
    val loading = remember(level) { mutableStateOf(true) }
    val entries = remember(level) { mutableStateOf<List<LmEntry>>(emptyList()) }
    val unreachable = remember(level) { mutableStateOf(false) }
    val firstFocus = remember(level) { FocusRequester() }
    // Restarts whenever the level changes; the query runs on the IO dispatcher because content
    // resolver queries can block, especially on slow removable media.
    LaunchedEffect(level) {
        loading.value = true
        unreachable.value = false
        val result = withContext(Dispatchers.IO) { readChildren(context, level) }
        // Null from readChildren means the folder could not be read at all, which is kept apart
        // from a readable but empty folder.
        if (result == null) {
            unreachable.value = true
            loading.value = false
        } else {
            entries.value = result
            loading.value = false
        }
    }
    // Reacts only to the transition to true and reports it once; the parent then clears the stack,
    // which removes this view.
    LaunchedEffect(unreachable.value) { if (unreachable.value) onUsbLost() }
    when {
        loading.value -> LoadingState(message = t("lm_loading", lang))
        // Draws nothing while the parent reacts to the lost location, so the screen does not flash
        // an empty-folder message.
        unreachable.value -> Box(modifier = Modifier.fillMaxSize())
        entries.value.isEmpty() -> EmptyState(icon = "\uD83D\uDCC2", title = t("lm_empty_folder", lang), subtitle = t("lm_empty_folder_desc", lang))
        else -> {
            val list = entries.value
            // Keyed on the list instance, so focus moves to the first row each time a new listing
            // arrives.
            LaunchedEffect(list) { runCatching { firstFocus.requestFocus() } }
            LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(Dimens.spaceSm)) {
                // Only the first row gets the shared requester; document IDs serve as keys, since
                // names can repeat across folders and files.
                itemsIndexed(list, key = { _, e -> e.documentId }) { index, entry ->
                    LmRow(
                        icon = if (entry.isDir) "\uD83D\uDCC1" else "\uD83C\uDFAC",
                        label = entry.name,
                        subtitle = if (entry.isDir) "›" else null,
                        focusRequester = if (index == 0) firstFocus else null,
                        onClick = { if (entry.isDir) onOpenFolder(entry) else onPlay(entry) }
                    )
                }
            }
        }
    }
}
@Composable
internal fun LmRow(
    icon: String,
    label: String,
    subtitle: String? = null,
    focusRequester: FocusRequester?,
    onClick: () -> Unit
) {
    // Each row tracks its own focus, and that state drives the colours, the font weight and the
    // highlight.
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    val bg = if (focused.value) AppearanceController.sidebarSelectedColor() else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.32f)
    val fg = if (focused.value) AppearanceController.sidebarSelectedContentColor() else MaterialTheme.colorScheme.onSurface
    // The requester is attached before onFocusChanged, and clip comes before background so the
    // fill respects the rounded shape; because subtitle has a default ahead of the required
    // focusRequester, callers pass that argument by name.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused.value = it.isFocused }
            .clip(shape)
            .tvFocusHighlight(focused.value, shape, 1.05f)
            .background(bg, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceMd),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.width(34.dp), contentAlignment = Alignment.Center) {
            Text(text = icon, fontSize = 22.sp)
        }
        Spacer(Modifier.width(Dimens.spaceMd))
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = label,
                color = fg,
                fontSize = 17.sp,
                fontWeight = if (focused.value) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = fg.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
@Composable
internal fun SavedLocationRow(
    title: String,
    lang: Lang,
    onOpen: () -> Unit,
    onDelete: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spaceSm)
    ) {
        // The weight gives the folder row all width not taken by the delete button, which keeps
        // its natural size.
        Box(modifier = Modifier.weight(1f)) {
            LmRow(icon = "\uD83D\uDCC1", label = title, focusRequester = null, onClick = onOpen)
        }
        LmDeleteButton(onDelete)
    }
}
@Composable
private fun LmDeleteButton(onClick: () -> Unit) {
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    // The delete button switches to a fixed colour pair only while focused, so it looks like the
    // list rows until selected.
    val bg = if (focused.value) Color(0xFFB00020) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.32f)
    val fg = if (focused.value) Color.White else MaterialTheme.colorScheme.onSurface
    Box(
        modifier = Modifier.onFocusChanged { focused.value = it.isFocused }
            .clip(shape)
            .tvFocusHighlight(focused.value, shape, 1.05f)
            .background(bg, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = Dimens.spaceLg, vertical = Dimens.spaceMd),
        contentAlignment = Alignment.Center
    ) {
        Text("\uD83D\uDDD1", color = fg, fontSize = 20.sp)
    }
}
// Returns null when the location can no longer be read (e.g. the USB drive was removed).
internal fun readChildren(context: Context, level: LmLevel): List<LmEntry>? {
    // Building the children URI can throw for a malformed tree URI or document ID; that is
    // reported as an unreadable location.
    val childrenUri = try {
        DocumentsContract.buildChildDocumentsUriUsingTree(level.treeUri, level.documentId)
    } catch (e: Exception) {
        Log.w(TAG, "readChildren: çocuk URI kurulamadı: ${e.message}")
        return null
    }
    val projection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE
    )
    val folders = ArrayList<LmEntry>()
    val files = ArrayList<LmEntry>()
    try {
        // Only three columns are requested; a null cursor means the provider refused the query,
        // and is treated like a failure.
        context.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val nameCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            val mimeCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)
            while (cursor.moveToNext()) {
                // Rows without a document ID are skipped, since no document URI can be built for
                // them; a missing display name falls back to the last path segment of the ID.
                val docId = cursor.getString(idCol) ?: continue
                val name = cursor.getString(nameCol) ?: docId.substringAfterLast('/')
                val mime = cursor.getString(mimeCol)
                // Directories are recognised only by the provider's directory MIME type; any other
                // row is kept only if isVideoEntry accepts it, so other files never reach the
                // list.
                val isDir = mime == DocumentsContract.Document.MIME_TYPE_DIR
                val docUri = DocumentsContract.buildDocumentUriUsingTree(level.treeUri, docId)
                if (isDir) folders.add(LmEntry(name, docUri, docId, true))
                else if (isVideoEntry(name, mime)) files.add(LmEntry(name, docUri, docId, false))
            }
        } ?: run {
            // Returning from inside the elvis branch ends readChildren with null, skipping the
            // sorting below.
            Log.w(TAG, "readChildren: sorgu null cursor döndürdü (erişim yok)")
            return null
        }
    } catch (e: Exception) {
        // Providers for removed drives can throw during the query or while iterating, and both
        // cases land here.
        Log.w(TAG, "readChildren: sorgu hatası (USB çıkarılmış olabilir): ${e.message}")
        return null
    }
    // Sorting is case-insensitive through ROOT-locale lowercasing, and folders always precede
    // files, so [b.mp4, A, a.mkv] becomes [A, a.mkv, b.mp4].
    folders.sortBy { it.name.lowercase(Locale.ROOT) }
    files.sortBy { it.name.lowercase(Locale.ROOT) }
    return folders + files
}
private fun persistedTreeUris(context: Context): List<Uri> {
    return try {
        // Any persisted read grant counts as a saved location, not only tree grants, and
        // duplicates are removed; if the call throws, the landing view just shows no saved
        // locations.
        context.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .map { it.uri }
            .distinct()
    } catch (e: Exception) {
        Log.w(TAG, "persistedTreeUris: okunamadı: ${e.message}")
        emptyList()
    }
}
private fun releaseSavedLocation(context: Context, uri: Uri): Boolean {
    return try {
        // Only the read grant is released, matching the flag used when it was taken; any exception
        // is reported as failure so the caller skips the refresh.
        context.contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        true
    } catch (e: Exception) {
        Log.w(TAG, "releaseSavedLocation: izin kaldırılamadı: ${e.message}")
        false
    }
}
private fun removableVolumeCount(context: Context): Int {
    return try {
        val sm = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
        // A missing service, a failed cast or an exception all give 0, which the landing view
        // treats as no USB present.
        sm?.storageVolumes?.count { it.isRemovable } ?: 0
    } catch (e: Exception) {
        Log.w(TAG, "removableVolumeCount: okunamadı: ${e.message}")
        0
    }
}
internal fun folderTitleFromTreeUri(uri: Uri): String {
    return try {
        val docId = DocumentsContract.getTreeDocumentId(uri)
        // Takes the part after the last colon, or the whole ID when there is none, then its last
        // path segment: "primary:Movies/Kids" gives "Kids", while "1234-ABCD:" leaves an empty
        // tail and falls back to the generic label.
        val tail = docId.substringAfterLast(':', docId).substringAfterLast('/').trim()
        if (tail.isNotEmpty()) tail else "USB / Storage"
    } catch (e: Exception) {
        "USB / Storage"
    }
}
