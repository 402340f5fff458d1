/*
 * Defines the app's built-in color themes as PelbeNixThemeColors values and collects them, plus a
 * custom theme built from defaultCustomThemeConfig, in PelbeNixThemeDefinitions. A saved id passes
 * through resolvePelbeNixThemeId and can then be turned into a theme by pelbeNixThemeById, with
 * desk as the fallback at both steps. LocalPelbeNixTheme carries a theme through composition and
 * defaults to desk. The semantic extension maps each theme's mode to a set of status colors.
 */
package com.example.wakayamaportal.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

/**
 * These ids are the strings that get saved and matched back by resolvePelbeNixThemeId. Changing one
 * makes themes saved under the old value fall back to desk.
 */
const val PelbeNixThemeSeaside = "seaside"

/**
 * Each id must stay unique across PelbeNixThemeDefinitions, because lookups use the first entry
 * whose id matches.
 */
const val PelbeNixThemeMikan = "mikan"

const val PelbeNixThemeDesk = "desk"

const val PelbeNixThemeSlate = "slate"

const val PelbeNixThemeSakura = "sakura"

const val PelbeNixThemeCastle = "castle"

const val PelbeNixThemeCustom = "custom"

/**
 * The brush wraps the same color as Seaside's background field, so the background paints flat.
 */
private val SeasideBackgroundBrush = SolidColor(PortalLightBackground)

/**
 * This literal repeats Mikan's background color, so both must change together or the brush and
 * background will disagree.
 */
private val MikanBackgroundBrush = SolidColor(Color(0xFFFFFBF6))

/**
 * Seaside and Desk are the only themes declared public here. Seaside takes its colors from the
 * Portal* palette, and its success green is the same literal every theme here uses.
 */
val SeasidePelbeNixTheme = PelbeNixThemeColors(id = PelbeNixThemeSeaside, name = "うみ", mode = PelbeNixVisualTheme.SEASIDE, background = PortalLightBackground, backgroundBrush = SeasideBackgroundBrush, primary = PortalNavy, primaryDeep = PortalBlueDark, muted = PortalMuted, accent = PortalPanelAlt, accentSoft = PortalSeaFoam, surfaceTint = PortalSurfaceTint, border = PortalBorder, danger = PortalRed, success = Color(0xFF23714D), mascotVariation = "WaDailyマーク", subtleDecorations = emptyList(), optionalAnimations = emptyList())

/**
 * Mikan does not pass surface, actionSurface or onActionSurface, so those take whatever defaults
 * PelbeNixThemeColors declares.
 */
private val MikanPelbeNixTheme = PelbeNixThemeColors(id = PelbeNixThemeMikan, name = "みかん", mode = PelbeNixVisualTheme.MIKAN, background = Color(0xFFFFFBF6), backgroundBrush = MikanBackgroundBrush, primary = Color(0xFF35332F), primaryDeep = Color(0xFF292622), muted = Color(0xFF71685F), accent = Color(0xFFBB4F00), accentSoft = Color(0xFFFFF0D8), surfaceTint = Color(0xFFFFF3E3), border = Color(0xFFEDDDC8), danger = Color(0xFFB33D3A), success = Color(0xFF23714D), mascotVariation = "WaDailyマーク", subtleDecorations = emptyList(), optionalAnimations = emptyList())

/**
 * 追加テーマを組み立てる。背景は単色ブラシで、ignoredBackgroundImages / wallpaperOptions は空。
 */
private fun additionalTheme(id: String, name: String, mode: PelbeNixVisualTheme, background: Color, primary: Color, primaryDeep: Color, muted: Color, accent: Color, accentSoft: Color, surfaceTint: Color, border: Color): PelbeNixThemeColors = PelbeNixThemeColors(id = id, name = name, mode = mode, background = background, backgroundBrush = SolidColor(background), primary = primary, primaryDeep = primaryDeep, muted = muted, accent = accent, accentSoft = accentSoft, surfaceTint = surfaceTint, border = border, danger = Color(0xFFB33D3A), success = Color(0xFF23714D), mascotVariation = "WaDailyマーク", subtleDecorations = emptyList(), optionalAnimations = emptyList())

