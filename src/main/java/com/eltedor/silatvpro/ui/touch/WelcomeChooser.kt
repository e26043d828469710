/*
 * Renders the first-run screen where the user picks a TV, phone or tablet interface, and reports
 * that pick through onChoose. On entry, Animatables fade and slide the logo, the slogan lines and
 * the cards on a fixed timeline, and a light band sweeps across the logo glyphs. When Reduced
 * Motion is on, every Animatable starts at its final value and no entry animation runs. A tap
 * stores the device in pressed, which locks all cards, and a keyed effect hands the choice over
 * after a short pause. ChoiceCard draws one option, and its scale and border follow focus and the
 * shared pressed state.
 */
package com.eltedor.silatvpro.ui.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.ui.theme.AppearanceController
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * İlk açılış arayüz seçimi. Logo bir giriş animasyonuyla açılır (büyür +
 * üzerinden bir ışıltı geçer), slogan satırları sırayla belirir, ardından
 * seçenek kartları (TV / Mobil / Tablet) gelir.
 */
@Composable
fun WelcomeChooser(detected: DeviceClass, onChoose: (DeviceClass) -> Unit) {
    val ctx = LocalContext.current
    // Remembered with no keys, so the saved language is read once, on first composition; a missing
    // "app_lang" entry reaches Lang.fromCode as null.
    val lang = remember {
        val p = ctx.getSharedPreferences("sila_tv_prefs", android.content.Context.MODE_PRIVATE)
        Lang.fromCode(p.getString("app_lang", null))
    }
    val accent = AppearanceController.focusBorderColor()
    // Read at composition and used to pick the Animatables' starting values, so it decides once
    // whether the entry animation runs.
    val reduce = AppearanceController.reducedMotion

    // Giriş animasyonu. Reduced Motion: hepsi son durumda başlar, animasyon çalışmaz.
    val logoA = remember { Animatable(if (reduce) 1f else 0f) }
    // One Animatable per slogan line. The slogan graphicsLayer indexes this list with the line's
    // index, so each slogan list may hold at most three lines.
    val slogA = remember { List(3) { Animatable(if (reduce) 1f else 0f) } }
    val cardsA = remember { Animatable(if (reduce) 1f else 0f) }
    // Reduced Motion'da ışıltı bandın dışında başlar (2 > 1.4), çizilmez.
    val sweepT = remember { Animatable(if (reduce) 2f else -0.5f) }
    LaunchedEffect(Unit) {
        // With Reduced Motion, the Animatables already hold their end values (1, or 2 for the
        // sweep), so nothing is left to animate.
        if (reduce) return@LaunchedEffect
        coroutineScope {
            slogA.forEachIndexed { i, a ->
                launch { delay(WelcomeRules.SLOGAN_STEP_MS * i); a.animateTo(1f, tween(360)) }
            }
            launch { delay(WelcomeRules.EL_DELAYS_MS["logo"]!!); logoA.animateTo(1f, tween(560, easing = FastOutSlowInEasing)) }
            // The sweep runs from -0.5 to 1.5 of the logo width. The band is drawn only between
            // -0.4 and 1.4, so it enters and leaves the glyphs completely.
            launch { delay(WelcomeRules.EL_DELAYS_MS["shine"]!!); sweepT.animateTo(1.5f, tween(1400, easing = LinearEasing)) }
            launch { delay(WelcomeRules.EL_DELAYS_MS["cards"]!!); cardsA.animateTo(1f, tween(440)) }
        }
    }

    // Arka plan ışıltısı (hafifçe nefes alan radyal vurgu) — Reduced Motion'da sabit.
    val bgGlow = rememberInfiniteTransition(label = "welcome")
    // Oscillates between 0.6 and 1, reversing every 3000 ms. Only the backdrop drawBehind reads
    // it.
    val glowA = bgGlow.animateFloat(
        initialValue = 0.6f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "glow",
    )

    // Null until a card is tapped. Once it is set, every ChoiceCard's clickable is disabled, so a
    // second tap cannot replace the choice.
    var pressed by remember { mutableStateOf<DeviceClass?>(null) }
    // Seçim aktarımı küçük bir gecikmeyle: kullanıcı kartın basıldığını görsün,
    // sonra ana ekrana aksın.
    LaunchedEffect(pressed) {
        val dc = pressed
        if (dc != null) {
            // Keyed on pressed, which can change only once, so onChoose fires a single time: after
            // 220 ms normally, or after 60 ms with Reduced Motion.
            delay(if (reduce) 60L else 220L)
            onChoose(dc)
        }
    }

    // Example: 400×800 dp is narrow, so the cards stack; 800×400 dp is not (landscape), and
    // neither is a 700 dp-wide screen in any orientation.
    val conf = LocalConfiguration.current
    // YALNIZ dikey telefon dar kalır — yataydaki telefonda daha fazla yatay
    // boşluk var; orada üç kart yan yana kalır.
    val narrow = conf.screenWidthDp < 600 && conf.screenHeightDp > conf.screenWidthDp
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF07060D), Color(0xFF130A26), Color(0xFF050409)),
                ),
            )
            .drawBehind {
                // The glow alpha is 0.28 × g, so it ranges from 0.168 to 0.28, or stays at 0.224
                // with Reduced Motion. The value is read inside drawBehind, so each frame only
                // redraws and does not recompose.
                val g = if (reduce) 0.8f else glowA.value
                // The centre sits at 22% of the height and the radius is 75% of the shorter side.
                // Example: 1080×1920 px gives centre (540, 422.4) and radius 810.
                val c = Offset(size.width / 2f, size.height * 0.22f)
                val r = size.minDimension * 0.75f
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(accent.copy(alpha = 0.28f * g), Color.Transparent),
                        center = c, radius = r,
                    ),
                    radius = r, center = c,
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // 1) Logo — büyür + üzerinden bir ışıltı geçer; iki parça ayrı renkte.
            val logo = buildAnnotatedString {
                withStyle(SpanStyle(color = Color(0xFF1E88E5))) { append("S\u0131laTV ") }
                withStyle(SpanStyle(color = Color.White)) { append("PRO") }
            }
            Text(
                text = logo,
                style = TextStyle(
                    fontSize = if (narrow) 40.sp else 52.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp,
                ),
                modifier = Modifier
                    .graphicsLayer {
                        // The logo scale is 0.85 + 0.15 × progress. Example: progress 0 gives
                        // 0.85, progress 0.5 gives 0.925, and progress 1 gives full size, with
                        // alpha rising in step.
                        alpha = logoA.value
                        val s = 0.85f + 0.15f * logoA.value
                        scaleX = s; scaleY = s
                        // Offscreen katman: SrcAtop ışıltısı yalnız logo glifleri üzerine düşer.
                        compositingStrategy = CompositingStrategy.Offscreen
                    }
                    .drawWithContent {
                        // Drawing the content first puts the glyphs into the offscreen layer, so
                        // the SrcAtop rectangle below can paint only where glyph pixels already
                        // exist.
                        drawContent()
                        // Metnin içinden soldan sağa geçen ince bir ışıltı.
                        val xt = sweepT.value
                        val w = size.width
                        val cx = xt * w
                        // Example: w = 300 and sweep 0.5 give cx = 150, which lies inside (-120,
                        // 420), and band = 84, so the gradient runs from (66, 0) to (234, height).
                        // At 1.5, cx = 450 and nothing is drawn.
                        if (cx > -w * 0.4f && cx < w * 1.4f) {
                            val band = w * 0.28f
                            // The gradient goes from top-left to bottom-right of the band, so the
                            // light stripe slants instead of running vertically.
                            drawRect(
                                brush = Brush.linearGradient(
                                    colors = listOf(
                                        Color.Transparent,
                                        Color(WelcomeRules.LIGHT_ARGB).copy(alpha = 0.95f),
                                        Color.Transparent,
                                    ),
                                    start = Offset(cx - band, 0f),
                                    end = Offset(cx + band, size.height),
                                ),
                                blendMode = BlendMode.SrcAtop,
                            )
                        }
                    },
            )

            Spacer(Modifier.height(12.dp))

            // 2) Slogan — üç satır, sırayla belirir.
            val sloganLines = if (lang == Lang.TR) WelcomeRules.SLOGANS_TR else WelcomeRules.SLOGANS_EN
            sloganLines.forEachIndexed { i, line ->
                val color = when (i) {
                    0 -> Color.White
                    1 -> Color(0xFFB388FF)
                    else -> Color(0xFFD7D2F0)
                }
                Text(
                    text = line,
                    fontSize = when (i) { 0 -> 18.sp; 1 -> 14.sp; else -> 15.sp },
                    fontWeight = if (i == 2) FontWeight.Normal else FontWeight.Bold,
                    fontStyle = if (i == 2) FontStyle.Italic else FontStyle.Normal,
                    color = color,
                    textAlign = TextAlign.Center,
                    letterSpacing = if (i == 2) 0.3.sp else 2.sp,
                    modifier = Modifier
                        .padding(top = if (i == 0) 0.dp else 4.dp)
                        .graphicsLayer {
                            alpha = slogA[i].value
                            // Each line rises from 10 px below its slot to 0 as its Animatable
                            // goes from 0 to 1. The translation happens in the layer, so layout is
                            // unchanged.
                            translationY = (1f - slogA[i].value) * 10f
                        },
                )
            }

            Spacer(Modifier.height(26.dp))

            // 3) Kartlar — aşağıdan kayar; önerilen kart otomatik odaklanır.
            Text(
                text = localized(lang, "Aray\u00fcz\u00fcn\u00fcz\u00fc se\u00e7in", "Choose your interface"),
                color = Color(0xFF9AA0AD),
                fontSize = 13.sp,
                letterSpacing = 1.5.sp,
                modifier = Modifier.graphicsLayer { alpha = cardsA.value },
            )

            Spacer(Modifier.height(16.dp))

            // Rebuilt only when detected changes, so the recommended flag follows the detected
            // device class.
            val options = remember(detected) { WelcomeRules.options(detected) }
            val recommendedFocus = remember { FocusRequester() }
            // Applied to the container rather than to each card, so all cards fade in and rise 24
            // px together.
            val cardsMod = Modifier.graphicsLayer {
                alpha = cardsA.value
                translationY = (1f - cardsA.value) * 24f
            }
            if (narrow) {
                // Dikey telefon: kartlar alt alta.
                Column(
                    modifier = cardsMod.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    options.forEach { opt ->
                        ChoiceCard(
                            opt, lang, accent, pressed,
                            // Tek öne çıkan, tek odak — çift odaklanma çakışması
                            // olmasın diye requester'ı yalnızca onda kullan.
                            requester = if (opt.recommended) recommendedFocus else null,
                            modifier = Modifier.fillMaxWidth(),
                        ) { pressed = opt.device }
                    }
                }
            } else {
                // TV/tablet/yatay telefon: kartlar sabit genişlikte yan yana.
                Row(
                    modifier = cardsMod,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Three 200 dp cards plus two 16 dp gaps make the row 632 dp wide, before the
                    // column's 24 dp side padding.
                    options.forEach { opt ->
                        ChoiceCard(
                            opt, lang, accent, pressed,
                            requester = if (opt.recommended) recommendedFocus else null,
                            modifier = Modifier.width(200.dp),
                        ) { pressed = opt.device }
                    }
                }
            }
            // Açılışta önerilen karta odak.
            LaunchedEffect(Unit) {
                delay(120)
                // runCatching swallows any exception from requestFocus, for example when no card
                // is recommended and the requester is attached to nothing, so initial focus is
                // best-effort.
                runCatching { recommendedFocus.requestFocus() }
            }

            Spacer(Modifier.height(18.dp))
            Text(
                text = localized(
                    lang,
                    "Seçiminiz kaydedilir; Ayarlar \u2192 Arayüz bölümünden değiştirebilirsiniz.",
                    "Your choice is saved; change it in Settings \u2192 Interface.",
                ),
                color = Color(0xFF6F7585),
                fontSize = 12.sp,
                modifier = Modifier.graphicsLayer { alpha = cardsA.value },
            )
        }
    }
}

