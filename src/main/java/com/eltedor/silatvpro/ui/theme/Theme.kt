/*
 * Builds the app's Material 3 colour scheme and applies it to the given content. A base scheme is
 * picked first. Two optional overrides are then copied over it in a fixed order: the pure black
 * ground first, then the accent colour. Because the accent comes last, it replaces primary even on
 * dynamic or black schemes.
 */
package com.eltedor.silatvpro.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed dark palette, used whenever darkTheme is set and dynamic colour is off or unavailable.
 */
private val DarkColors = darkColorScheme(
    primary = BrandViolet,
    onPrimary = Color.White,
    primaryContainer = BrandVioletContainer,
    onPrimaryContainer = OnBrandContainerDark,
    secondary = BrandVioletBright,
    tertiary = BrandPink,
    background = DarkBackground,
    onBackground = DarkOnBackground,
    surface = DarkSurface,
    onSurface = DarkOnSurface,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkOnSurfaceVariant,
    outline = DarkOutline,
    outlineVariant = darkOutlineSoft,
    error = StatusErrorRed,
)

/**
 * Fixed light palette. onPrimaryContainer and outlineVariant are not set here, so they keep
 * lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = BrandVioletDeep,
    onPrimary = Color.White,
    primaryContainer = BrandVioletSoft,
    secondary = BrandViolet,
    tertiary = Pink40,
    background = LightBackground,
    onBackground = LightOnBackground,
    surface = LightSurface,
    onSurface = LightOnSurface,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightOnSurfaceVariant,
    outline = LightOutline,
    error = StatusErrorRed,
)

/**
 * App theme. [blackTheme] is the dark scheme on a pure black ground; [accentOverride] (ARGB)
 * replaces the primary colour when the user picked an accent other than the default.
 */
@Composable
fun SilaTVPROTheme(
    darkTheme: Boolean,
    dynamicColor: Boolean = false,
    blackTheme: Boolean = false,
    accentOverride: Long? = null,
    content: @Composable () -> Unit,
) {
    var scheme = when {
        // Wallpaper-based colours exist only from Android 12 (API S). Below that, dynamicColor is
        // ignored and the fixed palettes apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    // blackTheme has no effect in light mode. surfaceVariant takes DarkSurface instead of black.
    if (darkTheme && blackTheme) {
        scheme = scheme.copy(background = Color.Black, surface = Color.Black, surfaceVariant = DarkSurface)
    }
    // The Long is read as ARGB, e.g. 0xFF6200EE, and onPrimary is derived from the same value by
    // AppearanceRules.onColor.
    if (accentOverride != null) {
        scheme = scheme.copy(
            primary = Color(accentOverride),
            onPrimary = Color(AppearanceRules.onColor(accentOverride)),
        )
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
