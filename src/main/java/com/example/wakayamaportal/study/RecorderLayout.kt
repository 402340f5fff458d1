/*
 * Builds the recorder screen's view tree as extension functions on RecorderScreenController. The
 * result is a vertical column: a toolbar, a thin separator, the caller's scroll view taking all
 * remaining height, and a pause/stop bar at the bottom that starts GONE. Each colored view passes
 * bindRecorderColors a lambda that reads its colors from a palette, so no color is fixed here. The
 * root column turns system-bar and keyboard insets into padding, which keeps the bottom bar and
 * scroll content above the keyboard.
 */
package com.example.wakayamaportal.study

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.example.wakayamaportal.ui.theme.PelbeNixNativeWeight
import com.example.wakayamaportal.ui.theme.applyPelbeNixNativeFont

internal fun RecorderScreenController.buildRecorderLayout(
    scroll: ScrollView,
    pause: Button,
    stop: Button
): View {
    // Kept on the controller so the bar can be reached after construction, even though it starts
    // hidden.
    recordingControls = recordingControls(pause = pause, stop = stop)
    val header = toolbar()
    return LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        bindRecorderColors("background") { palette ->
            setBackgroundColor(palette.background)
        }
        // Pad for the system bars and the keyboard, and keep the focused field visible while the keyboard is shown.
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
            // Bottom padding uses the larger inset. With a 48px navigation bar and an 800px
            // keyboard it becomes 800, and when the keyboard hides (ime.bottom 0) it falls back to
            // 48.
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                maxOf(systemBars.bottom, ime.bottom)
            )
            if (windowInsets.isVisible(WindowInsetsCompat.Type.ime())) {
                // Posted so the scroll runs after the new padding is laid out. The rect is in the
                // focused view's own coordinates, so it starts at 0,0.
                scroll.post {
                    scroll.findFocus()?.let { focused ->
                        focused.requestRectangleOnScreen(
                            Rect(0, 0, focused.width, focused.height),
                            false
                        )
                    }
                }
            }
            // Returned unconsumed, so child views still receive the insets.
            windowInsets
        }
        // Posted so the request runs once the view is attached, which triggers the listener above
        // for the initial insets.
        post { ViewCompat.requestApplyInsets(this) }
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        addView(header, LinearLayout.LayoutParams(-1, -2))
        val separator = View(activity).apply {
            bindRecorderColors("background") { palette ->
                setBackgroundColor(palette.border)
            }
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(separator, LinearLayout.LayoutParams(-1, if (theme.isDesk) deskLinePx() else dp(1)))
        // Height 0 with weight 1 lets the scroll view fill the space between the header and the
        // bottom bar.
        addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(recordingControls, LinearLayout.LayoutParams(-1, -2))
    }
}

/**
 * Stacks a divider line above a row holding pause and stop, and returns the whole bar hidden.
 */
private fun RecorderScreenController.recordingControls(
    pause: Button,
    stop: Button
): LinearLayout = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    val controls = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(dp(16), dp(8), dp(16), dp(8))
        bindRecorderColors("background") { palette ->
            setBackgroundColor(palette.surface)
        }
        // Both buttons use width 0 with weight 1, so they split the row equally, with an 8dp gap
        // from this right margin.
        addView(pause, LinearLayout.LayoutParams(0, -2, 1f).apply {
            rightMargin = dp(8)
        })
        addView(stop, LinearLayout.LayoutParams(0, -2, 1f))
    }
    val divider = View(activity).apply {
        bindRecorderColors("background") { palette ->
            setBackgroundColor(palette.border)
        }
        layoutParams = LinearLayout.LayoutParams(
            -1,
            if (theme.isDesk) deskLinePx() else dp(1)
        )
    }
    addView(divider)
    addView(controls, LinearLayout.LayoutParams(-1, -2))
    visibility = View.GONE
}

/**
 * Builds the header row: a 48dp back button followed by the title, which takes the rest of the
 * width.
 */
private fun RecorderScreenController.toolbar(): View = LinearLayout(activity).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(dp(8), dp(4), dp(16), dp(4))
    bindRecorderColors("background") { palette ->
        setBackgroundColor(palette.surface)
    }

    val back = ImageButton(activity).apply {
        contentDescription = "戻る"
        bindRecorderColors("icon") { palette ->
            setImageDrawable(symbol(RecorderSymbol.BACK, palette.primary))
        }
        // 13dp padding on each side of the 48dp button leaves 22dp for the icon.
        setPadding(dp(13), dp(13), dp(13), dp(13))
        // Clearing the tint keeps the palette-based ripple background from being recolored.
        setBackgroundTintList(null)
        // The ripple is primary at alpha 24 of 255 (about 9%). With a null mask, the ripple is
        // clipped to the content drawable.
        bindRecorderColors("background") { palette ->
            background = RippleDrawable(
                ColorStateList.valueOf(
                    Color.argb(24, Color.red(palette.primary), Color.green(palette.primary), Color.blue(palette.primary))
                ),
                null,
                rounded(Color.WHITE, 24, 0)
            )
        }
        // Going through the dispatcher runs any registered back callbacks, just as the system back
        // gesture does.
        setOnClickListener { activity.onBackPressedDispatcher.onBackPressed() }
    }
    addView(back, LinearLayout.LayoutParams(dp(48), dp(48)))

    val title = TextView(activity).apply {
        text = "講義録音"
        textSize = 20f
        bindRecorderColors { palette ->
            setTextColor(palette.primary)
        }
        applyPelbeNixNativeFont(PelbeNixNativeWeight.SEMIBOLD)
        setPadding(dp(8), 0, 0, 0)
    }
    addView(title, LinearLayout.LayoutParams(0, -2, 1f))
}
