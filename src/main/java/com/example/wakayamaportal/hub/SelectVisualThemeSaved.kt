package com.example.wakayamaportal.hub

import android.content.Context
import com.example.wakayamaportal.ui.theme.savePelbeNixTheme

// A failed save is reported as "not saved" instead of propagating the error.
private suspend fun selectVisualThemeSaved(
    context: Context,
    themeId: String,
): Boolean = runCatching {
    // On success, the value savePelbeNixTheme returns is passed through, so false is still possible.
    savePelbeNixTheme(context, themeId)
}.getOrDefault(false)
