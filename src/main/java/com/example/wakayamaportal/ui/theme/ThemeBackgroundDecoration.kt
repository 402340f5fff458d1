/*
 * Builds the screen backdrop modifier. Without a custom image it fills the area with a theme
 * brush. Otherwise it draws the image center-cropped to cover the area, then a dim layer, then top
 * and bottom fades toward the background color. Sizing, cropping and gradients are computed in
 * drawWithCache, so they are recomputed when the size changes rather than on every frame.
 */
package com.example.wakayamaportal.ui.theme

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.roundToInt

/** カスタム画像背景があれば Canvas へ直接描き、なければテーマのブラシで背景を塗る。 */
@Composable
fun Modifier.pelbeNixBackdrop(
    colors: PelbeNixThemeColors = LocalPelbeNixTheme.current,
): Modifier {
    val customBitmap = when (colors.mode) {
        PelbeNixVisualTheme.CUSTOM -> rememberThemeBackgroundImage(colors.backgroundImage)
        else -> null
    }
    // Null means the mode is not CUSTOM or no bitmap was produced, so a plain brush fill is used.
    if (customBitmap == null) {
        return if (isDesk(colors)) {
            background(brush = rememberDeskDitherBrush())
        } else {
            background(brush = colors.backgroundBrush)
        }
    }
    val bitmap: ImageBitmap = customBitmap
    // Non-finite values fall back to 0.35 and the rest are clamped to 0..0.8, which gives a dim
    // alpha from 0.72 to 0.94; the default gives about 0.816.
    val dim = colors.backgroundImageDim
        .takeIf { it.isFinite() }
        ?.coerceIn(0f, 0.8f)
        ?: 0.35f
    val baseDim = colors.background.copy(alpha = 0.72f + dim * 0.275f)
    return drawWithCache {
        // A minimum of 1 px keeps the scale and the IntSize values valid on a zero-size layout.
        val drawWidth = size.width.roundToInt().coerceAtLeast(1)
        val drawHeight = size.height.roundToInt().coerceAtLeast(1)
        val scale = max(
            drawWidth.toFloat() / bitmap.width,
            drawHeight.toFloat() / bitmap.height,
        )
        // 画像の中央を描画領域の縦横比で切り抜き、領域を覆うように拡大縮小する。
        val sourceWidth = (drawWidth / scale).roundToInt().coerceIn(1, bitmap.width)
        val sourceHeight = (drawHeight / scale).roundToInt().coerceIn(1, bitmap.height)
        // For a 1080x1920 area and a 2000x2000 image, the scale is 0.96, the source is 1125x2000
        // and the offset is (437, 0).
        val sourceOffset = IntOffset(
            x = (bitmap.width - sourceWidth) / 2,
            y = (bitmap.height - sourceHeight) / 2,
        )
        val sourceSize = IntSize(sourceWidth, sourceHeight)
        val destinationSize = IntSize(drawWidth, drawHeight)
        // The top fade needs at least 160dp of height and covers the top 35% of it, capped at
        // 200dp.
        val topScrim = if (size.height >= 160.dp.toPx()) {
            Brush.verticalGradient(
                colors = listOf(
                    colors.background.copy(alpha = 0.55f),
                    colors.background.copy(alpha = 0f),
                ),
                startY = 0f,
                endY = (size.height * 0.35f).coerceAtMost(200.dp.toPx()),
            )
        } else {
            null
        }
        // The bottom fade needs at least 240dp of height and covers the last 20% of it, capped at
        // 96dp.
        val bottomScrim = if (size.height >= 240.dp.toPx()) {
            val height = (size.height * 0.20f).coerceAtMost(96.dp.toPx())
            Brush.verticalGradient(
                colors = listOf(
                    colors.background.copy(alpha = 0f),
                    colors.background.copy(alpha = 0.55f),
                ),
                startY = (size.height - height).coerceAtLeast(0f),
                endY = size.height,
            )
        } else {
            null
        }

        onDrawBehind {
            // The theme brush goes under the image and shows through any transparent pixels.
            drawRect(brush = colors.backgroundBrush)
            drawImage(
                image = bitmap,
                srcOffset = sourceOffset,
                srcSize = sourceSize,
                dstOffset = IntOffset.Zero,
                dstSize = destinationSize,
                filterQuality = FilterQuality.High,
            )
            if (baseDim.alpha > 0f) drawRect(color = baseDim)
            topScrim?.let { drawRect(brush = it) }
            bottomScrim?.let { drawRect(brush = it) }
        }
    }
}
