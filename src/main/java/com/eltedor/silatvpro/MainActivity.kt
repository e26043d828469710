package com.eltedor.silatvpro

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.t

/**
 * Açılış ekranı: nabız animasyonlu marka görseli, altında dönen durum metni ve
 * yükleniyor göstergesi.
 */
@Composable
private fun SplashScreen() {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // The preference is read once while the splash stays composed. A language change made
    // meanwhile won't reach this screen, and a missing code reaches fromCode as null.
    val lang = remember {
        val p = ctx.getSharedPreferences("sila_tv_prefs", android.content.Context.MODE_PRIVATE)
        Lang.fromCode(p.getString("app_lang", null))
    }
    val infinite = rememberInfiniteTransition(label = "splash")
    // The scale goes from 0.96 to 1.05 in 1000 ms and then back, so one full pulse takes 2 s.
    val pulse by infinite.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(tween(1000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulse",
    )
    // Dönen durum mesajları (dilden): yükleniyor → kanallar hazırlanıyor → kütüphane hazırlanıyor.
    val statusKeys = remember { listOf("loading", "preparing_channels", "preparing_library") }
    // Held as state so that each change recomposes the status Text.
    val statusIdx = remember { mutableStateOf(0) }
    // The Unit key starts the loop once. The loop stops when the splash leaves composition and its
    // coroutine is cancelled.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(1300)
            // The modulo wraps the index through 0, 1, 2 and back to 0. At 1300 ms per step the
            // text returns to "loading" after 3.9 s.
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
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(root),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // scale does not change the measured size. The 315 dp slot stays fixed and the text
            // below does not move while the image pulses.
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
            Text(
                text = t(statusKeys[statusIdx.value], lang),
                color = androidx.compose.ui.graphics.Color(0xFF9AA0AD),
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(26.dp),
                color = androidx.compose.ui.graphics.Color(0xFF9385DE),
                strokeWidth = 2.5.dp,
            )
        }
    }
}
