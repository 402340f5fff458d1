/*
 * Lays out its visible children in one row of equal-width segments, separated either by painted
 * divider strips (desk style) or by empty gaps. applyStyle picks the mode, stores the colour and
 * then asks for a new layout and redraw. onMeasure, onLayout and dispatchDraw each rebuild the
 * same list of non-GONE children and use the same separator width, so measured widths, positions
 * and divider strips line up exactly.
 */
package com.example.wakayamaportal.study

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup

class RecorderSegmentedGroup(context: Context) : ViewGroup(context) {
    private var deskStyle: Boolean = false
    private var dividerWidthPx: Int = 0
    private var gapPx: Int = 0
    private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    init {
        // Turns on the group's own drawing pass, which ViewGroups skip by default.
        setWillNotDraw(false)
        // Children and divider strips are clipped to the view's outline.
        clipToOutline = true
    }

    fun applyStyle(desk: Boolean, borderColor: Int, deskStrokePx: Int, nonDeskGapPx: Int) {
        deskStyle = desk
        // Only one of divider width and gap is ever non-zero, so callers can add whichever
        // applies.
        dividerWidthPx = if (desk) deskStrokePx else 0
        gapPx = if (desk) 0 else nonDeskGapPx
        dividerPaint.color = borderColor
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val visibleChildren = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != View.GONE }
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        if (visibleChildren.isEmpty()) {
            // With nothing visible, the height is just the vertical padding.
            setMeasuredDimension(availableWidth, paddingTop + paddingBottom)
            return
        }
        // n children need n - 1 separators.
        val gapTotal = (visibleChildren.size - 1).coerceAtLeast(0) * if (deskStyle) dividerWidthPx else gapPx
        // Clamped so a too-narrow group gives zero-width children, never negative widths.
        val innerWidth = ((availableWidth - paddingLeft - paddingRight).coerceAtLeast(0) - gapTotal).coerceAtLeast(0)
        // Example: 300 px wide, no padding, 4 children, 2 px dividers gives gapTotal 6, innerWidth
        // 294, base 73, remainder 2, so widths 74, 74, 73, 73.
        val baseWidth = innerWidth / visibleChildren.size
        // The remainder is spread one pixel at a time over the first children.
        val extraPixels = innerWidth % visibleChildren.size
        var maxHeight = 0
        // First pass leaves height unspecified only to find the tallest child.
        visibleChildren.forEachIndexed { index, child ->
            val targetWidth = baseWidth + if (index < extraPixels) 1 else 0
            child.measure(
                MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            maxHeight = maxOf(maxHeight, child.measuredHeight)
        }
        // Second pass forces every child to the tallest height so all segments share one height.
        visibleChildren.forEachIndexed { index, child ->
            val targetWidth = baseWidth + if (index < extraPixels) 1 else 0
            child.measure(
                MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
            )
        }
        val desiredHeight = maxHeight + paddingTop + paddingBottom
        // Width always takes the spec size, whatever the measure mode.
        setMeasuredDimension(availableWidth, resolveSize(desiredHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val visibleChildren = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != View.GONE }
        val dividerOrGap = if (deskStyle) dividerWidthPx else gapPx
        var x = paddingLeft
        val y = paddingTop
        visibleChildren.forEachIndexed { index, child ->
            val childWidth = child.measuredWidth
            child.layout(x, y, x + childWidth, y + child.measuredHeight)
            // Steps past the separator after every child but the last, matching gapTotal from
            // onMeasure.
            x += childWidth + if (index < visibleChildren.lastIndex) dividerOrGap else 0
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Dividers are drawn only in desk style; gaps stay empty.
        if (!deskStyle || dividerWidthPx <= 0) return
        val visibleChildren = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != View.GONE }
        // Each strip fills the space just right of a child, across the padded height, skipping the
        // last child.
        for (index in 0 until visibleChildren.lastIndex) {
            val child = visibleChildren[index]
            val left = child.right.toFloat()
            canvas.drawRect(left, paddingTop.toFloat(), left + dividerWidthPx, (height - paddingBottom).toFloat(), dividerPaint)
        }
    }
}
