/*
 * Lets the user pick a colour by stepping three integer state values with paired arrow buttons.
 * The starting ARGB is turned into step positions once, and every recomposition rebuilds an ARGB
 * from those positions. That rebuilt value feeds the preview strip and, on Save, the save
 * callback. Each adjustment row is built by a shared row composable, and each of its two buttons
 * tracks its own focus to drive the TV highlight.
 */
package com.eltedor.silatvpro.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.ui.components.TvActionButton
import com.eltedor.silatvpro.ui.components.tvFocusHighlight
import com.eltedor.silatvpro.ui.theme.AppearanceRules
import com.eltedor.silatvpro.ui.theme.Dimens
import kotlin.math.roundToInt

/**
 * Aralıklı (snap) özel renk seçici iletişim kutusu.
 *
 * Bir renk önizlemesi + kaydırmasız, D-pad dostu üç adım satırı:
 *  - **Ton (Hue):** 0..350°, 36 adım, döngüsel.
 *  - **Doygunluk (Saturation):** %20..%100, 10'ar aralık.
 *  - **Parlaklık (Brightness):** %40..%100, 10'ar aralık.
 *
 * Her adımda önizleme yeniden renklenir ve metin rengi kontrastlı olur. Kaydedince
 * [onSave] seçilen ARGB ile çağrılır. HSV→RGB dönüşümü [AppearanceRules.customColor]
 * içindedir.
 *
 * @param initialArgb Açılışta seçili gelecek renk.
 * @param onSave Seçilen ARGB ile çağrılır.
 * @param onCancel Vazgeç / dışarı dokunma.
 */
@Composable
fun CustomColorDialog(
    lang: Lang,
    initialArgb: Long,
    onSave: (Long) -> Unit,
    onCancel: () -> Unit,
    title: String? = null,
) {
    // The code reads the tuple as hue in degrees, then saturation and brightness as fractions.
    // Because remember has no keys, a different initialArgb passed while the dialog stays composed
    // does not reset the steps. Hue example: 357 gives 35.7, which rounds to 36, and modulo 36
    // turns it into step 0, shown as 0°.
    val (ih, isat, ib) = remember { AppearanceRules.argbToHsv(initialArgb) }
    // Ayarlar 10'ar adım: ton 0..35 (x10° -> °), doygunluk/parlaklık %10'ar aralık.
    var hueStep by remember { mutableIntStateOf(((ih / 10f).roundToInt()) % 36) }
    // Saturation is rounded to the nearest tenth before clamping: 0.46 becomes 4.6, rounds to 5
    // and gives 50. A value of 0.12 gives 10, which is raised to the floor of 20.
    var saturationPercent by remember { mutableIntStateOf((isat * 10f).roundToInt().let { (it * 10).coerceIn(20, 100) }) }
    // Brightness uses the same rounding with a higher floor: 0.33 becomes 3.3, rounds to 3, gives
    // 30 and is lifted to 40. A very dark starting colour therefore opens brighter than it was.
    var brightnessPercent by remember { mutableIntStateOf((ib * 10f).roundToInt().let { (it * 10).coerceIn(40, 100) }) }

    // This is recomputed from the three states on every recomposition, so the swatch, the hex
    // label and the value passed to onSave come from the same numbers. For example, hue step 21
    // with 60 and 80 calls customColor(210f, 0.6f, 0.8f).
    val current = AppearanceRules.customColor(hueStep * 10f, saturationPercent / 100f, brightnessPercent / 100f)

    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(text = title ?: t("accent_custom", lang), fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Önizleme şeridi: seçilen rengin kendisi + hex + kontrast metni.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .background(Color(current), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The hex text takes the colour AppearanceRules.onColor returns for the
                    // current value, so it changes together with the background.
                    Text(
                        text = AppearanceRules.toHex(current),
                        color = Color(AppearanceRules.onColor(current)),
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(Dimens.spaceMd))

                // Hue wraps in both directions. Stepping back from 0 gives (0 - 1 + 36) % 36 = 35,
                // shown as 350°, and stepping forward from 35 returns to 0°.
                ColorStepRow(
                    label = t("color_hue", lang),
                    value = "${hueStep * 10}°",
                    onMinus = { hueStep = (hueStep - 1 + 36) % 36 },
                    onPlus = { hueStep = (hueStep + 1) % 36 },
                )
                // Saturation clamps rather than wraps, so pressing ◀ at 20 leaves it at 20.
                // Turkish puts the percent sign first, giving %50 where other languages show 50%.
                ColorStepRow(
                    label = t("color_saturation", lang),
                    value = saturationPercent.let { if (lang == Lang.TR) "%$it" else "$it%" },
                    onMinus = { saturationPercent = (saturationPercent - 10).coerceAtLeast(20) },
                    onPlus = { saturationPercent = (saturationPercent + 10).coerceAtMost(100) },
                )
                ColorStepRow(
                    label = t("color_brightness", lang),
                    value = brightnessPercent.let { if (lang == Lang.TR) "%$it" else "$it%" },
                    onMinus = { brightnessPercent = (brightnessPercent - 10).coerceAtLeast(40) },
                    onPlus = { brightnessPercent = (brightnessPercent + 10).coerceAtMost(100) },
                )
            }
        },
        confirmButton = { TvActionButton(text = t("save", lang), onClick = { onSave(current) }, primary = true) },
        dismissButton = { TvActionButton(text = t("cancel", lang), onClick = onCancel) },
    )
}

@Composable
private fun ColorStepRow(
    label: String,
    value: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    // The label takes weight 1 and the value a fixed 64 dp, so the arrows sit in the same columns
    // in every row whatever the label length.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spaceSm),
    ) {
        Text(text = label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        // The row holds no state. Limits and wrapping are decided entirely by the caller's onMinus
        // and onPlus lambdas.
        ColorStepButton(symbol = "◀", onClick = onMinus)
        Text(
            text = value,
            modifier = Modifier.width(64.dp),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        ColorStepButton(symbol = "▶", onClick = onPlus)
    }
}

/** Odaklanınca [tvFocusHighlight] ile vurgulanan adım düğmesi. */
@Composable
private fun ColorStepButton(symbol: String, onClick: () -> Unit) {
    // Each button keeps its own focus flag. onFocusChanged writes it, and tvFocusHighlight reads
    // it to scale the focused card by 1.07.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Dimens.radiusMd)
    // Giving Card an onClick makes it clickable and focusable, which lets D-pad navigation land on
    // it.
    Card(
        onClick = onClick,
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        modifier = Modifier.size(44.dp).onFocusChanged { focused = it.isFocused }
            .tvFocusHighlight(focused, shape, scale = 1.07f),
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text = symbol, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
