/*
 * Validates a custom theme config and derives a full PelbeNixThemeColors palette from its two hex
 * colors. Both colors are normalized first, and if either is invalid the whole default config is
 * used instead. The background, surface and soft shades are light blends toward white. The accent
 * is the main color darkened just enough to reach a contrast ratio of at least 4.8 against white
 * and each of those shades.
 */
package com.example.wakayamaportal.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import java.util.Locale
import kotlin.collections.emptyList
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

val DefaultCustomThemeConfig = CustomThemeConfig()

/**
 * Accepts exactly six hex digits, with an optional leading # and surrounding whitespace. For
 * example, " 355c86 " becomes "#355C86", while three-digit or alpha forms return null.
 */
private fun normalizeHex(value: String): String? {
    val hex = value.trim().removePrefix("#")
    if (!hex.matches(Regex("[0-9a-fA-F]{6}"))) return null
    return "#${hex.uppercase(Locale.ROOT)}"
}

/**
 * Returns null only when a color is invalid, through the early returns inside the argument list.
 * The image name and dim are sanitized instead and never cause null.
 */
fun normalizeCustomThemeConfig(config: CustomThemeConfig): CustomThemeConfig? {
    return CustomThemeConfig(
        mainColorHex = normalizeHex(config.mainColorHex) ?: return null,
        backgroundTintHex = normalizeHex(config.backgroundTintHex) ?: return null,
        backgroundImage = normalizeThemeBackgroundName(config.backgroundImage),
        backgroundImageDim = normalizeThemeBackgroundDim(config.backgroundImageDim)
    )
}

fun resolveCustomTheme(config: CustomThemeConfig): PelbeNixThemeColors {
    // One bad color discards the whole config, including a valid background image and dim.
    val normalized = normalizeCustomThemeConfig(config) ?: DefaultCustomThemeConfig
    val white = 0xFFFFFF
    // drop(1) removes the # that normalization guarantees, so toInt(16) always gets six hex
    // digits.
    val main = normalized.mainColorHex.drop(1).toInt(16)
    val tint = normalized.backgroundTintHex.drop(1).toInt(16)
    // With fraction 0.06 the result keeps 94% of white. For the red channel of tint 0x526B85:
    // 255*0.94 + 82*0.06 = 244.62, which rounds to 245.
    val background = mixRgb(white, tint, 0.06)
    val surface = mixRgb(white, tint, 0.08)
    val soft = mixRgb(white, main, 0.12)
    // A pure white tint would give an outline identical to white, so a fixed fallback color is
    // blended instead.
    val outline = mixRgb(white, if (tint == white) 0x94A3B8 else tint, 0.22)
    val action = readableAction(main, intArrayOf(white, background, surface, soft))

    // The mixed values carry only 24 RGB bits, so full alpha is ORed in.
    fun c(value: Int) = Color(0xFF000000.toInt() or value)
    return PelbeNixThemeColors(
        id = "custom",
        name = "カスタム",
        mode = PelbeNixVisualTheme.CUSTOM,
        background = c(background),
        backgroundBrush = SolidColor(c(background)),
        primary = Color(0xFF252830),
        primaryDeep = Color(0xFF1C1F26),
        muted = Color(0xFF5F606A),
        accent = c(action),
        accentSoft = c(soft),
        surfaceTint = c(surface),
        border = c(outline),
        danger = Color(0xFFB33D3A),
        success = Color(0xFF23714D),
        mascotVariation = "WaDailyマーク",
        subtleDecorations = emptyList(),
        optionalAnimations = emptyList(),
        backgroundImage = normalized.backgroundImage,
        backgroundImageDim = normalized.backgroundImageDim
    )
}

/**
 * Only names of the form background-<lowercase UUID>.jpg pass. Anything else, including uppercase
 * hex digits, yields null, meaning no image.
 */
fun normalizeThemeBackgroundName(name: String?): String? {
    if (name != null &&
        name.matches(Regex("background-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.jpg"))
    ) {
        return name
    }
    return null
}

/**
 * Finite values are clamped, so 1.2 becomes 0.8 and -0.1 becomes 0.
 */
fun normalizeThemeBackgroundDim(value: Float): Float {
    // Non-finite values fall back to the default dim
    if (value.isFinite()) return value.coerceIn(0f, 0.8f)
    return 0.35f
}

/**
 * Blends each channel linearly and rounds it, so fraction 0 returns first and 1 returns second.
 * Bits above the low 24 are ignored.
 */
private fun mixRgb(first: Int, second: Int, fraction: Double): Int {
    fun c(shift: Int): Int {
        val a = (first shr shift) and 0xff
        val b = (second shr shift) and 0xff
        return (a * (1 - fraction) + b * fraction).roundToInt()
    }
    return (c(16) shl 16) or (c(8) shl 8) or c(0)
}

/**
 * Computes sRGB relative luminance by linearizing each channel and applying the standard weights,
 * which gives 0.0 for black and 1.0 for white.
 */
private fun luminance(value: Int): Double {
    fun channel(shift: Int): Double {
        val v = ((value shr shift) and 0xff) / 255.0
        return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
    }
    return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
}

/**
 * The argument order does not matter. The result is 1.0 for identical colors and 21 for black
 * against white.
 */
fun pelbeNixColorContrast(firstRgb: Int, secondRgb: Int): Double {
    val lighter = max(luminance(firstRgb), luminance(secondRgb))
    val darker = min(luminance(firstRgb), luminance(secondRgb))
    return (lighter + 0.05) / (darker + 0.05)
}

/**
 * An empty background array counts as readable.
 */
private fun isReadable(backgrounds: IntArray, action: Int): Boolean {
    return backgrounds.all { pelbeNixColorContrast(action, it) >= 4.8 }
}

// Darkens the main color by bisection until it contrasts enough with every background
private fun readableAction(main: Int, backgrounds: IntArray): Int {
    if (isReadable(backgrounds, main)) return main

    // darkness holds a fraction toward black that fails the check, and lightness holds one that
    // passes (1.0 is pure black). Bisection closes in on the smallest darkening that passes.
    var darkness = 0.0
    var lightness = 1.0
    // Twenty-four halvings shrink the interval to about 6e-8.
    repeat(24) {
        val fraction = (darkness + lightness) / 2
        val candidate = mixRgb(main, 0x000000, fraction)
        if (isReadable(backgrounds, candidate)) lightness = fraction else darkness = fraction
    }
    // lightness is either the last passing fraction or still 1.0, which yields black.
    val candidate = mixRgb(main, 0x000000, lightness)
    return candidate.takeIf { isReadable(backgrounds, it) } ?: 0x000000
}
