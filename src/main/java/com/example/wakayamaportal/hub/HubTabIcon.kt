/*
 * Draws a 24 dp outline icon for each hub tab on a Canvas, tinted with the current content color.
 * Every shape is laid out on a 24 by 24 grid and scaled by a unit taken from the canvas width, so
 * the same coordinates fit any pixel density. The draw lambda is remembered per tint and tab. The
 * segment helper draws grid-scaled lines with the same 1.8-unit width as the stroked paths and
 * rectangles.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun HubTabIcon(tab: HubTab) {
    val tint = LocalContentColor.current
    // Keyed on tint and tab, so a color change or a different tab builds a new lambda, while other
    // recompositions reuse the cached one.
    val drawIcon = remember<DrawScope.() -> Unit>(tint, tab) {
        {
            // One grid step: on a 72 px wide canvas the unit is 3 px, so the roof peak at grid
            // (12, 3) lands at (36, 9) px.
            val unit = size.width / 24f
            val stroke = Stroke(width = 1.8f * unit)
            when (tab) {
                HubTab.HOME -> {
                    val roof = Path().apply {
                        moveTo(3f * unit, 11f * unit)
                        lineTo(12f * unit, 3f * unit)
                        lineTo(21f * unit, 11f * unit)
                        // Starts a second subpath so the walls and door notch are not joined to
                        // the end of the roof line.
                        moveTo(5f * unit, 10f * unit)
                        lineTo(5f * unit, 21f * unit)
                        lineTo(10f * unit, 21f * unit)
                        lineTo(10f * unit, 15f * unit)
                        lineTo(14f * unit, 15f * unit)
                        lineTo(14f * unit, 21f * unit)
                        lineTo(19f * unit, 21f * unit)
                        lineTo(19f * unit, 10f * unit)
                    }
                    drawPath(roof, tint, style = stroke)
                }
                HubTab.TASKS -> {
                    // Each row is a check mark plus a line at the row's y; for y = 6 the tick runs
                    // (3,6) to (5,8) to (8,4), then the line runs from x 11 to 21.
                    listOf(6f, 12f, 18f).forEach { y ->
                        segment(tint, unit, 3f, y, 5f, y + 2f)
                        segment(tint, unit, 5f, y + 2f, 8f, y - 2f)
                        segment(tint, unit, 11f, y, 21f, y)
                    }
                }
                HubTab.COURSES -> {
                    // The frame is split by a spine at x 12, with one short line on each half at y
                    // 8.
                    drawRect(tint, topLeft = Offset(3f * unit, 4f * unit), size = Size(18f * unit, 16f * unit), style = stroke)
                    segment(tint, unit, 12f, 4f, 12f, 20f)
                    segment(tint, unit, 5f, 8f, 10f, 8f)
                    segment(tint, unit, 14f, 8f, 19f, 8f)
                }
                HubTab.NOTES -> {
                    drawRect(tint, topLeft = Offset(5f * unit, 3f * unit), size = Size(15f * unit, 18f * unit), style = stroke)
                    listOf(8f, 12f, 16f).forEach { y -> segment(tint, unit, 8f, y, 17f, y) }
                    segment(tint, unit, 3f, 7f, 6f, 7f)
                    segment(tint, unit, 3f, 17f, 6f, 17f)
                }
                HubTab.MORE -> {
                    // No stroke style is passed, so these circles are filled, giving three dots
                    // centred at x 5, 12 and 19.
                    listOf(5f, 12f, 19f).forEach { x ->
                        drawCircle(tint, radius = 2f * unit, center = Offset(x * unit, 12f * unit))
                    }
                }
            }
        }
    }
    Canvas(modifier = Modifier.size(24.dp), onDraw = drawIcon)
}

/**
 * Converts grid coordinates to pixels with the caller's unit and uses the same 1.8-unit width as
 * the stroke style, so lines match the outlines.
 */
private fun DrawScope.segment(
    color: Color,
    unit: Float,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float
) {
    drawLine(
        color = color,
        start = Offset(x1 * unit, y1 * unit),
        end = Offset(x2 * unit, y2 * unit),
        strokeWidth = 1.8f * unit
    )
}