/**
 * Through additionalTheme, Slate, Sakura and Castle share the same danger and success colors. Only
 * the eight palette colors differ between them.
 */
private val SlatePelbeNixTheme = additionalTheme(id = PelbeNixThemeSlate, name = "つき", mode = PelbeNixVisualTheme.SLATE, background = Color(0xFFF3F5F7), primary = Color(0xFF1F2937), primaryDeep = Color(0xFF17212D), muted = Color(0xFF566273), accent = Color(0xFF355C86), accentSoft = Color(0xFFE8EEF5), surfaceTint = Color(0xFFEDF1F5), border = Color(0xFFCCD5DF))

private val SakuraPelbeNixTheme = additionalTheme(id = PelbeNixThemeSakura, name = "さくら", mode = PelbeNixVisualTheme.SAKURA, background = Color(0xFFFFF7FA), primary = Color(0xFF392A32), primaryDeep = Color(0xFF2C1E25), muted = Color(0xFF755A68), accent = Color(0xFF9A3F64), accentSoft = Color(0xFFF8E5ED), surfaceTint = Color(0xFFFBEFF4), border = Color(0xFFE8C8D5))

private val CastlePelbeNixTheme = additionalTheme(id = PelbeNixThemeCastle, name = "ばら", mode = PelbeNixVisualTheme.CASTLE, background = Color(0xFFF5F3F2), primary = Color(0xFF262329), primaryDeep = Color(0xFF1D1A20), muted = Color(0xFF625C63), accent = Color(0xFF7A2843), accentSoft = Color(0xFFF4E7EB), surfaceTint = Color(0xFFEEECEE), border = Color(0xFFD6CFD4))

/**
 * The Desk colors are shared by DeskPelbeNixTheme and DeskSemanticColors. Changing DeskInk, for
 * example, changes the desk theme's primary, primaryDeep, border and actionSurface, and also its
 * semantic info color.
 */
val DeskInk = Color(0xFF161616)

val DeskPaper = Color(0xFFFFFDF6)

val DeskOrange = Color(0xFFF08A24)

val DeskTable = Color(0xFFF3C27C)

val DeskTableShade = Color(0xFFECB265)

val DeskNote = Color(0xFFFFE27A)

val DeskShade = Color(0xFFE9E5D8)

val DeskLeaf = Color(0xFF3F6B2F)

/**
 * Desk is the only theme here that sets surface, actionSurface and onActionSurface. Its background
 * is the table color, cards use paper, and primary and primaryDeep are both DeskInk.
 */
val DeskPelbeNixTheme = PelbeNixThemeColors(id = PelbeNixThemeDesk, name = "つくえ", mode = PelbeNixVisualTheme.DESK, background = DeskTable, backgroundBrush = SolidColor(DeskTable), primary = DeskInk, primaryDeep = DeskInk, muted = Color(0xFF55524A), accent = DeskOrange, accentSoft = DeskNote, surfaceTint = Color(0xFFF6EFE0), border = DeskInk, danger = Color(0xFFB0391F), success = DeskLeaf, mascotVariation = "WaDailyマーク", subtleDecorations = emptyList(), optionalAnimations = emptyList(), surface = DeskPaper, actionSurface = DeskInk, onActionSurface = DeskPaper)

/**
 * List order is the order themes are offered. The custom entry is built once, at load, from
 * defaultCustomThemeConfig, so it never reflects a user's custom colors; use pelbeNixThemeById for
 * those.
 */
val PelbeNixThemeDefinitions: List<PelbeNixThemeColors> = listOf(SeasidePelbeNixTheme, MikanPelbeNixTheme, DeskPelbeNixTheme, SlatePelbeNixTheme, SakuraPelbeNixTheme, CastlePelbeNixTheme, resolveCustomTheme(defaultCustomThemeConfig))

