/*
 * Destroys the map WebView when its Compose disposable effect is disposed.
 */
package com.example.wakayamaportal.campusmap

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class CampusMapWebViewDisposer(
    private val webViewRef: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        webViewRef.value?.destroy()
        // Clearing the reference makes a repeated dispose a no-op.
        webViewRef.value = null
    }
}
