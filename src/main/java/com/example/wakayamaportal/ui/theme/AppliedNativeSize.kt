/*
 * Holds a base pixel size next to the pixel size actually applied.
 */
package com.example.wakayamaportal.ui.theme

internal data class AppliedNativeSize(
    val basePx: Float,
    val appliedPx: Float
)
