/*
 * Draws one of four small toolbar glyphs as rounded strokes on a 24 by 24 design grid that is
 * scaled to the drawable's bounds. The glyphs are a back chevron, a refresh arc with an arrowhead,
 * a close cross, and three dots for any other kind string. A single anti-aliased stroke Paint
 * holds the colour, so setAlpha and setColorFilter change every glyph at once.
 */
package com.example.wakayamaportal

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class ChromeIcon(
    private val kind: String,
    color: Int
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        // The width is in grid units and scales with the canvas, e.g. 48 px bounds give a 3.6 px
        // stroke.
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // Saving and restoring keeps the translate and scale from leaking into whatever draws on
        // this canvas next.
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // X and Y scale separately, so non-square bounds stretch the glyph.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (kind) {
            "back" -> canvas.drawPath(
                Path().apply {
                    moveTo(15f, 4f)
                    lineTo(7f, 12f)
                    lineTo(15f, 20f)
                },
                paint
            )

            "refresh" -> {
                // With angles measured clockwise from 3 o'clock, the arc runs from 45° to 335°,
                // leaving a gap on the right side where the arrowhead is drawn at the top right.
                canvas.drawArc(4f, 4f, 20f, 20f, 45f, 290f, false, paint)
                canvas.drawPath(
                    Path().apply {
                        moveTo(20f, 3f)
                        lineTo(20f, 9f)
                        lineTo(14f, 9f)
                    },
                    paint
                )
            }

            "close" -> {
                canvas.drawLine(6f, 6f, 18f, 18f, paint)
                canvas.drawLine(18f, 6f, 6f, 18f, paint)
            }

            else -> for (x in listOf(5f, 12f, 19f)) {
                // A 0.8 radius circle drawn with a 1.8 stroke fills in, so it appears as a solid
                // dot.
                canvas.drawCircle(x, 12f, 0.8f, paint)
            }
        }
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Always reports translucent, whatever alpha is set.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
