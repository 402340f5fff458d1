/*
 * Holds raw custom theme inputs, which stay unchecked until normalizeCustomThemeConfig sanitizes
 * them.
 */
package com.example.wakayamaportal.ui.theme

data class CustomThemeConfig(
    val mainColorHex: String = "#355C86",
    val backgroundTintHex: String = "#526B85",
    val backgroundImage: String? = null,
    val backgroundImageDim: Float = 0.35f
)
