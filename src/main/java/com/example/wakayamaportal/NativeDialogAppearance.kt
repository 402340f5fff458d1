/*
 * Recolors an existing AlertDialog from the app's loaded theme: window background shape,
 * navigation bar, system bar icon contrast, title and message text, desk-style button colors, and
 * list rows. It acts when the theme is dark or desk, or when the dialog was styled before, so a
 * return to a light theme overwrites the earlier colors once. List rows are recolored by wrapping
 * the list adapter in NativeDialogColorAdapter the first time and updating its palette on later
 * calls, with colorDialogRow repainting rows already on screen.
 */
package com.example.wakayamaportal

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import android.widget.WrapperListAdapter
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.loadPelbeNixTheme
import java.util.WeakHashMap
import kotlin.math.round

/**
 * Weak keys let a dismissed dialog be collected; the value records whether the last styling used a
 * dark or desk theme.
 */
private val styledNativeDialogs = WeakHashMap<AlertDialog, Boolean>()

fun applyPelbeNixNativeDialogColors(dialog: AlertDialog) {
    val colors = loadPelbeNixTheme(dialog.context)
    // Example: a light theme on a dialog styled earlier with dark passes, stores false, and later
    // light calls on that dialog return here.
    val shouldStyle = colors.isDark || colors.isDesk || styledNativeDialogs[dialog] == true
    if (!shouldStyle) return
    styledNativeDialogs[dialog] = colors.isDark || colors.isDesk
    dialog.window?.let { window ->
        val density = dialog.context.resources.displayMetrics.density
        val shape = GradientDrawable().apply {
            setColor(colors.surface.toArgb())
            cornerRadius = if (colors.isDesk) 0f else 14f * density
            if (colors.isDesk) {
                // Desk border width is at least 1px, e.g. density 2.0 gives round(3.0) = 3px and
                // density 0.5 gives round(0.75) = 1px.
                val width = round(density * 1.5f).toInt().coerceAtLeast(1)
                setStroke(width, colors.border.toArgb())
            }
        }
        window.setBackgroundDrawable(shape)
        window.navigationBarColor = colors.background.toArgb()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !colors.isDark
            isAppearanceLightNavigationBars = !colors.isDark
        }
        window.decorView.findViewById<TextView>(android.R.id.message)?.setTextColor(colors.primary.toArgb())
        // The title view id is looked up by name in the android package; ID_NULL means it was not
        // found and the title keeps its color.
        val titleId = dialog.context.resources.getIdentifier("alertTitle", "id", "android")
        if (titleId != Resources.ID_NULL) {
            window.decorView.findViewById<TextView>(titleId)?.setTextColor(colors.primaryDeep.toArgb())
        }
        if (colors.isDesk) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(colors.primaryDeep.toArgb())
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(colors.muted.toArgb())
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(colors.primaryDeep.toArgb())
        }
    }
    dialog.listView?.let { listView ->
        val currentAdapter = listView.adapter
        if (currentAdapter != null) {
            // Walk the wrapper chain to find an adapter already installed by an earlier call.
            val styledAdapter = generateSequence<Any>(currentAdapter) { current ->
                (current as? WrapperListAdapter)?.wrappedAdapter?.takeUnless { it === current }
            }.firstOrNull { it is NativeDialogColorAdapter } as? NativeDialogColorAdapter
            if (styledAdapter != null) {
                styledAdapter.palette = colors
            } else {
                // Setting a new adapter resets checks and scroll, so checked positions, the
                // selection and the first visible row with its pixel offset are saved here and
                // restored after.
                val checkedIndexes = mutableListOf<Int>()
                val checkedPositions = listView.checkedItemPositions
                if (checkedPositions != null) {
                    for (index in 0 until checkedPositions.size()) {
                        if (checkedPositions.valueAt(index)) {
                            checkedIndexes += checkedPositions.keyAt(index)
                        }
                    }
                }
                val selectedIndex = listView.selectedItemPosition
                val firstVisible = listView.firstVisiblePosition
                val offset = listView.getChildAt(0)?.top ?: 0
                listView.adapter = NativeDialogColorAdapter(currentAdapter, colors)
                checkedIndexes.forEach { index ->
                    listView.setItemChecked(index, true)
                }
                when {
                    selectedIndex >= 0 -> listView.setSelection(selectedIndex)
                    firstVisible >= 0 -> listView.setSelectionFromTop(firstVisible, offset)
                }
            }
            // Rows already laid out are repainted directly, including when only the palette of an
            // existing wrapper changed.
            for (index in 0 until listView.childCount) {
                colorDialogRow(listView.getChildAt(index), colors)
            }
        }
    }
}

/**
 * Walks the view tree so every nested TextView gets the primary color; a CheckedTextView is also a
 * TextView and additionally gets a primary tint on desk, accent otherwise.
 */
internal fun colorDialogRow(view: View, colors: PelbeNixThemeColors) {
    if (view is TextView) {
        view.setTextColor(colors.primary.toArgb())
    }
    if (view is CheckedTextView) {
        val selector = if (colors.isDesk) colors.primary else colors.accent
        view.checkMarkTintList = ColorStateList.valueOf(selector.toArgb())
    }
    if (view is ViewGroup) {
        for (index in 0 until view.childCount) {
            colorDialogRow(view.getChildAt(index), colors)
        }
    }
}
