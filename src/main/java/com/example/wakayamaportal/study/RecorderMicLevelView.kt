/*
 * Draws a horizontal microphone level meter: a rounded track centered vertically, filled from the
 * left in proportion to a 0–100 level, and outlined last. setLevel and applyTheme only store state
 * and invalidate, so onDraw repaints from the current level and theme. The paint and rects are
 * reused across draws rather than reallocated.
 */
package com.example.wakayamaportal.study

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

internal class RecorderMicLevelView(
    context: Context,
    private var theme: RecorderTheme
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackRect = RectF()
    private val levelRect = RectF()
    private var level = 0

    fun applyTheme(theme: RecorderTheme) {
        this.theme = theme
        invalidate()
    }

    fun setLevel(value: Int) {
        // Out-of-range input is clamped, so 130 becomes 100 and -5 becomes 0.
        level = value.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val top = height / 2f
        val inset = dpFloat(4f)
        // The bar is 2 × radius tall: 8dp normally, or the full view height if that is smaller.
        val radius = minOf(height / 2f, dpFloat(4f))
        // Skips drawing when the track would have no width or the view has no height.
        if (width <= inset * 2f || radius <= 0f) return
        trackRect.set(inset, top - radius, width - inset, top + radius)
        paint.style = Paint.Style.FILL
        paint.color = theme.inputSurface
        canvas.drawRoundRect(trackRect, radius, radius, paint)
        if (level > 0) {
            // Fill width scales with level: a 200px track at level 25 fills 50px.
            levelRect.set(
                trackRect.left,
                trackRect.top,
                trackRect.left + trackRect.width() * (level / 100f),
                trackRect.bottom
            )
            paint.color = theme.micLevelColor(level)
            canvas.drawRoundRect(levelRect, radius, radius, paint)
        }
        // The outline is drawn after the fill so its stroke sits on top of the fill's edge.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dpFloat(1f)
        paint.color = theme.border
        canvas.drawRoundRect(trackRect, radius, radius, paint)
    }

    /**
     * Converts dp to pixels using the display density.
     */
    private fun dpFloat(value: Float): Float = value * resources.displayMetrics.density
}
