/*
 * Re-applies native typography to a View tree from a cached font and text size, and reloads that
 * cache when the relevant preferences change. Attaching registers the preference listener and a
 * global layout listener once, reads the settings and applies them; detaching removes both. Every
 * layout pass reapplies the cached values, so views added later are covered without reading
 * preferences again.
 */
package com.example.wakayamaportal.ui.theme

import android.content.SharedPreferences
import android.view.View
import android.view.ViewTreeObserver

/**
 * 非 Compose View の文字種を、現在のテーマと設定に常に一致させる。
 *
 * 接続の生成・リスナー登録は [onViewAttachedToWindow] で1回だけ行う。
 * 設定変更時の再適用は [View.post] 経由で、アタッチ中の場合にのみ行う。
 */
internal class NativeTypographyBinding(
    private val root: View,
) : View.OnAttachStateChangeListener, ViewTreeObserver.OnGlobalLayoutListener {

    private val prefs = pelbeNixFontPreferences(root.context)

    private var cachedFont: PelbeNixFont = loadEffectivePelbeNixFont(root.context)
    private var cachedSize: PelbeNixTextSize = loadPelbeNixTextSize(root.context)

    private var observer: ViewTreeObserver? = null

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key != "text_size" && key != "font_family" && key != "visual_theme") return@OnSharedPreferenceChangeListener
        // Posting runs the reload on the view's thread, and the attach check drops updates that
        // were queued before a detach.
        root.post {
            if (!root.isAttachedToWindow) return@post
            refreshAndApply()
        }
    }

    private fun refreshAndApply() {
        cachedFont = loadEffectivePelbeNixFont(root.context)
        cachedSize = loadPelbeNixTextSize(root.context)
        applyNativeTypography(root, cachedFont, cachedSize)
    }

    override fun onViewAttachedToWindow(view: View) {
        // A non-null observer means the listeners are already registered, so a repeated attach
        // callback does not register them twice.
        if (observer != null) return
        prefs.registerOnSharedPreferenceChangeListener(listener)
        val vto = root.viewTreeObserver
        vto.addOnGlobalLayoutListener(this)
        observer = vto
        refreshAndApply()
    }

    override fun onViewDetachedFromWindow(view: View) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        // Removing a listener from a dead ViewTreeObserver throws, so only a live one is touched.
        observer?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(this)
        observer = null
    }

    override fun onGlobalLayout() {
        applyNativeTypography(root, cachedFont, cachedSize)
    }
}
