package com.eltedor.silatvpro.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import coil.Coil

/**
 * Uygulama genelinde görsel tema kontrolörü (SharedPreferences ile kalıcı).
 * Durum Compose state'inde tutulur; seçilen değerler anında tüm uygulamaya yansır.
 */
object AppearanceController {

    private const val PREFS = "sila_tv_prefs"
    /**
     * Set by reload, so init skips reading again once any load has happened.
     */
    private var loaded = false
    /**
     * Held in Compose state, so composables that read any getter below recompose when update or
     * reload replaces it.
     */
    private var state by mutableStateOf(AppearanceRules.defaultState())

    /** Tercihleri yalnız ilk çağrıda yükler. */
    fun init(context: Context) {
        if (loaded) return
        reload(context)
    }

    /** Tercihleri SharedPreferences'tan yeniden okur; okunamayan anahtar null sayılır. */
    fun reload(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // If getString throws for a key, for example because it holds a non-String value, that key
        // reads as null and AppearanceRules.load picks the fallback.
        state = AppearanceRules.load { key -> runCatching { prefs.getString(key, null) }.getOrNull() }
        loaded = true
    }

    val accentId: String get() = state.accentId
    val customArgb: Long? get() = state.customArgb
    /** Buton/odak çerçevesi rengi. */
    internal val focusColor: AppearanceRules.FocusColor get() = state.focus
    /** true = kullanıcı varsayılandan farklı bir buton-odak rengi seçti. */
    val customFocus: Boolean get() = state.focus != AppearanceRules.FocusColor.DEFAULT
    /** Odak halkası için vurgu rengi (ARGB). */
    fun focusBorderArgb(): Long = AppearanceRules.focusBorderArgb(state)
    internal val fontSize: AppearanceRules.FontSize get() = state.font
    val fontScale: Float get() = state.font.scale
    /**
     * This is the effective value and can differ from the user's own choice in
     * reducedMotionChosen.
     */
    val reducedMotion: Boolean get() = state.effectiveReducedMotion
    /** Yalnız kullanıcının kendi seçimi (etkin değer değil). */
    val reducedMotionChosen: Boolean get() = state.motion == AppearanceRules.Motion.REDUCED
    val lowMemory: Boolean get() = state.lowMemory
    val posterScalePct: Int get() = state.posterPct
    /** Yatay poster modu açık mı. */
    val horizontalCards: Boolean get() = state.orientation == AppearanceRules.Orientation.HORIZONTAL

    fun themeAccentOrNull(dark: Boolean): Long? =
        AppearanceRules.themeAccentOrNull(state, dark)

    /** Şu anki vurgunun rengi (ARGB). */
    fun accentArgb(dark: Boolean): Long =
        AppearanceRules.accentArgb(state, dark)

    /** Şu anki vurgunun Compose rengi. */
    fun accentColor(dark: Boolean): Color = Color(AppearanceRules.accentArgb(state, dark))

    fun focusBorderColor(): Color = Color(AppearanceRules.focusBorderArgb(state))

    fun sidebarSelectedColor(): Color = Color(AppearanceRules.sidebarSelectedArgb(state))
    /**
     * The default accent always gets white content. Other accents get AppearanceRules.onColor of
     * the selected fill.
     */
    fun sidebarSelectedContentColor(): Color = if (state.isDefaultAccent) Color.White else Color(AppearanceRules.onColor(AppearanceRules.sidebarSelectedArgb(state)))
    fun sidebarGlowColor(): Color = Color(AppearanceRules.sidebarGlowArgb(state))
    fun strongFocusColor(): Color = Color(AppearanceRules.strongFocusArgb(state))

    /** Vurgu seç + kalıcılaştır; bilinmeyen palet id'si yok sayılır. */
    fun setAccent(context: Context, id: String) {
        // An unknown id leaves both state and preferences untouched.
        if (AppearanceRules.paletteById(id) == null) return
        update(context, state.copy(accentId = id))
    }

    /** Özel rengi kaydet + vurguyu ona ayarla. */
    fun setCustomAccent(context: Context, argb: Long) {
        update(context, state.copy(accentId = "custom", customArgb = argb))
    }

    /** Buton-odak rengini değiştir. */
    internal fun setFocusColor(context: Context, color: AppearanceRules.FocusColor) {
        update(context, state.copy(focus = color))
    }

    /** Metin boyunu değiştir. */
    internal fun setFontSize(context: Context, size: AppearanceRules.FontSize) {
        update(context, state.copy(font = size))
    }

    fun setReducedMotion(context: Context, reduced: Boolean) {
        // Turning reduced motion off stores SHORT.
        update(context, state.copy(motion = if (reduced) AppearanceRules.Motion.REDUCED else AppearanceRules.Motion.SHORT))
    }

    /** Poster boyunu adımla. */
    fun stepPosterScale(context: Context, delta: Int) {
        update(context, state.copy(posterPct = AppearanceRules.stepPoster(state.posterPct, delta)))
    }

    /** Yatay poster modunu ayarla. */
    fun setHorizontalCards(context: Context, horizontal: Boolean) {
        update(context, state.copy(orientation = if (horizontal) AppearanceRules.Orientation.HORIZONTAL else AppearanceRules.Orientation.VERTICAL))
    }

    /** Düşük bellek modu; açılırken Coil bellek önbelleği temizlenir. */
    fun setLowMemory(context: Context, on: Boolean) {
        update(context, state.copy(lowMemory = on))
        if (on) {
            // Runs after the new state is saved, so a failing clear is swallowed and the setting
            // still holds. memoryCache is null when Coil keeps no memory cache.
            runCatching { Coil.imageLoader(context).memoryCache?.clear() }
        }
    }

    /** Yeni durumu uygula ve tercihlere yaz; değişiklik yoksa hiçbir şey yapma. */
    private fun update(context: Context, newState: AppearanceRules.State) {
        // Uses data-class equality, so an unchanged value causes no recomposition and no disk
        // write.
        if (newState == state) return
        state = newState
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Every key from AppearanceRules.save is rewritten, not only the one that changed.
        for ((key, value) in AppearanceRules.save(newState)) {
            editor.putString(key, value)
        }
        // apply writes asynchronously, and the new state is already visible before the write
        // finishes.
        editor.apply()
    }
}
