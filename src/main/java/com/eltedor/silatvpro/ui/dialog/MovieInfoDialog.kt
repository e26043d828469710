/*
 * Shows the details of a movie from the library in a dialog, along with the helpers the dialog
 * needs. MovieDetailDialog keeps per-URL state: metadata, a loading flag, the favourite flag and
 * similar titles. A LaunchedEffect keyed on channel.url fills that state from TMDbRepository, and
 * produceState searches the library for alternative sources on a background dispatcher. The
 * trailer button goes through openTrailer, which builds an ordered list of intents and starts the
 * first one that does not throw. isPlayableUrl decides both whether the Watch button appears and
 * whether alternatives are searched. MovieInfoPanel draws a lighter version of the same metadata
 * from values the caller supplies, and alternativeLabel turns one alternative source into a single
 * line of text.
 */
package com.eltedor.silatvpro.ui.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.eltedor.silatvpro.data.AlternativeSources
import com.eltedor.silatvpro.data.TMDbRepository
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.model.Channel
import com.eltedor.silatvpro.model.MovieInfo
import com.eltedor.silatvpro.repository.FavoritesRepository
import com.eltedor.silatvpro.ui.components.TvActionButton
import com.eltedor.silatvpro.ui.components.autoAvatarColor
import com.eltedor.silatvpro.ui.components.cleanGroupDisplayName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Used twice: as the limit passed to AlternativeSources and again as the cap on buttons drawn.
 * Changing it affects both the search and the list.
 */
private const val MAX_ALTERNATIVES = 12

/**
 * Открывает трейлер по YouTube-ссылке:
 * 1) извлекает ID ролика и пробует нативное приложение YouTube
 *    (схемы vnd.youtube://ID и vnd.youtube:ID, затем YouTube TV);
 * 2) если ни одно приложение не открылось — открываем ссылку в браузере (https).
 * Каждая попытка обёрнута в try-catch, чтобы отсутствие приложения
 * не роняло приложение.
 */
fun openTrailer(context: android.content.Context, url: String, lang: Lang) {
    // videoId is null when the URL has no usable v parameter and its last path segment is missing,
    // blank or "watch", or when parsing throws. In that case only the raw URL is tried.
    val videoId = youTubeIdOf(url)
    val webUrl = if (videoId != null) "https://www.youtube.com/watch?v=$videoId" else url
    // Order matters: the loop below stops at the first intent that starts, so intents bound to a
    // package come before generic ones.
    val candidates = mutableListOf<Intent>()
    if (videoId != null) {
        // 1) нативный YouTube — формат vnd.youtube://ID
        candidates += Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://$videoId")).setPackage("com.google.android.youtube")
        // The same scheme without the double slash, as a second form for the same package.
        candidates += Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$videoId")).setPackage("com.google.android.youtube")
        // 2) YouTube TV
        candidates += Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)).setPackage("com.google.android.youtube.tv")
        // The web URL bound to the phone YouTube package, tried only after the TV package failed.
        candidates += Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)).setPackage("com.google.android.youtube")
        // 3) общий VIEW (любое приложение, способное открыть ссылку/схему)
        candidates += Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://$videoId"))
        candidates += Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/$videoId"))
    }
    // Added in every case, so even a URL with no recognisable ID gets one attempt through whatever
    // activity handles the link.
    candidates += Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))

    for (intent in candidates) {
        // A candidate that throws, for example because no activity matches it, just moves on to
        // the next one.
        if (tryStartTrailer(context, intent)) return
    }
    // Reached only when every candidate threw.
    Toast.makeText(context, t("trailer_no_app", lang), Toast.LENGTH_LONG).show()
}

/**
 * Returns true as soon as startActivity returns without throwing. Any Exception, such as
 * ActivityNotFoundException, yields false. NEW_TASK is added so the call also works from a context
 * that is not an activity.
 */