/**
 * Composable code that reads this with no provider above it gets the desk theme. Because it is a
 * static local, a new provided value recomposes the whole subtree under the provider.
 */
val LocalPelbeNixTheme = staticCompositionLocalOf { DeskPelbeNixTheme }

/**
 * Besides Seaside, the Slate, Sakura, Castle and Custom themes use this set as a base through
 * copy, so editing it changes all of them.
 */
private val SeasideSemanticColors = PelbeNixSemanticColors(info = Color(0xFF176E91), infoSoft = Color(0xFFE4F3F8), caution = Color(0xFF875C13), cautionSoft = Color(0xFFFBF2DE), positive = Color(0xFF23714D), positiveSoft = Color(0xFFEAF4EE), critical = Color(0xFFB33D3A), criticalSoft = Color(0xFFFBEDEB))

/**
 * Mikan's info color is the same orange as its accent.
 */
private val MikanSemanticColors = PelbeNixSemanticColors(info = Color(0xFFBB4F00), infoSoft = Color(0xFFFFF5E8), caution = Color(0xFF875C13), cautionSoft = Color(0xFFFBF2DE), positive = Color(0xFF23714D), positiveSoft = Color(0xFFEAF4EE), critical = Color(0xFFB33D3A), criticalSoft = Color(0xFFFBEDEB))

/**
 * Desk's info colors are its ink and note colors, not a blue.
 */
private val DeskSemanticColors = PelbeNixSemanticColors(info = DeskInk, infoSoft = DeskNote, caution = Color(0xFF7A4E00), cautionSoft = Color(0xFFFFF0C2), positive = DeskLeaf, positiveSoft = Color(0xFFE6EFD9), critical = Color(0xFFB0391F), criticalSoft = Color(0xFFFBE4DC))

val PelbeNixThemeColors.isDesk: Boolean
    get() = mode == PelbeNixVisualTheme.DESK

/**
 * This `when` is an expression over the enum with no else, so a new PelbeNixVisualTheme value will
 * not compile until it gets a branch here.
 */
val PelbeNixThemeColors.semantic: PelbeNixSemanticColors
    get() = when (mode) {
        PelbeNixVisualTheme.SEASIDE -> SeasideSemanticColors
        PelbeNixVisualTheme.MIKAN -> MikanSemanticColors
        PelbeNixVisualTheme.DESK -> DeskSemanticColors
        // 追加・カスタムテーマは うみ の配色を基に、先頭の2色だけテーマの accent / accentSoft に差し替える。
        PelbeNixVisualTheme.SLATE, PelbeNixVisualTheme.SAKURA, PelbeNixVisualTheme.CASTLE, PelbeNixVisualTheme.CUSTOM -> SeasideSemanticColors.copy(info = accent, infoSoft = accentSoft)
    }

/**
 * For "custom", this builds a new theme from the given config on every call; with no config it
 * uses defaultCustomThemeConfig. For any other id, such as "mikan", it returns the first matching
 * list entry. An unknown id such as "ocean" falls back to desk.
 */
fun pelbeNixThemeById(id: String, custom: CustomThemeConfig = defaultCustomThemeConfig): PelbeNixThemeColors = if (id == PelbeNixThemeCustom) resolveCustomTheme(custom) else PelbeNixThemeDefinitions.firstOrNull { it.id == id } ?: DeskPelbeNixTheme

/**
 * 保存されたテーマID を解決する。定義済みのIDはそのまま返し、
 * 未定義・未設定は「つくえ」（[PelbeNixThemeDesk]）にする。
 */
fun resolvePelbeNixThemeId(savedThemeId: String?): String = when {
    // A saved id is kept only if some entry in PelbeNixThemeDefinitions has exactly that id. Null,
    // unknown or renamed ids all become the desk id.
    savedThemeId != null && PelbeNixThemeDefinitions.any { it.id == savedThemeId } -> savedThemeId
    else -> PelbeNixThemeDesk
}
