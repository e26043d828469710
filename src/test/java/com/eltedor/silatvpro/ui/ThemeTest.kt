/*
 * Renders the app theme in a Robolectric activity and reads back the Material color scheme it
 * provides. The checks cover the backgrounds of the light, dark and black variants, and confirm
 * that an accent override replaces the primary color. schemeOf composes the theme with dynamic
 * color off and captures MaterialTheme.colorScheme from inside the content lambda. It then drains
 * the main looper so composition has run before the captured value is returned.
 */
package com.eltedor.silatvpro.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import com.eltedor.silatvpro.ui.theme.AppearanceRules
import com.eltedor.silatvpro.ui.theme.DarkBackground
import com.eltedor.silatvpro.ui.theme.LightBackground
import com.eltedor.silatvpro.ui.theme.SilaTVPROTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    private fun schemeOf(dark: Boolean, black: Boolean, accent: Long?): ColorScheme {
        var scheme: ColorScheme? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SilaTVPROTheme(darkTheme = dark, dynamicColor = false, blackTheme = black, accentOverride = accent) {
                scheme = MaterialTheme.colorScheme
            }
        }
        // Composition runs from the main looper, so scheme is still null until it is idled and the
        // !! below would throw.
        shadowOf(Looper.getMainLooper()).idle()
        return scheme!!
    }

    @Test fun blackThemeIsDarkOnBlackAndAccentReplacesPrimary() {
        assertEquals(DarkBackground, schemeOf(dark = true, black = false, accent = null).background)
        assertEquals(LightBackground, schemeOf(dark = false, black = false, accent = null).background)
        assertEquals(Color.Black, schemeOf(dark = true, black = true, accent = null).background)
        // The expected onPrimary is whatever AppearanceRules.onColor gives for this accent, so the
        // test follows that rule instead of fixing a color.
        val accent = 0xFFFFD600
        val s = schemeOf(dark = true, black = false, accent = accent)
        assertEquals(Color(accent), s.primary)
        assertEquals(Color(AppearanceRules.onColor(accent)), s.onPrimary)
    }
}