private fun tryStartTrailer(context: android.content.Context, intent: Intent): Boolean = try {
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (_: Exception) {
    false
}

/**
 * Можно ли играть этот URL во внутреннем плеере: только поддерживаемые схемы
 * (http/https, rtmp/rtmps, rtsp, file, content).
 */
fun isPlayableUrl(url: String): Boolean {
    val u = url.trim().lowercase()
    return when {
        u.startsWith("http://") || u.startsWith("https://") -> true
        u.startsWith("rtmp://") || u.startsWith("rtmps://") -> true
        u.startsWith("rtsp://") -> true
        u.startsWith("file://") || u.startsWith("content://") -> true
        else -> false
    }
}

private fun youTubeIdOf(url: String): String? {
    return try {
        val u = Uri.parse(url)
        (u.getQueryParameter("v")?.takeIf { it.isNotBlank() })
            ?.let { return it }
        val last = u.lastPathSegment
        // The comparison ignores case, so a path ending in "Watch" is not taken for a video ID.
        if (last != null && last.isNotBlank() && !last.equals("watch", true)) last else null
    } catch (_: Exception) {
        null
    }
}

/**
 * Блок сведений о фильме — рейтинг/жанр/режиссёр/актёры/дата/описание/кнопка трейлера.
 * Ничего не рисует, если TMDb не настроен.
 */
@Composable
fun MovieInfoPanel(
    info: MovieInfo?,
    loading: Boolean,
    lang: Lang,
    onTrailerClick: (url: String?) -> Unit,
    trailerLabel: String = "\u25B6 " + t("watch_trailer", lang),
    compact: Boolean = false
) {
    // Draws nothing when TMDb is not configured, even if the caller passed info.
    if (!TMDbRepository.isConfigured()) return
    // Loading takes priority: while loading is true only the spinner row is shown and info is
    // ignored.
    if (loading) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(t("loading_info", lang), fontSize = 12.sp)
        }
        return
    }
    // Not loading and no info means the lookup found nothing, so a one-line notice replaces the
    // whole panel.
    if (info == null) {
        Text(t("no_movie_info", lang), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Рейтинг + длительность
        run {
            // The rating is formatted with one decimal in the default locale, so 7.46 shows as
            // 7.5. Some locales use a comma instead of a point.
            val ratingLine = info.rating?.let { "\u2B50 " + String.format("%.1f", it) }
            val durLine = info.runtimeMinutes?.let { "\u23F1 " + it + " " + t("min_unit", lang) }
            // The row and its trailing spacer appear only if the rating or the runtime is present.
            // The gap between the two appears only when both are.
            if (ratingLine != null || durLine != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ratingLine?.let { Text(it, fontSize = 13.sp) }
                    durLine?.let {
                        if (ratingLine != null) Spacer(Modifier.width(12.dp))
                        Text(it, fontSize = 13.sp)
                    }
                }
                // compact halves the vertical gap, 2dp instead of 4dp. The same rule applies after
                // every field below.
                Spacer(Modifier.height(if (compact) 2.dp else 4.dp))
            }
        }
        // Жанры
        if (!info.genres.isNullOrBlank()) {
            Text(
                "\uD83C\uDFAD " + info.genres, fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(if (compact) 2.dp else 4.dp))
        }
        // Режиссёр
        if (!info.director.isNullOrBlank()) {
            Text("\uD83D\uDC64 " + t("director", lang) + ": " + info.director, fontSize = 13.sp)
            Spacer(Modifier.height(if (compact) 2.dp else 4.dp))
        }
        // Актёры
        if (!info.topCast.isNullOrBlank()) {
            Text(
                "\uD83D\uDC65 " + info.topCast, fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(if (compact) 2.dp else 4.dp))
        }
        // Дата выхода
        if (!info.releaseDate.isNullOrBlank()) {
            Text(t("release_date", lang) + ": " + info.releaseDate, fontSize = 13.sp)
            Spacer(Modifier.height(if (compact) 2.dp else 4.dp))
        }
        // Описание
        if (!info.overview.isNullOrBlank()) {
            // The overview is cut to 4 lines when compact, 5 otherwise, with an ellipsis where it
            // is truncated.
            Text(
                info.overview, fontSize = 13.sp,
                maxLines = if (compact) 4 else 5,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(if (compact) 5.dp else 8.dp))
        }
        // Кнопка трейлера (если указан)
        if (!info.trailerUrl.isNullOrBlank()) {
            // Passes the raw trailer URL to the caller. Whether and how it is opened, for example
            // through openTrailer, is up to onTrailerClick.
            Button(
                onClick = { onTrailerClick(info.trailerUrl) },
                // compact: пошире и повыше; иначе — стандартные отступы кнопки.
                contentPadding = if (compact) PaddingValues(horizontal = 18.dp, vertical = 7.dp) else ButtonDefaults.ContentPadding,
                modifier = if (compact) Modifier.heightIn(min = 44.dp) else Modifier
            ) { Text(trailerLabel) }
        }
    }
}

