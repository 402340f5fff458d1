/*
 * Builds the Desk look from small drawing pieces. A checkerboard brush is drawn once into a tiny
 * bitmap and tiled. Two modifiers add a hard offset shadow and turn an area into a square paper
 * window with an ink border. DeskWindow stacks DeskTitleBar, which puts DeskStripes on either side
 * of the title, above a padded content column inside that window. The last two helpers read
 * LocalPelbeNixTheme and pass it to isDesk to choose between square Desk styling and rounded
 * surface styling.
 */
package com.example.wakayamaportal.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// -----------------------------------------------------------------------------
// Desk テーマ専用プリミティブ
// -----------------------------------------------------------------------------

/** Desk 枠線の太さ */
val DeskLine = 1.5.dp

// -----------------------------------------------------------------------------
// 網点 2×2
// -----------------------------------------------------------------------------

val DeskDitherBrush: ShaderBrush by lazy { buildDeskDitherBrush(2) }

/**
 * Draws a 2×tile square bitmap filled with DeskTable, then shades the top-left and bottom-right
 * quadrants to make a checkerboard. For checkPx = 2 the bitmap is 4×4, shaded at (0,0)–(2,2) and
 * (2,2)–(4,4). Values below 2, including zero or negative, are raised to 2.
 */
private fun buildDeskDitherBrush(checkPx: Int): ShaderBrush {
    val tile = checkPx.coerceAtLeast(2)
    val image = ImageBitmap(tile * 2, tile * 2)
    val dither = tile.toFloat()
    // Density(1f) makes every size in the block a raw bitmap pixel.
    CanvasDrawScope().draw(
        Density(1f),
        LayoutDirection.Ltr,
        Canvas(image),
        Size(image.width.toFloat(), image.height.toFloat()),
    ) {
        // With no size given, the rectangle covers the whole bitmap, so this sets the base colour
        // under the shaded quadrants.
        drawRect(DeskTable)
        drawRect(DeskTableShade, topLeft = Offset(0f, 0f), size = Size(dither, dither))
        drawRect(DeskTableShade, topLeft = Offset(dither, dither), size = Size(dither, dither))
    }
    // Repeating on both axes lets the brush fill an area of any size with the same pattern.
    return ShaderBrush(ImageShader(image, TileMode.Repeated, TileMode.Repeated))
}

/** 画面密度に合わせた網点テーブルのブラシ */
@Composable
fun rememberDeskDitherBrush(): ShaderBrush {
    // Converts 2dp to whole pixels, with a minimum of 2. At density 2.75 that is 5.5, rounded to
    // 6, which gives a 12×12 tile.
    val d = LocalDensity.current
    val tile = with(d) { 2.dp.toPx().roundToInt() }.coerceAtLeast(2)
    // The brush is keyed on the pixel tile size, so it is rebuilt only when the density changes
    // that number.
    return remember(tile) { buildDeskDitherBrush(tile) }
}

// -----------------------------------------------------------------------------
// Modifier: ハードシャドウ / 墨窓盤（直角・DeskLine 枠・paper 地）
// -----------------------------------------------------------------------------

fun Modifier.deskHardShadow(offset: Dp = 4.dp, color: Color = DeskInk): Modifier =
    drawBehind {
        // The shadow has the element's own size, shifted right and down by offset. Because it is
        // drawn behind the content, only an L-shaped strip stays visible.
        val off = offset.toPx()
        drawRect(color, topLeft = Offset(off, off), size = size)
    }

/**
 * The end and bottom padding comes first, so the shadow, background and border act on the inner
 * area. The shadow then spills into that reserved space instead of beyond the element's bounds.
 */
fun Modifier.deskWindow(shadow: Dp = 4.dp): Modifier =
    this
        .padding(end = shadow, bottom = shadow)
        .deskHardShadow(shadow)
        .background(DeskPaper)
        .border(DeskLine, DeskInk) // 直角（RectangleShape 既定）

// -----------------------------------------------------------------------------
// 見出し両脇の 3 本横縞
// -----------------------------------------------------------------------------

@Composable
fun RowScope.DeskStripes() {
    // weight(1f) lets the two stripe blocks in a title row share the width the title leaves free.
    Canvas(Modifier.weight(1f).height(13.dp)) {
        val barH = 1.5.dp.toPx()
        val gap = 4.5.dp.toPx()
        val blockH = barH + gap * 2
        // Bars are spaced gap apart and centred in the canvas. At 13dp: blockH = 10.5dp, and the
        // bars start at 1.25, 5.75 and 10.25dp, the last ending at 11.75dp.
        var y = ((size.height - blockH) / 2f).coerceAtLeast(0f)
        repeat(3) {
            // The 0.5px slack absorbs rounding. A bar that would run past a shorter canvas is
            // skipped, not clipped.
            if (y + barH <= size.height + 0.5f) {
                drawRect(DeskInk, topLeft = Offset(0f, y), size = Size(size.width, barH))
            }
            y += gap
        }
    }
}

