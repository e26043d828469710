/*
 * Defines fixed Compose colors for the app theme as 0xAARRGGBB literals, where an FF alpha byte
 * means fully opaque. They cover purple and pink tones in 80 and 40 shades, brand violet variants,
 * dark and light surface and text palettes, gradient end colors, status colors and
 * semi-transparent overlays.
 */
package com.eltedor.silatvpro.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

/** Marka vurgu rengi. */
val BrandViolet = Color(0xFF7C4DFF)
val BrandVioletBright = Color(0xFF9A7BFF)
val BrandVioletDeep = Color(0xFF5A46C0)
val BrandVioletSoft = Color(0xFFC3B6EC)
val BrandVioletContainer = Color(0xFF241C49)
val OnBrandContainerDark = Color(0xFFE7E0FF)
val BrandPink = Color(0xFFE7A6BE)

val DarkBackground = Color(0xFF05060A)
val DarkSurface = Color(0xFF101219)
val DarkSurfaceVariant = Color(0xFF1A1D28)
val DarkSurfaceElevated = Color(0xFF222634)
val DarkOutline = Color(0xFF2B2F3D)
val darkOutlineSoft = Color(0xFF20232F)
val DarkOnBackground = Color(0xFFF4F5F9)
/**
 * Same value as DarkOnBackground, so text reads identically on the background and on surfaces.
 */
val DarkOnSurface = Color(0xFFF4F5F9)
val DarkOnSurfaceVariant = Color(0xFFAAB1C2)

val darkAtmosphereTop = Color(0xFF14131F)
val darkAtmosphereBottom = Color(0xFF040406)
val lightAtmosphereTop = Color(0xFFF8F7FE)
val lightAtmosphereBottom = Color(0xFFECEBF4)

val LightBackground = Color(0xFFF6F5FB)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFE9E5F5)
val LightOutline = Color(0xFFC7C3D6)

val LightOnBackground = Color(0xFF16171C)
/**
 * Same value as LightOnBackground.
 */
val LightOnSurface = Color(0xFF16171C)
val LightOnSurfaceVariant = Color(0xFF4A4658)

val StatusOkGreen = Color(0xFF3FBF6A)
val StatusWarnAmber = Color(0xFFFFB020)
val StatusErrorRed = Color(0xFFE5484D)

/** Poster kart degradesi üst renk. */
val cardGradientTop = Color(0xFF1D2130)
/** Poster kart degradesi alt renk. */
val cardGradientBottom = Color(0xFF0E1017)

/** Okunurluk scrim'i — koyu, yüksek opaklık. */
val ScrimStrong = Color(0xE605060A)
/**
 * Same RGB as ScrimStrong, but alpha 0x99 (153/255, about 60%) instead of 0xE6 (about 90%), so
 * more of the content behind shows through.
 */
val ScrimSoft = Color(0x9905060A)
/** Yarı saydam marka moru odak parıltısı. */
val FocusGlowViolet = Color(0x807C4DFF)
