package com.example.wakayamaportal.hub

import androidx.compose.runtime.DisposableEffectResult

/** Clears the preview host's colors when the effect is disposed. */
class PreviewHostDisposable(
    private val previewHost: CustomThemePreviewState?,
) : DisposableEffectResult {
    /**
     * Null colors end the preview; a null host makes disposal do nothing.
     */
    override fun dispose() {
        previewHost?.colors = null
    }
}
