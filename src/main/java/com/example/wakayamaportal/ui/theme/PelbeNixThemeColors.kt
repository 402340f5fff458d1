/*
 * Holds one named color theme as immutable values: colors, a background brush, a visual mode, a
 * mascot variation, decoration and animation name lists, and optional background image settings.
 */
package com.example.wakayamaportal.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Defaults suit a light theme: isDark is false, surface is opaque white, and actionSurface reuses
 * the primaryDeep passed in, since Kotlin defaults may read earlier parameters.
 */
data class PelbeNixThemeColors(
    val id: String,
    val name: String,
    val mode: PelbeNixVisualTheme,
    val background: Color,
    val backgroundBrush: Brush,
    val primary: Color,
    val primaryDeep: Color,
    val muted: Color,
    val accent: Color,
    val accentSoft: Color,
    val surfaceTint: Color,
    val border: Color,
    val danger: Color,
    val success: Color,
    val mascotVariation: String,
    val subtleDecorations: List<String>,
    val optionalAnimations: List<String>,
    val isDark: Boolean = false,
    val surface: Color = Color(0xFFFFFFFF),
    val actionSurface: Color = primaryDeep,
    val onActionSurface: Color = Color.White,
    val onAccent: Color = Color.White,
    /** 背景画像の名前。null 可。 */
    val backgroundImage: String? = null,
    /** 背景画像の暗幕の濃度。 */
    val backgroundImageDim: Float = 0.35f
)