/**
 * Диалог-инфо для VOD-фильма.
 * Сверху кадр из фильма (если есть), слева постер, справа текстовый блок (название,
 * год, рейтинг, режиссёр, актёры, жанры, описание). Ниже — кнопки «Смотреть»,
 * «Трейлер», «В избранное», «Закрыть», альтернативные источники и похожие фильмы.
 */
@Composable
fun MovieDetailDialog(
    channel: Channel,
    lang: Lang,
    onPlay: () -> Unit,
    onDismiss: () -> Unit,
    onOpenSimilar: (Channel) -> Unit = { _ -> },
    library: List<Channel> = emptyList(),
    onPlaySource: (Channel) -> Unit = { _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are keyed on channel.url. Opening the dialog for another entry resets info,
    // loading, the favourite flag and similar titles instead of keeping the previous title's data.
    var info by remember(channel.url) { mutableStateOf<MovieInfo?>(null) }
    // Starts true only when TMDb is configured, so without TMDb no spinner is shown that the
    // effect below would never clear.
    var loading by remember(channel.url) { mutableStateOf(TMDbRepository.isConfigured()) }
    // The MutableState object itself is kept, not only a delegate, so it can be handed to
    // toggleFavorite from a coroutine.
    val isFavState = remember(channel.url) { mutableStateOf(FavoritesRepository.isFavorite(channel)) }
    val isFav by isFavState
    var similar by remember(channel.url) { mutableStateOf<List<TMDbRepository.SimilarMovie>>(emptyList()) }

    // Альтернативные источники того же фильма из загруженной библиотеки —
    // считаем в фоне, только для проигрываемых URL.
    val alternatives by produceState<List<Channel>>(emptyList(), channel.url, library) {
        // An empty library or a URL that is not playable skips the search. Otherwise
        // AlternativeSources runs on Dispatchers.Default so matching does not block the main
        // thread. produceState restarts when channel.url or the library changes.
        value = if (library.isEmpty() || !isPlayableUrl(channel.url)) emptyList()
        else withContext(Dispatchers.Default) {
            AlternativeSources.alternativesFor(channel, library, limit = MAX_ALTERNATIVES)
        }
    }

    // Загрузка данных при показе
    LaunchedEffect(channel.url) {
        // Nothing is fetched without TMDb, and loading keeps its initial false.
        if (!TMDbRepository.isConfigured()) return@LaunchedEffect
        loading = true
        // The lookup uses the entry's display name, as a movie rather than a series, and asks for
        // the extended fields.
        val found = TMDbRepository.findMovieInfo(channel.name, isSeries = false, withExtras = true)
        info = found
        // loading is cleared before similar titles are requested, so the details and the trailer
        // button appear without waiting for that second call.
        loading = false
        // Similar titles are fetched only for a positive TMDb id, at most 10. A null result or an
        // id of 0 leaves the list empty.
        found?.tmdbId?.takeIf { it > 0 }?.let { id ->
            similar = TMDbRepository.similarMovies(id, isSeries = false, limit = 10)
        }
    }

    // The content column scrolls vertically so the details, buttons, alternatives and similar
    // titles all stay reachable inside the dialog.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background, RoundedCornerShape(12.dp))
                .padding(20.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // ── Кадр из фильма (backdrop) над постером ──
            info?.backdropUrl?.takeIf { it.isNotBlank() }?.let { bg ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(autoAvatarColor(channel.name)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The Box behind this image is filled with a colour derived from the name,
                    // which stays visible until the backdrop paints over it.
                    AsyncImage(
                        model = bg,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                // This spacer exists only together with the backdrop, so without one the poster
                // row starts at the top.
                Spacer(Modifier.height(14.dp))
            }
            Row(verticalAlignment = Alignment.Top) {
                // Постер слева
                Box(
                    modifier = Modifier
                        .width(120.dp)
                        .aspectRatio(0.68f)
                        .clip(RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The TMDb poster takes priority and channel.logo is the fallback. If both are
                    // null or blank, a coloured tile with the first letter is drawn instead.
                    val url = info?.posterUrl?.takeIf { it.isNotBlank() } ?: channel.logo
                    if (!url.isNullOrBlank()) {
                        AsyncImage(
                            model = url, contentDescription = channel.name,
                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(
                            modifier = Modifier.fillMaxSize().background(autoAvatarColor(channel.name)),
                            contentAlignment = Alignment.Center
                        ) {
                            // Shows the first character after trimming, upper-cased, so "  matrix"
                            // shows M. A name that is empty after trimming shows "?".
                            Text(channel.name.trim().firstOrNull()?.uppercase() ?: "?", color = Color.White)
                        }
                    }
                }
                Spacer(Modifier.width(16.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The TMDb title replaces the playlist name only when it is non-blank.
                    Text(info?.title?.takeIf { it.isNotBlank() } ?: channel.name, fontSize = 18.sp)
                    Row(verticalAlignment = Alignment.Top) {
                        // This rating and year come from the playlist entry, not from TMDb. The
                        // dot separator appears only when both are present.
                        channel.rating?.let { Text("⭐ " + String.format("%.1f", it), fontSize = 12.sp) }
                        if (channel.rating != null && channel.year != null) Text("  •  ", fontSize = 12.sp)
                        channel.year?.let { Text(it.toString(), fontSize = 12.sp) }
                    }
                    // info is a delegated var, so smart casts do not apply and each read below
                    // uses !!. The block is entered only when info was non-null at this check.
                    if (info != null) {
                        // Same one-decimal, default-locale formatting as in MovieInfoPanel.
                        val ratingLine = info!!.rating?.let { "\u2B50 " + String.format("%.1f", it) }
                        val durLine = info!!.runtimeMinutes?.let { "\u23F1 " + it + " " + t("min_unit", lang) }
                        if (ratingLine != null || durLine != null) {
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                ratingLine?.let { Text(it, fontSize = 12.sp) }
                                durLine?.let {
                                    if (ratingLine != null) Spacer(Modifier.width(12.dp))
                                    Text(it, fontSize = 12.sp)
                                }
                            }
                        }
                        if (!info!!.genres.isNullOrBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "\uD83C\uDFAD " + info!!.genres, fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        if (!info!!.director.isNullOrBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text("\uD83D\uDC64 " + t("director", lang) + ": " + info!!.director, fontSize = 12.sp)
                        }
                        if (!info!!.topCast.isNullOrBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "\uD83D\uDC65 " + info!!.topCast, fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // Country, original language and companies are shown only here, not in
                        // MovieInfoPanel.
                        if (!info!!.productionCountry.isNullOrBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text("\uD83C\uDF0D " + info!!.productionCountry, fontSize = 12.sp)
                        }
                        if (!info!!.originalLanguage.isNullOrBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "\uD83D\uDDE3 " + t("original_language", lang) + ": " + info!!.originalLanguage,
                                fontSize = 12.sp
                            )
                        }
                        if (!info!!.productionCompanies.isNullOrBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "\uD83C\uDFE2 " + info!!.productionCompanies, fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        if (!info!!.releaseDate.isNullOrBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "\uD83D\uDCC5 " + t("release_date", lang) + ": " + info!!.releaseDate,
                                fontSize = 12.sp
                            )
                        }
                        if (!info!!.overview.isNullOrBlank()) {
                            Spacer(Modifier.height(8.dp))
                            // Limited to 6 lines. Unlike the panel, no overflow style is set.
                            Text("\uD83D\uDCDD " + info!!.overview, fontSize = 13.sp, maxLines = 6)
                        }
                    }
                    // Shows a spinner while loading. After loading, the notice appears only when
                    // TMDb is configured and the lookup returned nothing.
                    if (loading) {
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(t("loading_info", lang), fontSize = 12.sp)
                        }
                    } else if (info == null && TMDbRepository.isConfigured()) {
                        Spacer(Modifier.height(12.dp))
                        Text(t("no_movie_info", lang), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }

            Spacer(Modifier.height(22.dp))
            // ── Кнопки действий ──
            // «Смотреть» — только если у записи проигрываемый URL.
            val trailerUrl = info?.trailerUrl?.takeIf { it.isNotBlank() }
            // Remembered per URL. When false, the Watch button is not drawn and the focus effect
            // below receives false.
            val playable = remember(channel.url) { isPlayableUrl(channel.url) }
            // Фокус по умолчанию — на «Смотреть», если эта кнопка есть.
            val watchFocus = remember { FocusRequester() }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                if (playable) {
                    TvActionButton("▶ " + t("play", lang), onPlay, focusReq = watchFocus, autoFocus = true)
                }
                // Кнопка трейлера — после загрузки сведений; без ссылки показывает подсказку.
                if (!loading && TMDbRepository.isConfigured()) {
                    val trailerText = "🎬 " + t("watch_trailer", lang)
                    TvActionButton(trailerText, {
                        // Uses the trailerUrl from this composition. A missing or blank link shows
                        // a short toast and tries no intents.
                        if (trailerUrl != null) openTrailer(context, trailerUrl, lang)
                        else Toast.makeText(context, t("trailer_unavailable", lang), Toast.LENGTH_SHORT).show()
                    })
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // The label reads isFav, which delegates to isFavState, the same state object
                // handed to toggleFavorite below.
                val favText = if (isFav) "❤️ " + t("favorite_remove", lang) else "🤍 " + t("favorite_add", lang)
                TvActionButton(favText, {
                    // Runs in the dialog's scope and reads the new state back after the toggle. It
                    // is cancelled if the dialog leaves composition.
                    scope.launch { toggleFavorite(channel, isFavState) }
                })
                // Closing calls the same onDismiss that the dialog uses for its own dismiss
                // request.
                TvActionButton("❌ " + t("close", lang), onDismiss)
            }
            // Ставим фокус на «Смотреть», когда кнопка показана.
            LaunchedEffect(playable) { requestPlayFocus(playable, watchFocus) }

            // ── Альтернативные источники того же фильма (другая дорожка/качество) ──
            if (alternatives.isNotEmpty()) {
                Spacer(Modifier.height(22.dp))
                Text(
                    "🔀 " + t("alt_sources_title", lang) + " (" + alternatives.size + ")",
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                )
                Text(
                    t("alt_sources_desc", lang),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(10.dp))
                // take repeats the MAX_ALTERNATIVES cap when drawing, while the header above shows
                // the full alternatives.size.
                for (alt in alternatives.take(MAX_ALTERNATIVES)) {
                    // Each button hands its own alternative Channel to onPlaySource, with the text
                    // built by alternativeLabel.
                    TvActionButton(
                        "▶ " + alternativeLabel(alt, lang),
                        { onPlaySource(alt) },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                    )
                }
            }

            // ── Похожие фильмы (кросс-навигация) ──
            if (similar.isNotEmpty()) {
                Spacer(Modifier.height(22.dp))
                Text("🎬 " + t("similar_movies", lang), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                // A fixed 180dp row that scrolls horizontally, one button per similar title,
                // showing the title only.
                LazyRow(
                    modifier = Modifier.fillMaxWidth().height(180.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(similar) { movie ->
                        TvActionButton(movie.title, {
                            // The similar title is wrapped in a Channel with an empty url and
                            // group, and the poster as logo, or an empty string when there is
                            // none. If this dialog is opened for it, isPlayableUrl("") is false,
                            // so it shows no Watch button and runs no alternative search.
                            onOpenSimilar(
                                Channel(name = movie.title, url = "", logo = movie.posterUrl ?: "", group = "")
                            )
                        })
                    }
                }
            }
        }
    }
}

/** Подпись альтернативного источника: группа · год · оценка · качество · озвучка/субтитры · формат · хост */
fun alternativeLabel(alt: Channel, lang: Lang): String {
    // Quality, dub and subtitle flags, format and host all come from AlternativeSources.infoOf for
    // this entry.
    val info = AlternativeSources.infoOf(alt)
    // The order of this list is the order in the label. The group name is cleaned and left out
    // when blank.
    val parts = listOf(
        cleanGroupDisplayName(alt.group).takeIf { it.isNotBlank() },
        alt.year?.toString(),
        alt.rating?.let { String.format("⭐ %.1f", it) },
        info.quality,
        if (info.dubbed) t("alt_dubbed", lang) else null,
        if (info.subtitled) t("alt_subtitled", lang) else null,
        info.format,
        info.host
    )
    // Null parts are dropped before joining. If only the year 2010 and a quality of 1080p are
    // present, the label is "2010 · 1080p".
    return parts.filterNotNull().joinToString(" · ")
}
