/*
 * Applies the user's chosen font, text-size multiplier and BIZ UD spacing to Android TextViews,
 * either to one view or to every TextView in a view tree. Typefaces are cached per font and weight
 * pair. Three weak per-view maps record each view's base value and last applied value. When a view
 * still shows the value set here, the stored base is reused, so reapplying never compounds; any
 * other value is taken as a new base. bindPelbeNixNativeTypography registers a binding once per
 * root, and the dialog helper covers the decor view, the list adapter and the buttons.
 */
package com.example.wakayamaportal.ui.theme

import android.app.AlertDialog
import android.content.Context
import android.database.DataSetObserver
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ListAdapter
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/** BIZ UD 使用時に文字サイズ比で加える行間と上下余白。入力欄・ボタンは既存の縦余白を維持する。 */
private const val UdExtraLineEm = 0.4f
private const val UdPaddingEm = 0.15f

/**
 * Each font and weight pair resolves to one Typeface instance, so the equality checks against
 * stored typefaces below can recognise a typeface set here.
 */
private val nativeTypefaceCache = ConcurrentHashMap<Pair<PelbeNixFont, PelbeNixNativeWeight>, Typeface>()
/**
 * Keys are held weakly, so entries for discarded views drop out without explicit removal.
 */
private val appliedNativeFonts = WeakHashMap<TextView, AppliedNativeFont>()
private val appliedNativeSizes = WeakHashMap<TextView, AppliedNativeSize>()
private val appliedNativeSpacings = WeakHashMap<TextView, AppliedNativeSpacing>()
private val boundNativeRoots = WeakHashMap<View, Boolean>()

fun pelbeNixNativeTypeface(
    context: Context,
    weight: PelbeNixNativeWeight = PelbeNixNativeWeight.REGULAR,
    font: PelbeNixFont = loadEffectivePelbeNixFont(context),
): Typeface = nativeTypefaceCache.getOrPut(font to weight) {
    val family = when (font) {
        PelbeNixFont.PLEX_SANS_JP -> weight.plexResource
        PelbeNixFont.BIZ_UD -> weight.udResource
        else -> weight.resource
    }
    // SYSTEM uses the platform default instead of a bundled resource. From API 28, MEDIUM gets
    // weight 500 and SEMIBOLD gets 600. Earlier versions only offer NORMAL or BOLD, so MEDIUM
    // renders as normal there.
    if (font != PelbeNixFont.SYSTEM) {
        ResourcesCompat.getFont(context, family)
            ?: error("Bundled PelbeNix font is unavailable")
    } else when (weight) {
        PelbeNixNativeWeight.REGULAR -> Typeface.DEFAULT
        PelbeNixNativeWeight.MEDIUM,
        PelbeNixNativeWeight.SEMIBOLD,
        -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(
                Typeface.DEFAULT,
                if (weight == PelbeNixNativeWeight.MEDIUM) 500 else 600,
                false,
            )
        } else {
            Typeface.create(
                Typeface.DEFAULT,
                if (weight == PelbeNixNativeWeight.SEMIBOLD) {
                    Typeface.BOLD
                } else {
                    Typeface.NORMAL
                },
            )
        }
    }
}

fun TextView.applyPelbeNixNativeFont(
    weight: PelbeNixNativeWeight = PelbeNixNativeWeight.REGULAR,
) {
    val font = loadEffectivePelbeNixFont(context)
    applyNativeFont(this, weight, font)
    applyNativeTextSize(this, loadPelbeNixTextSize(context))
    applyNativeLineSpacing(this, font)
}

private fun applyNativeFont(
    view: TextView,
    weight: PelbeNixNativeWeight,
    font: PelbeNixFont,
) {
    val typeface = pelbeNixNativeTypeface(view.context, weight, font)
    // The typeface is only reassigned when the cached instance differs from the current one.
    if (view.typeface != typeface) {
        view.typeface = typeface
    }
    // 太さは書体側で指定するため、合成太字は使わない。
    view.paint.isFakeBoldText = false
    // Recording the weight lets applyNativeTypography keep it later, as long as the view still
    // carries this exact typeface.
    appliedNativeFonts[view] = AppliedNativeFont(weight, typeface)
}

/**
 * Example: a 14px view at LARGE (1.15) becomes 16.1px and stores (14, 16.1). Switching to SMALL
 * finds 16.1 within 0.1 of the applied size, so it reuses base 14 and sets 12.6px. If other code
 * had set 20px, 20 becomes the new base.
 */
private fun applyNativeTextSize(view: TextView, size: PelbeNixTextSize) {
    val previous = appliedNativeSizes[view]
    val baseSize = if (
        previous != null && abs(view.textSize - previous.appliedPx) < 0.1f
    ) {
        previous.basePx
    } else {
        view.textSize
    }
    val targetSize = baseSize * size.multiplier
    if (abs(view.textSize - targetSize) >= 0.1f) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize)
    }
    appliedNativeSizes[view] = AppliedNativeSize(baseSize, targetSize)
}

/**
 * This follows the same base and applied scheme as text size, with a 0.5px tolerance. It runs
 * after applyNativeTextSize, so it reads the already scaled size. Example: 20px text under BIZ_UD
 * adds 8px line spacing.
 */
