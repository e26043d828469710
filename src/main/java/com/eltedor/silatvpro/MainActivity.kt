/*
 * Serves as the app's only activity. At startup it installs crash logging and initialises the
 * appearance controllers. It then decides between the TV (leanback) interface and the touch
 * interface, using the detected device and the saved "ui_mode" key in sila_tv_prefs. It shows
 * either a welcome chooser, or the chosen app covered by a splash screen until the app reports
 * ready. uiClass and showWelcome are Compose state, so onInterfaceChosen, onConfigurationChanged
 * and the touch app's callbacks switch screens just by assigning them. On small non-TV screens the
 * TV interface forces sensor landscape, and every resume sends a usage-stats ping.
 */
package com.eltedor.silatvpro

import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.eltedor.silatvpro.data.stats.UsageStatsClient
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.ui.theme.AppearanceController
import com.eltedor.silatvpro.ui.theme.HomeLayoutController
import com.eltedor.silatvpro.ui.theme.NavMenuController
import com.eltedor.silatvpro.ui.theme.PosterSizeController
import com.eltedor.silatvpro.ui.theme.SilaTVPROTheme
import com.eltedor.silatvpro.ui.theme.SubtitleController
import com.eltedor.silatvpro.ui.theme.ThemeController
import com.eltedor.silatvpro.ui.theme.darkAtmosphereBottom
import com.eltedor.silatvpro.ui.theme.darkAtmosphereTop
import com.eltedor.silatvpro.ui.theme.lightAtmosphereBottom
import com.eltedor.silatvpro.ui.theme.lightAtmosphereTop
import com.eltedor.silatvpro.ui.touch.DeviceClass
import com.eltedor.silatvpro.ui.touch.DeviceProfile
import com.eltedor.silatvpro.ui.touch.SilaTouchApp
import com.eltedor.silatvpro.ui.touch.TouchUiGate
import com.eltedor.silatvpro.ui.touch.UiModePreference
import com.eltedor.silatvpro.ui.touch.WelcomeChooser
import com.eltedor.silatvpro.ui.touch.WelcomeRules
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /** Açılışta algılanan cihaz sınıfı ([DeviceProfile.detect]). */
    private var detectedDevice: DeviceClass = DeviceClass.TV

    /** Kullanıcının kayıtlı arayüz tercihi. */
    private var uiPreference: UiModePreference = UiModePreference.AUTO

    /** Şu anki arayüz sınıfı — değişince içerik yeniden kompoze edilsin diye
     *  Compose state'i olarak tutulur. */
    private var uiClass by mutableStateOf(DeviceClass.TV)

    /** Karşılama (arayüz seçici) ekranı gösterilsin mi? */
    private var showWelcome by mutableStateOf(false)

    /**
     * The order matters: the controllers are initialised before setContent, whose composition
     * reads ThemeController.mode and the AppearanceController values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed first so that a crash in any of the init calls below is also recorded.
        CrashLogger.install(this)
        ThemeController.init(this)
        PosterSizeController.init(this)
        NavMenuController.init(this)
        HomeLayoutController.init(this)
        AppearanceController.init(this)
        SubtitleController.init(this)

        detectedDevice = DeviceProfile.detect(this)
        // If reading the preference throws, AUTO is used.
        uiPreference = try {
            UiModePreference.fromKey(
                getSharedPreferences("sila_tv_prefs", MODE_PRIVATE)
                    .getString("ui_mode", null)
            )
        } catch (_: Exception) { UiModePreference.AUTO }
        // The same TouchUiGate.effective call is repeated in onInterfaceChosen, so the startup
        // choice and a later chooser choice follow one rule.
        uiClass = TouchUiGate.effective(
            detected = detectedDevice,
            preference = uiPreference,
            autoTouchEnabled = WelcomeRules.touchAllowed(false)
        )
        // Whether "ui_mode" was ever saved; if reading it fails, the user is treated as having
        // already chosen.
        val chosenBefore = try {
            getSharedPreferences("sila_tv_prefs", MODE_PRIVATE).contains("ui_mode")
        } catch (_: Throwable) { true }
        showWelcome = WelcomeRules.chooserVisible(chosenBefore, false)
        // İlk kare öncesi yönü uygula — yalnızca TV arayüzü belirlenmişse ve
        // karşılama ekranı beklemiyorsa; seçim sonrası [onInterfaceChosen] uygular.
        if (uiClass == DeviceClass.TV && !showWelcome) applyPhoneAutoLandscape()

        // The whole tree reads uiClass and showWelcome, so assigning either of them recomposes it.
        setContent {
            // Tema seçimi: SYSTEM → sistem koyu/açık modu, DARK/LIGHT/BLACK → sabit.
            val dark = when (ThemeController.mode) {
                ThemeController.Mode.DARK -> true
                ThemeController.Mode.LIGHT -> false
                ThemeController.Mode.SYSTEM -> isSystemInDarkTheme()
                ThemeController.Mode.BLACK -> true
            }
            // Siyah tema, koyu temanın siyah zeminli çeşididir.
            val blackTheme = ThemeController.mode == ThemeController.Mode.BLACK
            // An accent colour for the current dark or light setting, or null; it is passed on as
            // accentOverride.
            val themeAccent = AppearanceController.themeAccentOrNull(dark)
            // Sistem yazı ölçeği korunur, üstüne uygulamaya özel bir çarpan eklenir.
            val base = LocalDensity.current
            // Only fontScale is multiplied, so dp sizes stay the same and only sp text grows; for
            // example, a system fontScale of 1.15 with an app fontScale of 1.2 gives 1.38.
            val scaledDensity = Density(
                density = base.density,
                fontScale = base.fontScale * AppearanceController.fontScale
            )
            // The provider wraps the theme and all content, so SplashScreen's 13.sp text is scaled
            // too.
            CompositionLocalProvider(LocalDensity provides scaledDensity) {
            SilaTVPROTheme(
                darkTheme = dark,
                dynamicColor = false,
                blackTheme = blackTheme,
                accentOverride = themeAccent
            ) {
                // The gradient is chosen from the same dark flag that is given to the theme.
                val atmosphereBrush = if (dark) {
                    Brush.verticalGradient(listOf(darkAtmosphereTop, darkAtmosphereBottom))
                } else {
                    Brush.verticalGradient(listOf(lightAtmosphereTop, lightAtmosphereBottom))
                }
                // The transparent Surface lets the Box gradient show through, while contentColor
                // still sets the default text colour.
                Surface(
                    color = Color.Transparent,
                    contentColor = MaterialTheme.colorScheme.onBackground
                ) {
                    // Gradyan zemin ve içerik aynı tam ekran kutuda çizilir.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(brush = atmosphereBrush),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // introFinished is remembered inside the non-welcome branch. Reopening the
                        // chooser through onChooseAgain removes that branch from composition, so
                        // returning from it starts with introFinished false and the cover shows
                        // again until onReady fires.
                        if (showWelcome) {
                            // Arayüz seçilene kadar yalnızca seçici gösterilir.
                            WelcomeChooser(
                                detected = detectedDevice,
                                onChoose = { onInterfaceChosen(it) }
                            )
                        } else {
                            // uiClass TV ise leanback, değilse dokunmatik arayüz.
                            var introFinished by remember { mutableStateOf(false) }
                            // The cover is declared after the app inside the same Box, so it is
                            // drawn on top; EnterTransition.None makes it fully visible on the
                            // first frame, without fading in.
                            if (uiClass == DeviceClass.TV) {
                                // onReady only sets introFinished, which starts the 280 ms fade of
                                // the cover.
                                SilaTvApp(onReady = { introFinished = true })
                            } else {
                                // uiClass is passed as the device, so a change made by
                                // onConfigurationChanged reaches the touch app through
                                // recomposition.
                                SilaTouchApp(
                                    device = uiClass,
                                    onReady = { introFinished = true },
                                    onUseClassicUi = {
                                        // Yalnızca bu oturum için TV'ye geç; kalıcı
                                        // seçim (ui_mode) değişmez.
                                        uiClass = DeviceClass.TV
                                        applyPhoneAutoLandscape()
                                    },
                                    // Karşılama ekranını yeniden göster.
                                    onChooseAgain = { showWelcome = true }
                                )
                            }
                            // Açılış örtüsü: içerik hazır olunca 280 ms'de solar.
                            AnimatedVisibility(
                                visible = !introFinished,
                                enter = EnterTransition.None,
                                exit = fadeOut(animationSpec = tween(durationMillis = 280))
                            ) { SplashScreen() }
                        }
                    }
                }
            }
            }
        }
    }

    /**
     * Karşılama ekranında seçilen arayüzü kaydeder ve uygular.
     */
    private fun onInterfaceChosen(choice: DeviceClass) {
        // Maps the chosen class and the detected device to the preference whose key is saved.
        val preference = WelcomeRules.preferenceFor(choice, detectedDevice)
        // apply() writes asynchronously; a failure here does not stop the choice from taking
        // effect below.
        try {
            getSharedPreferences("sila_tv_prefs", MODE_PRIVATE)
                .edit().putString("ui_mode", preference.key).apply()
        } catch (_: Throwable) { /* kayıt başarısız olsa da seçim bu oturumda uygulanır */ }
        uiPreference = preference
        uiClass = TouchUiGate.effective(
            detected = detectedDevice,
            preference = uiPreference,
            autoTouchEnabled = WelcomeRules.touchAllowed(false)
        )
        // When the TV interface is chosen, landscape may be forced. When the touch interface is
        // chosen on a phone that was forced to landscape earlier (for example by a previous TV
        // choice), the lock is released.
        if (uiClass == DeviceClass.TV) {
            applyPhoneAutoLandscape()
        } else if (requestedOrientation ==
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE &&
            detectedDevice == DeviceClass.PHONE
        ) {
            // Dokunmatik arayüze geçen telefonda zorlanan yatay yön kaldırılır.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // Hiding the chooser composes a new non-welcome branch, so the cover shows again until
        // onReady.
        showWelcome = false
    }

    /**
     * Dokunmatik arayüzde arayüz sınıfı yeni en küçük ekran genişliğine göre
     * yeniden değerlendirilir; TV arayüzü bu değişiklikten etkilenmez.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only a touch interface is re-evaluated; once onUseClassicUi or a choice sets TV,
        // configuration changes leave it alone.
        super.onConfigurationChanged(newConfig)
        if (uiClass != DeviceClass.TV) {
            // Works from the new smallest screen width in dp, together with the current class and
            // the saved preference.
            val desired = DeviceProfile.afterConfigurationChange(
                current = uiClass,
                preference = uiPreference,
                newSmallestScreenWidthDp = newConfig.smallestScreenWidthDp
            )
            // The assignment recomposes the content with the new device class.
            if (uiClass != desired) uiClass = desired
        }
    }

    /**
     * Her devam edişte kullanım istatistiği gönderilir; hatalar yutulur.
     */
    override fun onResume() {
        super.onResume()
        // The coroutine runs in the activity's lifecycle scope. runCatching keeps a failed ping
        // from reaching the crash handler.
        lifecycleScope.launch {
            runCatching { UsageStatsClient.ping(applicationContext) }
        }
    }

    /**
     * TV olmayan, küçük ekranlı (sw < 600dp) cihazlarda yatay yönü zorlar.
     */
    private fun applyPhoneAutoLandscape() {
        // Any exception leaves the current orientation unchanged.
        try {
            val pm = packageManager
            // Either leanback or television as a system feature marks a TV, and returns without
            // touching orientation.
            val isTv = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            if (isTv) return
            // If the service is missing, the cast yields null, the comparison is false, and the
            // check falls through.
            val uiMode = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return
            // For example, a phone with sw 411dp gets sensor landscape, while a tablet with sw
            // 800dp is left as it is; the second check skips a request that is already set.
            if (resources.configuration.smallestScreenWidthDp < 600 &&
                requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        } catch (_: Exception) { /* yön politikası kritik değil */ }
    }
}

/**
 * Açılış ekranı: nabız animasyonlu marka görseli, altında dönen durum metni ve
 * yükleniyor göstergesi.
 */
@Composable
private fun SplashScreen() {
    // The context is used only to read the saved app language.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // The language is read once while the cover stays composed; a change to app_lang during the
    // splash is not picked up.
    val lang = remember {
        val p = ctx.getSharedPreferences("sila_tv_prefs", android.content.Context.MODE_PRIVATE)
        Lang.fromCode(p.getString("app_lang", null))
    }
    val infinite = rememberInfiniteTransition(label = "splash")
    // The scale swings between 0.96 and 1.05 for 1000 ms in each direction, so one full pulse
    // takes 2 s.
    val pulse by infinite.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(tween(1000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulse",
    )
    // Dönen durum mesajları (dilden): yükleniyor → kanallar hazırlanıyor → kütüphane hazırlanıyor.
    val statusKeys = remember { listOf("loading", "preparing_channels", "preparing_library") }
    // Index into statusKeys; it is kept in state so the text recomposes when it changes.
    val statusIdx = remember { mutableStateOf(0) }
    // The loop ends only by cancellation, which happens when the fade-out finishes and
    // SplashScreen leaves composition.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(1300)
            // The modulo wraps the index as 0 → 1 → 2 → 0, changing every 1300 ms; at 3900 ms it
            // is back to "loading".
            statusIdx.value = (statusIdx.value + 1) % statusKeys.size
        }
    }
    // Dikey gradyan arka plan.
    val root =
        androidx.compose.ui.graphics.Brush.verticalGradient(
            listOf(
                androidx.compose.ui.graphics.Color(0xFF121320),
                androidx.compose.ui.graphics.Color(0xFF0A0B0E),
                androidx.compose.ui.graphics.Color(0xFF08090C),
            ),
        )
    // The full-screen opaque gradient hides the app being composed underneath.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(root),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Modifier order: the layout size stays 315 dp, scale only transforms drawing, and the
            // 34 dp rounded clip applied after the scale grows and shrinks with the pulse.
            androidx.compose.foundation.Image(
                painter = painterResource(R.drawable.splash_logo),
                contentDescription = "S\u0131laTV PRO",
                modifier =
                    Modifier
                        .size(315.dp)
                        .scale(pulse)
                        .clip(RoundedCornerShape(34.dp)),
            )
            Spacer(Modifier.height(28.dp))
            // t looks up the current key in the language read above.
            Text(
                text = t(statusKeys[statusIdx.value], lang),
                color = androidx.compose.ui.graphics.Color(0xFF9AA0AD),
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))
            // No progress value is given, so the indicator spins without showing actual loading
            // progress.
            CircularProgressIndicator(
                modifier = Modifier.size(26.dp),
                color = androidx.compose.ui.graphics.Color(0xFF9385DE),
                strokeWidth = 2.5.dp,
            )
        }
    }
}