// -----------------------------------------------------------------------------
// ウィンドウ見出し
// -----------------------------------------------------------------------------

/**
 * `[≡≡] 見出し [≡≡] [trailing]`、下端に DeskLine の強調線。
 * trailing を渡すと見出し行の右端に並ぶ。
 */
@Composable
fun DeskTitleBar(
    title: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    Column(modifier.fillMaxWidth()) {
        // Vertical padding, and a smaller end padding, apply only when trailing content is
        // present. The row is at least 32dp tall either way.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 32.dp)
                .padding(
                    start = 10.dp,
                    top = if (trailing != null) 6.dp else 0.dp,
                    end = if (trailing != null) 8.dp else 10.dp,
                    bottom = if (trailing != null) 6.dp else 0.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weighted inner row pushes trailing to the right end. Inside it, the stripes fill
            // whatever width the ellipsized title does not use.
            Row(
                Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                DeskStripes()
                Text(
                    text = title,
                    color = DeskInk,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                DeskStripes()
            }
            // trailing runs in the outer row's RowScope, so it can use that row's weight and
            // alignment.
            trailing?.invoke(this)
        }
        // This box is the DeskLine-thick underline below the heading row.
        Box(
            Modifier
                .fillMaxWidth()
                .height(DeskLine)
                .background(DeskInk),
        )
    }
}

// -----------------------------------------------------------------------------
// ウィンドウ盤（境界・見出し・パディングまで一括）
// -----------------------------------------------------------------------------

@Composable
fun DeskWindow(
    title: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    contentPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes before deskWindow, so it wraps the outside of the shadow
    // padding.
    Column(modifier.fillMaxWidth().deskWindow()) {
        DeskTitleBar(title, trailing = trailing)
        // contentPadding applies only around the content, so the title bar stays flush with the
        // border.
        Column(Modifier.fillMaxWidth().padding(contentPadding), content = content)
    }
}

// -----------------------------------------------------------------------------
// みかんのドット絵（16×16）
// -----------------------------------------------------------------------------

private val DeskMikanPixels = listOf(
    "...........###..",
    ".........##GGg#.",
    "........#Gggg#..",
    "........#####...",
    ".....######.....",
    "...##oooooo##...",
    "..#oolloooooo#..",
    ".#ollloooooooo#.",
    ".#ollooooooooo#.",
    ".#ooooooooooso#.",
    ".#ooooooooosos#.",
    ".#oooooooososo#.",
    "..#oooooososo#..",
    "...##ooosos##...",
    ".....######.....",
    "................",
)

/**
 * Characters missing from this map, such as '.', are skipped when drawing and stay transparent.
 */
private val DeskMikanColors: Map<Char, Color> = mapOf(
    '#' to DeskInk,
    'o' to DeskOrange,
    's' to Color(0xFFC9690F),
    'l' to Color(0xFFFFD9A3),
    'g' to Color(0xFF5B8C3A),
    'G' to Color(0xFF9CC46A),
)

/**
 * Draws DeskMikanPixels cell by cell, colouring each character through DeskMikanColors.
 */
@Composable
fun PixelMikan(
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) {
    Canvas(modifier.size(size)) {
        // Cell size comes from the shorter side, so a non-square canvas draws the 16×16 grid in
        // its top-left square. For 24dp at density 2 that is 48px, so 3px per cell.
        val px = this.size.minDimension / 16f
        // Each cell is drawn 0.5px larger so fractional cell sizes leave no hairline gaps between
        // neighbours.
        DeskMikanPixels.forEachIndexed { y, row ->
            row.forEachIndexed { x, c ->
                DeskMikanColors[c]?.let { color ->
                    drawRect(
                        color,
                        topLeft = Offset(x * px, y * px),
                        size = Size(px + 0.5f, px + 0.5f),
                    )
                }
            }
        }
    }
}

// -----------------------------------------------------------------------------
// Desk パネル等（shape / 見た目の切替）
// -----------------------------------------------------------------------------

@Composable
fun Modifier.pelbeNixPanel(radius: Dp = 12.dp): Modifier {
    val theme = LocalPelbeNixTheme.current
    // The Desk style is square with no clipping and ignores radius. Other themes clip to the
    // rounded radius and then paint the surface colour.
    return if (isDesk(theme)) {
        background(DeskPaper).border(DeskLine, DeskInk)
    } else {
        clip(RoundedCornerShape(radius)).background(MaterialTheme.colorScheme.surface)
    }
}

@Composable
fun pelbeNixShape(radius: Int): RoundedCornerShape {
    val theme = LocalPelbeNixTheme.current
    // The Desk theme caps the radius at 8dp, so 12 becomes 8 while 4 stays 4. Other themes use the
    // radius unchanged.
    return RoundedCornerShape(if (isDesk(theme)) minOf(radius, 8).dp else radius.dp)
}
