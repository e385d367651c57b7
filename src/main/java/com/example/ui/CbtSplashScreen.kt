/*
 * Shows a full-screen splash over a dark radial gradient, then calls onSplashFinished once its
 * timed sequence ends. Two kinds of animation drive the drawing. scaleState and alphaState are
 * one-shot Animatables advanced in order by a single LaunchedEffect coroutine. alphaPulse loops
 * forever and only tints the logo's ring. The logo box reads the scale, while the text lines and
 * spinner all read the one alpha, so they fade in together after the logo has finished growing.
 */
package com.example.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import kotlinx.coroutines.delay

/**
 * The caller must leave this screen inside onSplashFinished. Nothing here hides the content after
 * the call, and the pulse and spinner keep running for as long as it stays composed.
 */
@Composable
fun CbtSplashScreen(onSplashFinished: () -> Unit) {
    // 1. Animasi skala logo dan transparansi konten
    val scaleState = remember { Animatable(0.85f) }
    // Starts fully transparent, so the text and spinner are laid out from the first frame but
    // invisible, which keeps the column from shifting when they appear.
    val alphaState = remember { Animatable(0f) }

    // 2. Animasi pulse cahaya di sekitar border logo
    val infiniteTransition = rememberInfiniteTransition(label = "pulse_glow")
    // Goes from 0.3 to 0.85 in 1200 ms and back in another 1200 ms, a 2400 ms cycle. Reading it
    // through the delegate recomposes the logo ring on each frame of the loop.
    val alphaPulse by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow_alpha"
    )

    // Keyed on Unit, the coroutine starts once when the screen enters composition and is not
    // restarted on recomposition. If the screen leaves composition early, the coroutine is
    // cancelled and onSplashFinished is never called.
    LaunchedEffect(Unit) {
        // Skala logo dianimasikan lebih dulu, lalu konten dimunculkan
        scaleState.animateTo(1f, animationSpec = tween(durationMillis = 650, easing = FastOutSlowInEasing))
        // animateTo suspends until it finishes, so this fade starts only after the 650 ms scale
        // ends. With the delay below, the callback fires about 650 + 500 + 1500 = 2650 ms after
        // entry.
        alphaState.animateTo(1f, animationSpec = tween(durationMillis = 500, easing = LinearEasing))
        
        // Tetap tampil selama 1500 milidetik sebelum memanggil onSplashFinished
        delay(1500)
        onSplashFinished()
    }

    // Latar gradien radial biru gelap
    val gradientBrush = Brush.radialGradient(
        colors = listOf(
            Color(0xFF132B4F), // Tengah
            Color(0xFF091426),
            Color(0xFF050A14)  // Tepi luar
        )
    )

    // The radial brush has no stops given, so its three colors are spread evenly from the center
    // outward.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradientBrush)
            .testTag("cbt_splash_screen"),
        contentAlignment = Alignment.Center
    ) {
        // In the logo box, scale comes after size, so its 136 dp layout slot never changes while
        // it draws from 0.85 × 136 ≈ 115.6 dp up to full size. The clip before background makes
        // the fill circular, and the 3 dp border is drawn on top with alphaPulse applied to both
        // gradient colors. The image takes 110 dp minus 8 dp padding per side, leaving a 94 dp
        // circle inside the ring.
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Container merangkul graphic logo portal dari aplikasi tersebut
            Box(
                modifier = Modifier
                    .size(136.dp)
                    .scale(scaleState.value)
                    .clip(CircleShape)
                    .background(Color(0xFF0B172C))
                    .border(
                        width = 3.dp,
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF38BDF8).copy(alpha = alphaPulse), // Sky Blue
                                Color(0xFF10B981).copy(alpha = alphaPulse)  // Emerald Green
                            )
                        ),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Logo resmi portal
                Image(
                    painter = painterResource(id = R.drawable.cbt_logo),
                    contentDescription = "Logo Resmi Portal CBT cbt-portal.example",
                    modifier = Modifier
                        .size(110.dp)
                        .padding(8.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Fit
                )
            }

            // Fixed gaps like this one do not depend on alphaState, so the column's height stays
            // the same through the whole fade.
            Spacer(modifier = Modifier.height(28.dp))

            // Badge Identitas Sistem
            Surface(
                modifier = Modifier.alpha(alphaState.value),
                shape = RoundedCornerShape(50),
                color = Color(0xFF10B981).copy(alpha = 0.16f),
                border = BorderStroke(1.dp, Color(0xFF10B981).copy(alpha = 0.45f))
            ) {
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Uses the same alphaState value as the two lines below and the spinner, so the whole
            // group appears at once.
            Text(
                text = "SEKOLAH CONTOH",
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
                modifier = Modifier.alpha(alphaState.value)
            )

            Spacer(modifier = Modifier.height(4.dp))

            // Monospace and the sky-blue of the logo ring set this line apart from the bold white
            // name above it.
            Text(
                text = "EXAMPLE CBT v1.0",
                style = MaterialTheme.typography.titleMedium,
                color = Color(0xFF38BDF8),
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.alpha(alphaState.value)
            )

            Spacer(modifier = Modifier.height(6.dp))

            // Smallest type and a muted slate color mark this as the secondary line of the group.
            Text(
                text = "Sistem Ujian Terintegrasi & Terproteksi",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF94A3B8),
                modifier = Modifier.alpha(alphaState.value)
            )

            // The spinner below is given no progress value, so it spins on its own and only its
            // visibility follows alphaState.
            Spacer(modifier = Modifier.height(40.dp))

            // Loading progress berputar super tipis
            CircularProgressIndicator(
                modifier = Modifier
                    .size(28.dp)
                    .alpha(alphaState.value),
                color = Color(0xFF38BDF8),
                strokeWidth = 2.5.dp,
                trackColor = Color(0xFF1E293B)
            )
        }
    }
}