private fun applyNativeLineSpacing(view: TextView, font: PelbeNixFont) {
    val previous = appliedNativeSpacings[view]
    val baseExtra = if (
        previous != null &&
        abs(view.lineSpacingExtra - previous.appliedExtra) < 0.5f
    ) {
        previous.baseExtra
    } else {
        view.lineSpacingExtra
    }
    val udSpacing = if (font == PelbeNixFont.BIZ_UD) view.textSize * UdExtraLineEm else 0f
    val targetExtra = baseExtra + udSpacing
    if (abs(view.lineSpacingExtra - targetExtra) >= 0.5f) {
        view.setLineSpacing(targetExtra, view.lineSpacingMultiplier)
    }

    // Padding is matched exactly because it is an integer. Any outside change makes the current
    // padding the new base.
    val previousAppliedPadding = previous != null &&
        view.paddingTop == previous.appliedPadTop &&
        view.paddingBottom == previous.appliedPadBottom
    val baseTop = if (previousAppliedPadding) previous!!.basePadTop else view.paddingTop
    val baseBottom = if (previousAppliedPadding) previous!!.basePadBottom else view.paddingBottom
    // Button also covers its CompoundButton subclasses, so checkboxes and switches keep their
    // padding as well.
    val isInputLike = view is EditText || view is Button
    // Example: 20px text gives (20 × 0.15).toInt() = 3px on top and on bottom. For any other font
    // the padding returns to base.
    val udPadding = if (font == PelbeNixFont.BIZ_UD && !isInputLike) {
        (view.textSize * UdPaddingEm).toInt()
    } else {
        0
    }
    val paddingTop = baseTop + udPadding
    val paddingBottom = baseBottom + udPadding
    if (view.paddingTop != paddingTop || view.paddingBottom != paddingBottom) {
        view.setPaddingRelative(
            view.paddingStart,
            paddingTop,
            view.paddingEnd,
            paddingBottom,
        )
    }
    appliedNativeSpacings[view] = AppliedNativeSpacing(
        baseExtra = baseExtra,
        appliedExtra = targetExtra,
        basePadTop = baseTop,
        basePadBottom = baseBottom,
        appliedPadTop = paddingTop,
        appliedPadBottom = paddingBottom,
    )
}

fun applyPelbeNixNativeTypography(root: View) {
    val font = loadEffectivePelbeNixFont(root.context)
    applyNativeTypography(root, font, loadPelbeNixTextSize(root.context))
}

internal fun applyNativeTypography(
    root: View,
    font: PelbeNixFont,
    size: PelbeNixTextSize,
) {
    // WebView とその中身は対象外。
    if (root is WebView) {
        return
    }
    if (root is TextView) {
        // The typeface is read before applyNativeFont replaces it, because the weight is inferred
        // from what the view showed before.
        val currentTypeface = root.typeface
        val previous = appliedNativeFonts[root]
        applyNativeFont(
            view = root,
            weight = when {
                // Order of precedence: keep the weight recorded here if the typeface is unchanged,
                // else bold maps to SEMIBOLD, plain buttons map to MEDIUM, and everything else
                // maps to REGULAR.
                previous != null && currentTypeface == previous.typeface -> previous.weight
                currentTypeface?.isBold == true -> PelbeNixNativeWeight.SEMIBOLD
                root is Button && root !is CompoundButton -> PelbeNixNativeWeight.MEDIUM
                else -> PelbeNixNativeWeight.REGULAR
            },
            font = font,
        )
        applyNativeTextSize(root, size)
        applyNativeLineSpacing(root, font)
    }
    // The recursion is depth-first over every child, so the whole subtree gets the same font and
    // size.
    if (root is ViewGroup) {
        for (index in 0 until root.childCount) {
            applyNativeTypography(root.getChildAt(index), font, size)
        }
    }
}

/** 初回のみ NativeTypographyBinding を登録し、以降は再適用だけ行う。 */
fun bindPelbeNixNativeTypography(root: View) {
    // put returns the previous value, so a non-null result means this root is already bound and
    // only needs reapplying.
    if (boundNativeRoots.put(root, true) != null) {
        applyPelbeNixNativeTypography(root)
        return
    }
    val listener = NativeTypographyBinding(root)
    root.addOnAttachStateChangeListener(listener)
    applyPelbeNixNativeTypography(root)
    // A listener added to an already attached view gets no attach callback for that attachment, so
    // it is invoked directly.
    if (root.isAttachedToWindow) {
        listener.onViewAttachedToWindow(root)
    }
}

/** ダイアログの DecorView・リスト項目・ボタンへ適用する。 */
fun applyPelbeNixNativeDialogTypography(dialog: AlertDialog) {
    dialog.window?.decorView?.let(::bindPelbeNixNativeTypography)
    dialog.listView?.let { listView ->
        val adapter = listView.adapter
        // The check for an existing wrapper stops a second call from wrapping the adapter again.
        if (adapter != null && adapter !is NativeTypographyListAdapter) {
            // Checked items, scroll position and selection are captured first because replacing
            // the adapter resets them.
            val checked = listView.checkedItemPositions?.let { states ->
                (0 until states.size())
                    .filter(states::valueAt)
                    .map(states::keyAt)
            }.orEmpty()
            val first = listView.firstVisiblePosition
            val firstTop = listView.getChildAt(0)?.top ?: 0
            val selected = listView.selectedItemPosition
            listView.adapter = NativeTypographyListAdapter(adapter)
            checked.forEach { listView.setItemChecked(it, true) }
            when {
                // A selected item takes priority over restoring the scroll offset.
                selected >= 0 -> listView.setSelection(selected)
                first >= 0 -> listView.setSelectionFromTop(first, firstTop)
            }
        }
    }
    // getButton yields null for buttons the dialog lacks; the safe cast skips them.
    listOf(
        AlertDialog.BUTTON_POSITIVE,
        AlertDialog.BUTTON_NEGATIVE,
        AlertDialog.BUTTON_NEUTRAL,
    ).forEach { which ->
        (dialog.getButton(which) as? TextView)?.applyPelbeNixNativeFont(PelbeNixNativeWeight.MEDIUM)
    }
}
