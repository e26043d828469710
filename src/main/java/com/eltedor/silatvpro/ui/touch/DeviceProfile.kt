package com.eltedor.silatvpro.ui.touch

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.pm.PackageManager

/**
 * Cihaz tespiti + Auto/TV/Phone/Tablet tercih çözümlemesi.
 * Android bağımlı sarmalayıcılar en altta.
 */
object DeviceProfile {
    const val TABLET_MIN_SMALLEST_WIDTH_DP = 600

    /** PackageManager donanım özellik string'leri. */
    const val FEATURE_PC = "android.hardware.type.pc"
    const val FEATURE_TELEVISION = "android.hardware.type.television"

    /**
     * Ham sinyallerden cihaz sınıfını çıkarır: TV sinyallerinden biri varsa TV,
     * PC özelliği varsa TABLET, aksi halde smallestScreenWidthDp 600dp eşiğiyle
     * TABLET/PHONE ayrımı yapılır.
     */
    fun classify(signals: DeviceSignals): DeviceClass = when {
        // Any one TV signal is enough. It is checked before the PC and width tests, so a wide TV
        // is never classed as TABLET.
        signals.leanbackFeature ||
            signals.televisionFeature ||
            signals.uiModeTelevision -> DeviceClass.TV
        // PC/chromebook cihazlar TABLET sayılır.
        signals.pcFeature -> DeviceClass.TABLET
        // The threshold is inclusive: 600dp gives TABLET, 599dp gives PHONE.
        signals.smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP -> DeviceClass.TABLET
        else -> DeviceClass.PHONE
    }

    /**
     * Tercihi uygular: TV tespiti daima kazanır; diğer tespitlerde tercih
     * geçerlidir (AUTO = tespit edilen sınıf).
     */
    fun resolve(detected: DeviceClass, preference: UiModePreference): DeviceClass = when {
        // A detected TV overrides every preference. The reverse is allowed, so a detected PHONE
        // may be shown as TV.
        detected == DeviceClass.TV -> DeviceClass.TV
        preference == UiModePreference.TV -> DeviceClass.TV
        preference == UiModePreference.PHONE -> DeviceClass.PHONE
        preference == UiModePreference.TABLET -> DeviceClass.TABLET
        else -> detected
    }

    /**
     * Konfigürasyon değişimi (katlanabilir açılınca/çevrilince smallestScreenWidthDp
     * sınıfı değiştirebilir): yalnızca AUTO modunda ve geçerli bir genişlikte sınıfı
     * yeniden değerlendirir; TV ve kullanıcının seçtiği PHONE/TABLET tercihi korunur.
     */
    fun afterConfigurationChange(
        current: DeviceClass,
        preference: UiModePreference,
        newSmallestScreenWidthDp: Int,
    ): DeviceClass {
        if (current == DeviceClass.TV) return DeviceClass.TV
        // A width of zero or less is treated as unknown and keeps the current class instead of
        // dropping to PHONE. A non-AUTO preference also keeps it.
        if (preference != UiModePreference.AUTO || newSmallestScreenWidthDp <= 0) return current
        return if (newSmallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP) {
            DeviceClass.TABLET
        } else {
            DeviceClass.PHONE
        }
    }

    /**
     * Yalnızca fiziksel telefon + tercih edilen TV yerleşiminde yatay yön kilitlenir.
     */
    fun shouldLockPhoneLandscape(detected: DeviceClass, effective: DeviceClass): Boolean =
        detected == DeviceClass.PHONE && effective == DeviceClass.TV

    // ─── Android sarmalayıcıları ───

    /**
     * Context'ten ham cihaz sinyallerini okur; ui mode tipi UiModeManager'dan alınır.
     */
    fun signalsOf(context: Context): DeviceSignals {
        val pm = context.packageManager
        // Without a UiModeManager the type falls back to undefined, so uiModeTelevision is false.
        val uiModeType = (
            context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            )?.currentModeType ?: Configuration.UI_MODE_TYPE_UNDEFINED
        return DeviceSignals(
            leanbackFeature = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
            televisionFeature = pm.hasSystemFeature(FEATURE_TELEVISION),
            uiModeTelevision = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION,
            smallestScreenWidthDp = context.resources.configuration.smallestScreenWidthDp,
            pcFeature = pm.hasSystemFeature(FEATURE_PC),
        )
    }

    /**
     * Any exception during detection yields TV, which resolve then keeps whatever the preference.
     */
    fun detect(context: Context): DeviceClass = runCatching { classify(signalsOf(context)) }
        .getOrDefault(DeviceClass.TV) // Hata olursa TV varsayılır.
}
