package com.example.wakayamaportal.hub

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors

/** Observable holder for the custom theme colors being previewed; null means no preview. */
class CustomThemePreviewState {
    /**
     * Compose state, so readers recompose when a preview starts or ends.
     */
    var colors: PelbeNixThemeColors? by mutableStateOf(null)
}
