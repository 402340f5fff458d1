/*
 * Holds extra spacing and top and bottom padding, each as a base value and an applied value.
 */
package com.example.wakayamaportal.ui.theme

internal data class AppliedNativeSpacing(
    val baseExtra: Float,
    val appliedExtra: Float,
    val basePadTop: Int,
    val basePadBottom: Int,
    val appliedPadTop: Int,
    val appliedPadBottom: Int
)
