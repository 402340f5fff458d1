/*
 * Draws one square recorder icon, either as pixel art from the rows of deskGrid or as a stroked
 * vector shape chosen by symbol. Its bounds start at size by size, and all drawing is shifted to
 * the bounds' origin. One shared Paint and Path serve every draw call, so draw resets the paint
 * style, stroke width and path each time before use. setAlpha and setColorFilter change that paint
 * and then invalidate.
 */
package com.example.wakayamaportal.study

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.floor
import kotlin.math.min

class RecorderSymbolDrawable(
    private val symbol: RecorderSymbol,
    color: Int,
    private val size: Int,
    private val deskGrid: List<String>? = null
) : Drawable() {

    /**
     * The colour is fixed here; round caps and joins soften the ends and corners of the strokes.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Reused on every draw and reset before each shape.
     */
    private val path = Path()

    init {
        setBounds(0, 0, size, size)
    }

    /**
     * The intrinsic size is the constructor size, in both directions.
     */
    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun draw(canvas: Canvas) {
        val saveCount = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())

        if (deskGrid != null) {
            // Pixel-art mode: a centred 12x12 grid, every character other than '.' fills one cell.
            paint.style = Paint.Style.FILL
            // Example: 40 px bounds give a 3 px cell, a 36 px grid and left = floor(4 / 2) = 2.
            // Below 12 px the cell stays at 1 px, so the grid is still centred but runs past the
            // edges.
            val pixel = floor(min(bounds.width(), bounds.height()) / 12f).coerceAtLeast(1f)
            val deskWidth = bounds.width().toFloat()
            val deskHeight = bounds.height().toFloat()
            val left = floor((deskWidth - pixel * 12f) / 2f)
            val top = floor((deskHeight - pixel * 12f) / 2f)

            // Each cell is placed only by its row and column index, so rows longer than 12
            // characters or extra rows draw outside the 12x12 area.
            deskGrid.forEachIndexed { rowIndex, row ->
                row.forEachIndexed { columnIndex, pixelCharacter ->
                    if (pixelCharacter == '.') return@forEachIndexed
                    canvas.drawRect(
                        left + columnIndex * pixel,
                        top + rowIndex * pixel,
                        left + (columnIndex + 1) * pixel,
                        top + (rowIndex + 1) * pixel,
                        paint
                    )
                }
            }
            // The early return must undo the translate itself.
            canvas.restoreToCount(saveCount)
            return
        }

        // Vector symbols are drawn on a 22x22 design grid.
        canvas.scale(bounds.width() / 22f, bounds.height() / 22f)
        // Reset each draw because the RECORD case switches the shared paint to a thin fill.
        paint.style = Paint.Style.STROKE
        // Stroke width is in design units, so it scales with the icon size.
        paint.strokeWidth = 1.7f
        path.reset()
        when (symbol) {
            RecorderSymbol.BACK -> {
                path.moveTo(13f, 5f); path.lineTo(7f, 11f); path.lineTo(13f, 17f)
            }
            RecorderSymbol.NEXT -> {
                path.moveTo(9f, 5f); path.lineTo(15f, 11f); path.lineTo(9f, 17f)
            }
            RecorderSymbol.EXPAND -> {
                path.moveTo(5f, 8f); path.lineTo(11f, 14f); path.lineTo(17f, 8f)
            }
            RecorderSymbol.COLLAPSE -> {
                path.moveTo(5f, 14f); path.lineTo(11f, 8f); path.lineTo(17f, 14f)
            }
            // Drawn directly as a thin outer ring around a filled disc, which leaves the path
            // empty.
            RecorderSymbol.RECORD -> {
                paint.strokeWidth = 0.55f
                canvas.drawCircle(11f, 11f, 10f, paint)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(11f, 11f, 8.3f, paint)
            }
            RecorderSymbol.PAUSE -> {
                path.moveTo(8f, 5f); path.lineTo(8f, 17f)
                path.moveTo(14f, 5f); path.lineTo(14f, 17f)
            }
            RecorderSymbol.PLAY -> {
                // A closed triangle that is stroked, not filled, because the style is still
                // STROKE.
                path.moveTo(8f, 5f); path.lineTo(17f, 11f); path.lineTo(8f, 17f); path.close()
            }
            RecorderSymbol.STOP -> {
                canvas.drawRoundRect(5f, 5f, 17f, 17f, 2f, 2f, paint)
            }
            RecorderSymbol.LOCK -> {
                // The lock body; the path below adds the shackle, rising from y 10 and arching to
                // a peak near y 3.
                canvas.drawRoundRect(5f, 10f, 17f, 19f, 2f, 2f, paint)
                path.moveTo(7f, 10f); path.lineTo(7f, 7f)
                path.cubicTo(7f, 1.5f, 15f, 1.5f, 15f, 7f)
                path.lineTo(15f, 10f)
            }
        }
        // For RECORD and STOP the path is empty, so this draws nothing.
        canvas.drawPath(path, paint)
        canvas.restoreToCount(saveCount)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Drawable opacity is no longer used")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