/**
 * Any language other than TR falls back to the English text.
 */
private fun localized(lang: Lang, tr: String, en: String) = if (lang == Lang.TR) tr else en

@Composable
private fun ChoiceCard(
    opt: WelcomeRules.Option,
    lang: Lang,
    accent: Color,
    pressed: DeviceClass?,
    requester: FocusRequester?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val icon: String
    val title: String
    val sub: String
    // The when must cover every DeviceClass value so that icon, title and sub are all definitely
    // assigned before use.
    when (opt.device) {
        DeviceClass.TV -> { icon = "\uD83D\uDCFA"; title = "Android TV"; sub = localized(lang, "Kumanda ile, büyük ekran", "Remote control, big screen") }
        DeviceClass.PHONE -> { icon = "\uD83D\uDCF1"; title = localized(lang, "Mobil", "Mobile"); sub = localized(lang, "Dokunmatik, dikey ve yatay", "Touch, portrait and landscape") }
        DeviceClass.TABLET -> { icon = "\uD83D\uDCF2"; title = "Tablet"; sub = localized(lang, "Geniş ekran, yan menü", "Wide screen, side menu") }
    }
    // Basma hissi: seçilen kart hafifçe büyür, odaklanan kart biraz daha az.
    val isPressed = pressed == opt.device
    val focused = remember { mutableStateOf(false) }
    // Pressed takes precedence over focus. A pressed card animates to 1.08 even if it is focused,
    // a focused card to 1.05, and every other card back to 1 over 160 ms.
    val scale by animateFloatAsState(
        if (isPressed) 1.08f else if (focused.value) 1.05f else 1f,
        animationSpec = tween(160), label = "cardScale",
    )
    val shape = RoundedCornerShape(20.dp)
    // Any card that is focused or pressed gets a 3 dp accent border; every other card gets a 1 dp
    // faint white border.
    val highlight = focused.value || isPressed
    // Modifier order matters here. The graphicsLayer scale comes first, so the background, border
    // and content scale as one. focusRequester and onFocusChanged sit before clickable, which is
    // the focus target they attach to and observe. clickable is enabled only while pressed is
    // null.
    Column(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { focused.value = it.isFocused }
            .heightIn(min = 120.dp)
            .background(
                Brush.verticalGradient(listOf(Color(0x26FFFFFF), Color(0x0DFFFFFF))),
                shape,
            )
            .border(if (highlight) 3.dp else 1.dp, if (highlight) accent else Color(0x33FFFFFF), shape)
            .clickable(enabled = pressed == null, onClick = onClick)
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(icon, fontSize = 36.sp)
        Spacer(Modifier.height(8.dp))
        Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(sub, color = Color(0xFFB8B3CF), fontSize = 12.sp, textAlign = TextAlign.Center)
        // Only the recommended option, which is also the card holding the focus requester, shows
        // this pill-shaped accent badge.
        if (opt.recommended) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = localized(lang, "Önerilen", "Recommended"),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .background(accent.copy(alpha = 0.55f), RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
            )
        }
    }
}
