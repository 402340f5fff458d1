/*
 * Holds a Compose shape together with an optional border stroke.
 */
package com.example.wakayamaportal.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Shape

internal data class SurfaceLook(
    val shape: Shape,
    val border: BorderStroke?,
)
