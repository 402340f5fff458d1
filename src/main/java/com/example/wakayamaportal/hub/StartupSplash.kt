/*
 * Shows a startup splash and calls a callback after a fixed delay. PersonalStartupSplash switches
 * to a static card for desk themes. Otherwise it draws an animated scene: falling fruit for the
 * MIKAN mode, or rising bubbles over a wave. One infinite transition drives three looping values
 * (fall phase, sway and glow), which the backdrop canvas, the title column and the emblem all
 * read, so they move in step. The DrawScope helpers at the end paint the fruit, bubble and seaside
 * emblem at any centre, radius and alpha.
 */
package com.example.wakayamaportal.hub

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.PixelMikan
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.PelbeNixVisualTheme
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.deskPaper
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import kotlinx.coroutines.delay
import kotlin.math.sin

/**
 * Entry point for the splash; the caller learns when to move on only through onFinished, which
 * fires after a timer and not when an animation cycle completes.
 */
@Composable
fun PersonalStartupSplash(themeColors: PelbeNixThemeColors, onFinished: () -> Unit) {
    // The early return keeps desk themes from creating the infinite transition at all.
    if (themeColors.isDesk) {
        DeskStartupSplash(themeColors, onFinished)
        return
    }
    val isMikan = themeColors.mode == PelbeNixVisualTheme.MIKAN
    val transition = rememberInfiniteTransition(label = "personal_startup")
    // Fall is a 0→1 phase that restarts rather than reverses, so every position computed from it
    // wraps. A slower cycle is used outside MIKAN mode.
    val fall by transition.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(if (isMikan) 1450 else 1720), RepeatMode.Restart),
        label = "startup_fall",
    )
    // Sway runs from -6 to 6 and back; it is later used as translationY, so the title column bobs
    // by up to 6 px.
    val sway by transition.animateFloat(-6f, 6f, infiniteRepeatable(tween(860), RepeatMode.Reverse), label = "startup_float")
    // Glow oscillates between 0.10 and 0.28. It is used both as the halo's alpha and to scale the
    // emblem and bend the wave.
    val glow by transition.animateFloat(0.10f, 0.28f, infiniteRepeatable(tween(980), RepeatMode.Reverse), label = "startup_glow")
    // Keyed on Unit, so recompositions do not restart the 760 ms timer. If the splash leaves
    // composition first, the coroutine is cancelled and onFinished is not called.
    LaunchedEffect(Unit) {
        delay(760)
        onFinished()
    }
    // The brush background is painted over the solid colour. The inset paddings come after both
    // backgrounds, so the colour reaches behind the system bars while the content stays inside
    // them.
    Box(
        Modifier
            .fillMaxSize()
            .background(themeColors.background)
            .background(themeColors.backgroundBrush)
            .statusBarsPadding()
            .navigationBarsPadding()
            .semantics { contentDescription = "WaDaily startup animation" },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            if (isMikan) {
                // Mikans falling from the top, each with its own phase offset and sideways sway
                val xs = floatArrayOf(0.05f, 0.17f, 0.31f, 0.43f, 0.58f, 0.70f, 0.84f, 0.96f, 0.25f, 0.64f, 0.12f, 0.78f)
                // Each value shifts one fruit's phase. For example, index 3 is at phase 0.42 when
                // fall is 0, so the fruit start at different heights.
                val speeds = floatArrayOf(0f, 0.27f, 0.11f, 0.42f, 0.20f, 0.63f, 0.35f, 0.74f, 0.55f, 0.91f, 0.82f, 0.47f)
                repeat(12) { index ->
                    val x = size.width * xs[index]
                    // Phase 0 puts a fruit at -98 px, above the top edge, and phase near 1 puts it
                    // near height + 72, below the bottom. Each fruit therefore enters and leaves
                    // off-screen before it wraps.
                    val y = ((fall + speeds[index]) % 1f) * (size.height + 170f) - 98f
                    // The radius cycles through 7 to 14 dp. Index 0 gives 7 dp, index 1 gives (5 %
                    // 8) + 7 = 12 dp and index 2 gives 9 dp.
                    val radius = ((index * 5) % 8 + 7).dp.toPx()
                    // The sideways swing amplitude is 8 + (index % 5) × 4, which is 8 to 24 px.
                    // Alpha runs from 0.18 to 0.46, so some fruit look farther away.
                    drawStartupMikan(Offset(x + sin(fall * 5.2f + index * 1.7f) * (8f + index % 5 * 4f), y), radius, 0.18f + index % 5 * 0.07f)
                }
            } else {
                // Bubbles rising from the bottom over a gently moving wave
                val xs = floatArrayOf(0.08f, 0.20f, 0.34f, 0.47f, 0.61f, 0.73f, 0.89f, 0.14f, 0.55f, 0.81f)
                repeat(10) { index ->
                    val x = size.width * xs[index] + sin(fall * 4.4f + index * 1.3f) * 14f
                    // The bubbles run the other way. Phase 0 gives y = height, at the bottom edge,
                    // and phase near 1 gives about -90 px, above the top. Index × 0.19 spreads
                    // their phases, with index 5 starting at 0.95.
                    val y = size.height - ((fall + index * 0.19f) % 1f) * (size.height + 90f)
                    // The radius cycles through 5 to 12 dp and alpha through 0.16 to 0.40.
                    drawStartupBubble(Offset(x, y), ((index * 3) % 8 + 5).dp.toPx(), 0.16f + index % 4 * 0.08f)
                }
                val wave = Path().apply {
                    moveTo(0f, size.height * 0.74f)
                    // Only the two control points follow glow. Over its 0.10 to 0.28 range, the
                    // first rises from 0.71 to 0.728 of the height and the second falls from 0.792
                    // to 0.778, so the crest gently flexes while the end heights stay fixed.
                    cubicTo(size.width * 0.24f, size.height * (0.70f + glow * 0.10f), size.width * 0.48f, size.height * (0.80f - glow * 0.08f), size.width, size.height * 0.73f)
                    // Closing down the right edge, along the bottom and back up turns the curve
                    // into a filled band under the wave.
                    lineTo(size.width, size.height)
                    lineTo(0f, size.height)
                    close()
                }
                drawPath(wave, color = SeasideSeaGlass.copy(alpha = 0.16f))
            }
        }
        // The graphics layer moves and fades the whole column at draw time, so sway never changes
        // layout.
        Column(
            Modifier
                .graphicsLayer { translationY = sway; alpha = 0.96f }
                .padding(horizontal = 34.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Canvas(
                Modifier
                    .size(112.dp)
                    .graphicsLayer {
                        // At the glow extremes the emblem scales from about 1.008 to 1.022, a
                        // slight pulse in step with the halo's alpha.
                        scaleX = 1f + glow * 0.08f
                        scaleY = 1f + glow * 0.08f
                    },
            ) {
                // The halo fills 0.48 of the 112 dp canvas, and the emblem drawn over it uses 0.32
                // or 0.34, so a ring of halo shows around it.
                drawCircle(
                    color = Color(if (isMikan) 0xFFFFE2B4 else 0xFFDDF5F8).copy(alpha = glow),
                    radius = size.minDimension * 0.48f,
                    center = center,
                )
                if (isMikan) {
                    drawStartupMikan(center, size.minDimension * 0.32f, 1f)
                } else {
                    drawStartupSeasideMark(center, size.minDimension * 0.34f, 1f)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text("WaDaily", color = themeColors.primaryDeep, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            Text("今日の大学生活を整えています", color = themeColors.muted, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
        Text(
            text = "Created by Hinata",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 34.dp),
            color = themeColors.muted.copy(alpha = 0.82f),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun DeskStartupSplash(themeColors: PelbeNixThemeColors, onFinished: () -> Unit) {
    // Desk mode uses a shorter 620 ms timer and has no animation, so nothing else here depends on
    // time.
    LaunchedEffect(Unit) {
        delay(620)
        onFinished()
    }
    Box(
        Modifier
            .fillMaxSize()
            .pelbeNixBackdrop(themeColors)
            .statusBarsPadding()
            .navigationBarsPadding()
            .semantics { contentDescription = "WaDaily startup screen" },
        contentAlignment = Alignment.Center,
    ) {
        // With TopStart alignment, the shadow and the card share the same top-left corner before
        // the 4 dp offset. matchParentSize gives the shadow the card's size without affecting the
        // box's own measurement.
        Box(Modifier.padding(horizontal = 32.dp), contentAlignment = Alignment.TopStart) {
            // Offset ink block behind the card acts as a hard drop shadow
            Box(Modifier.matchParentSize().offset(4.dp, 4.dp).background(deskInk))
            Column(
                Modifier
                    .background(deskPaper)
                    .border(deskLine, deskInk)
                    .padding(horizontal = 32.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PixelMikan(size = 64.dp)
                Text(
                    "WaDaily",
                    color = deskInk,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "今日の大学生活を整えています",
                    color = themeColors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Text(
            text = "Created by Hinata",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 34.dp),
            color = deskInk.copy(alpha = 0.72f),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Every layer's alpha is derived from the single alpha argument: 1, 0.72, 0.36 and 0.9 of it.
 * Lowering alpha fades the whole fruit evenly. All shapes scale with radius, so it can be drawn at
 * any size.
 */
fun DrawScope.drawStartupMikan(center: Offset, radius: Float, alpha: Float) {
    drawCircle(Color(0xFFF28A18).copy(alpha = alpha), radius, center)
    drawCircle(Color(0xFFFFBD67).copy(alpha = alpha * 0.72f), radius * 0.42f, Offset(center.x - radius * 0.20f, center.y - radius * 0.18f))
    drawCircle(Color.White.copy(alpha = alpha * 0.36f), radius * 0.12f, Offset(center.x - radius * 0.34f, center.y - radius * 0.24f))
    // Two quadratic curves start and end at the same point near the top of the fruit, one bulging
    // up and one dipping down. Together they form a closed leaf that extends to about 1.05 radius
    // to the right.
    val leaf = Path().apply {
        moveTo(center.x + radius * 0.05f, center.y - radius * 0.92f)
        quadraticTo(center.x + radius * 0.65f, center.y - radius * 1.45f, center.x + radius * 1.05f, center.y - radius * 0.86f)
        quadraticTo(center.x + radius * 0.58f, center.y - radius * 0.62f, center.x + radius * 0.05f, center.y - radius * 0.92f)
        close()
    }
    drawPath(leaf, Color(0xFF6FA357).copy(alpha = alpha * 0.9f))
}

/**
 * A translucent white fill, then a ring on the same circle. The stroke is centred on the edge, so
 * half of its 0.2 × radius width falls outside the fill.
 */
private fun DrawScope.drawStartupBubble(center: Offset, radius: Float, alpha: Float) {
    drawCircle(Color.White.copy(alpha = alpha * 0.78f), radius, center)
    drawCircle(
        color = SeasideSeaGlass.copy(alpha = alpha),
        radius = radius,
        center = center,
        style = Stroke(width = radius * 0.20f),
    )
}

/**
 * A pale disc with an upper-left highlight, a stroked wave across the middle and a small dot near
 * the upper right. The proportions match drawStartupMikan, so both emblems line up in the same
 * halo.
 */
fun DrawScope.drawStartupSeasideMark(center: Offset, radius: Float, alpha: Float) {
    drawCircle(Color(0xFFDDF5F8).copy(alpha = alpha), radius, center)
    drawCircle(Color.White.copy(alpha = alpha * 0.92f), radius * 0.42f, Offset(center.x - radius * 0.20f, center.y - radius * 0.18f))
    val wave = Path().apply {
        // The wave is two cubic segments joined at (0.24r, 0.12r), running from -0.78r to 0.86r
        // across the disc. It is left open and only stroked, never filled.
        moveTo(center.x - radius * 0.78f, center.y + radius * 0.12f)
        cubicTo(
            center.x - radius * 0.40f, center.y - radius * 0.08f,
            center.x - radius * 0.12f, center.y + radius * 0.34f,
            center.x + radius * 0.24f, center.y + radius * 0.12f,
        )
        cubicTo(
            center.x + radius * 0.50f, center.y - radius * 0.04f,
            center.x + radius * 0.70f, center.y + radius * 0.08f,
            center.x + radius * 0.86f, center.y + radius * 0.00f,
        )
    }
    drawPath(
        wave,
        Color(0xFF2E746C).copy(alpha = alpha),
        style = Stroke(radius * 0.16f),
    )
    drawCircle(
        Color(0xFFFFDFAE).copy(alpha = alpha * 0.86f),
        radius * 0.16f,
        Offset(center.x + radius * 0.44f, center.y - radius * 0.42f),
    )
}
