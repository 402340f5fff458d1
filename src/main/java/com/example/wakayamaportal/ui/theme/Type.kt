/*
 * Maps a PelbeNixFont choice to a Compose FontFamily and a Material3 Typography. Four families are
 * built from bundled font resources. pelbeNixTypography either returns the separate BIZ_UD table
 * or fills one shared size and line-height table through a per-font text builder. The BIZ_UD and
 * SYSTEM styles express line height in em, with centred and untrimmed spacing.
 */
package com.example.wakayamaportal.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.example.wakayamaportal.R

/**
 * Bold reuses the semibold file, so SemiBold and Bold text look the same in this family.
 */
val PelbeNixPlexFontFamily = FontFamily(
    Font(R.font.pelbenix_plex_regular, FontWeight.Normal),
    Font(R.font.pelbenix_plex_medium, FontWeight.Medium),
    Font(R.font.pelbenix_plex_semibold, FontWeight.SemiBold),
    Font(R.font.pelbenix_plex_semibold, FontWeight.Bold),
)

val PelbeNixFontFamily = FontFamily(
    Font(R.font.pelbenix_sans_regular, FontWeight.Normal),
    Font(R.font.pelbenix_sans_medium, FontWeight.Medium),
    Font(R.font.pelbenix_sans_semibold, FontWeight.SemiBold),
    Font(R.font.pelbenix_sans_semibold, FontWeight.Bold),
)

/**
 * All four weights point at the regular file, so a weight request never changes the glyphs drawn
 * from this family.
 */
val PelbeNixUdGothicFontFamily = FontFamily(
    Font(R.font.pelbenix_ud_gothic_regular, FontWeight.Normal),
    Font(R.font.pelbenix_ud_gothic_regular, FontWeight.Medium),
    Font(R.font.pelbenix_ud_gothic_regular, FontWeight.SemiBold),
    Font(R.font.pelbenix_ud_gothic_regular, FontWeight.Bold),
)

/**
 * Medium falls back to the regular file, and SemiBold shares the bold file with Bold.
 */
val PelbeNixUdpGothicFontFamily = FontFamily(
    Font(R.font.pelbenix_udp_gothic_regular, FontWeight.Normal),
    Font(R.font.pelbenix_udp_gothic_regular, FontWeight.Medium),
    Font(R.font.pelbenix_udp_gothic_bold, FontWeight.SemiBold),
    Font(R.font.pelbenix_udp_gothic_bold, FontWeight.Bold),
)

/**
 * Centre alignment splits the extra line-height space evenly above and below the glyphs. Trim.None
 * keeps that space on the first and last lines too.
 */
private val FixedLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/**
 * The when has no else, so a new PelbeNixFont constant needs a branch here. BIZ_UD yields the UDP
 * gothic family, while udTypography also uses the UD gothic family for its display and headline
 * styles.
 */
fun pelbeNixFontFamily(font: PelbeNixFont): FontFamily =
    when (font) {
        PelbeNixFont.PLEX_SANS_JP -> PelbeNixPlexFontFamily
        PelbeNixFont.NOTO_SANS_JP -> PelbeNixFontFamily
        PelbeNixFont.SYSTEM -> FontFamily.Default
        PelbeNixFont.BIZ_UD -> PelbeNixUdpGothicFontFamily
    }

/**
 * Line height stays in absolute sp and letter spacing is forced to zero. For example, size 16 and
 * height 24 give 16.sp text on 24.sp lines.
 */
private fun appText(
    family: FontFamily,
    size: Int,
    height: Int,
    weight: FontWeight = FontWeight.Normal,
) = TextStyle(
    fontFamily = family,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = height.sp,
    letterSpacing = 0.sp,
)

