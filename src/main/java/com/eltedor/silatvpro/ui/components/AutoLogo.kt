/*
 * Draws a channel logo from its address and falls back to a rounded tile, coloured from the name,
 * that shows the name's first letter or digit. The image loader's error callback sets a remembered
 * flag, and the next composition replaces the image with that tile.
 */
package com.eltedor.silatvpro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * autoAvatarColor indexes these eight colours by the name's hash. Masking with 0x7FFFFFFF clears
 * the sign bit, so a hash of -5 becomes 2147483643, and modulo 8 gives index 3.
 */
private val avatarPalette = listOf(
    Color(0xFF7C4DFF), Color(0xFF5A46C0), Color(0xFF1E88E5), Color(0xFF00897B),
    Color(0xFF43A047), Color(0xFFF4511E), Color(0xFFD81B60), Color(0xFF6D4C41),
)

/** Ada göre sabit bir avatar rengi: aynı ad her zaman aynı rengi alır. */
fun autoAvatarColor(name: String): Color =
    avatarPalette[(name.trim().lowercase().hashCode() and 0x7FFFFFFF) % avatarPalette.size]

/**
 * Kanal logosu; adres yoksa ya da yüklenemezse adın baş harfi renkli bir kutuda gösterilir.
 */
@Composable
fun AutoLogo(name: String, url: String?, size: Dp = 40.dp) {
    // Keyed on url, so a new address clears an earlier failure and gets a fresh try.
    var failed by remember(url) { mutableStateOf(false) }
    // The corner radius is a fifth of the side: a 40dp tile gets 8dp corners.
    val shape = RoundedCornerShape(size / 5)
    if (url.isNullOrBlank() || failed) {
        Box(
            modifier = Modifier.size(size).clip(shape).background(autoAvatarColor(name)),
            contentAlignment = Alignment.Center,
        ) {
            // The font scales with the tile, so 40dp gives 16.8sp. A name with no letter or digit
            // shows "?".
            Text(
                name.trim().firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = (size.value * 0.42f).sp,
            )
        }
    } else {
        AsyncImage(
            model = url,
            contentDescription = name,
            contentScale = ContentScale.Fit,
            onError = { failed = true },
            modifier = Modifier.size(size).clip(shape),
        )
    }
}
