package com.eltedor.silatvpro.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.R
import com.eltedor.silatvpro.engine.PlatformEngine

internal fun onPlatformCardFocus(state: MutableState<Boolean>, it: FocusState) {
    setPlatformCardFocused(state, it.isFocused)
}

internal fun runPlatformCardClick(action: () -> Unit) {
    action()
}

internal fun runPlatformCardSelect(action: () -> Unit) {
    action()
}

@Composable
private fun PlatformLogo(platform: PlatformEngine.Platform, modifier: Modifier = Modifier) {
    // Text colour used when the platform has no bundled logo drawable
    val fallbackColor = when (platform.id) {
        "netflix" -> Color(0xFFE50914)
        "prime" -> Color(0xFF20A7E8)
        "tabii" -> Color(0xFF54E6A5)
        "dmax" -> Color(0xFFED1C24)
        "tod" -> Color(0xFFFFC400)
        "youtube" -> Color(0xFFFF3D3D)
        else -> Color.White
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Logo drawable paired with the fraction of the card width it fills
        val logo = when (platform.id) {
            "disney" -> R.drawable.platform_logo_disney to 0.72f
            "hbomax" -> R.drawable.platform_logo_hbomax to 0.76f
            "hulu" -> R.drawable.platform_logo_hulu to 0.55f
            "netflix" -> R.drawable.platform_logo_netflix to 0.78f
            "paramount" -> R.drawable.platform_logo_paramount to 0.60f
            "prime" -> R.drawable.platform_logo_prime to 0.80f
            "tabii" -> R.drawable.platform_logo_tabii to 0.74f
            else -> null
        }
        // Only ids without a drawable here reach the text fallback, so dmax, tod and youtube show
        // their coloured wordmark and any other unmatched id shows it in white.
        if (logo != null) {
            // Width takes the per-logo fraction of the box and height is capped at 76%;
            // ContentScale.Fit keeps the aspect ratio, so whichever bound is tighter sets the
            // drawn size.
            Image(
                painter = painterResource(logo.first),
                contentDescription = platformDisplayName(platform),
                modifier = Modifier
                    .fillMaxWidth(logo.second)
                    .fillMaxHeight(0.76f),
                alignment = Alignment.Center,
                contentScale = ContentScale.Fit
            )
        } else {
            // maxLines = 1 keeps a long wordmark on one line.
            Text(
                text = platform.wordmark,
                color = fallbackColor,
                fontSize = 27.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

/**
 * Used as the logo's content description, so screen readers hear "Prime Video" rather than the
 * wordmark; other ids fall back to the wordmark.
 */
private fun platformDisplayName(platform: PlatformEngine.Platform): String = when (platform.id) {
    "netflix" -> "Netflix"
    "prime" -> "Prime Video"
    else -> platform.wordmark
}