fun pelbeNixTypography(font: PelbeNixFont): Typography {
    val family = pelbeNixFontFamily(font)
    // The BIZ_UD table replaces the shared one entirely, so the family computed above is not used
    // on this path.
    if (font == PelbeNixFont.BIZ_UD) return udTypography()
    // The system font gets a line height relative to its size instead of a fixed sp value.
    val text = if (font == PelbeNixFont.SYSTEM) {
        { size: Int, height: Int, weight: FontWeight -> fixedLineText(family, size, height, weight) }
    } else {
        { size: Int, height: Int, weight: FontWeight -> appText(family, size, height, weight) }
    }
    // Plex, Noto and system fonts share these sizes. Only the builder chosen above differs between
    // them.
    return Typography(
        displayLarge = text(48, 56, FontWeight.SemiBold),
        displayMedium = text(40, 48, FontWeight.SemiBold),
        displaySmall = text(34, 42, FontWeight.SemiBold),
        headlineLarge = text(32, 40, FontWeight.SemiBold),
        headlineMedium = text(28, 36, FontWeight.SemiBold),
        headlineSmall = text(24, 30, FontWeight.SemiBold),
        titleLarge = text(20, 28, FontWeight.Medium),
        titleMedium = text(17, 24, FontWeight.Medium),
        titleSmall = text(15, 22, FontWeight.Medium),
        bodyLarge = text(16, 24, FontWeight.Normal),
        bodyMedium = text(14, 20, FontWeight.Normal),
        bodySmall = text(13, 18, FontWeight.Normal),
        labelLarge = text(15, 20, FontWeight.Medium),
        labelMedium = text(12, 16, FontWeight.Medium),
        labelSmall = text(11, 14, FontWeight.Medium),
    )
}

/**
 * Float division turns the sp pair into a ratio: 24 over 16 gives 1.5em. Integer division would
 * truncate this to 1.
 */
private fun fixedLineText(
    family: FontFamily,
    size: Int,
    height: Int,
    weight: FontWeight = FontWeight.Normal,
) = appText(family, size, height, weight).copy(lineHeight = (height.toFloat() / size).em, lineHeightStyle = FixedLineHeightStyle)

/**
 * No weight is passed, so every BIZ_UD style gets the Normal weight.
 */
private fun udText(family: FontFamily, size: Int, height: Int) =
    fixedLineText(family, size, height)

/**
 * Here line heights are looser than in the shared table. For example, bodyLarge 16 over 28 gives
 * 1.75em, against 24 over 16, or 1.5, elsewhere.
 */
private fun udTypography() = Typography(
    displayLarge = udText(PelbeNixUdGothicFontFamily, 44, 58),
    displayMedium = udText(PelbeNixUdGothicFontFamily, 38, 50),
    displaySmall = udText(PelbeNixUdGothicFontFamily, 32, 44),
    headlineLarge = udText(PelbeNixUdGothicFontFamily, 30, 42),
    headlineMedium = udText(PelbeNixUdGothicFontFamily, 26, 36),
    headlineSmall = udText(PelbeNixUdGothicFontFamily, 22, 31),
    titleLarge = udText(PelbeNixUdpGothicFontFamily, 19, 28),
    titleMedium = udText(PelbeNixUdpGothicFontFamily, 16, 25),
    titleSmall = udText(PelbeNixUdpGothicFontFamily, 14, 22),
    bodyLarge = udText(PelbeNixUdpGothicFontFamily, 16, 28),
    bodyMedium = udText(PelbeNixUdpGothicFontFamily, 14, 24),
    bodySmall = udText(PelbeNixUdpGothicFontFamily, 13, 21),
    labelLarge = udText(PelbeNixUdpGothicFontFamily, 14, 19),
    labelMedium = udText(PelbeNixUdpGothicFontFamily, 12, 16),
    labelSmall = udText(PelbeNixUdpGothicFontFamily, 11, 14),
)

/**
 * Built once from PLEX_SANS_JP; choosing another font means calling pelbeNixTypography again.
 */
val Typography = pelbeNixTypography(PelbeNixFont.PLEX_SANS_JP)
