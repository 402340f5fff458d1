/*
 * Builds the color set for the timetable screen from the app's stored visual theme, and picks the
 * fill and text colors for each subject tile. The context overload loads the palette and hands it
 * to the palette overload. That overload starts from one of two fixed themes, replaces nearly
 * every field with palette colors, then fills the subject lists by lightening per-mode key colors
 * with paleTone against the surface color. resolveTimetableSubjectStyle reads a resolved theme and
 * returns either a user-picked color or the theme's brush for the subject's category.
 */
package com.example.wakayamaportal.timetable

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.PelbeNixVisualTheme
import com.example.wakayamaportal.ui.theme.loadPelbeNixTheme
import com.example.wakayamaportal.ui.theme.portalAccent
import com.example.wakayamaportal.ui.theme.portalBlue
import com.example.wakayamaportal.ui.theme.portalBlueDark
import com.example.wakayamaportal.ui.theme.portalBorder
import com.example.wakayamaportal.ui.theme.portalDanger
import com.example.wakayamaportal.ui.theme.portalLightBackground
import com.example.wakayamaportal.ui.theme.portalLightText
import com.example.wakayamaportal.ui.theme.portalMuted
import com.example.wakayamaportal.ui.theme.portalSecondary
import com.example.wakayamaportal.ui.theme.semantic

private const val ThemeKeyVisualTheme = "visual_theme"
private const val ThemeIdSeaside = "seaside"
private const val ThemeIdMikan = "mikan"
/**
 * Luminance floors for paleTone; the higher floor for remote subjects stops the blend sooner, so
 * remote tiles stay paler than the others.
 */
private const val SubjectLuminance = 0.74f
private const val RemoteLuminance = 0.78f

/**
 * Each subject field is a list of colors for a tile brush. subjectText defaults to text only when
 * the object is constructed; copy keeps whatever value is already stored.
 */
data class TimetableThemeColors(
    val isDark: Boolean,
    val background: Color,
    val panel: Color,
    val line: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val heroGradient: List<Color>,
    val gridSurface: Color,
    val gridHeader: Color,
    val gridSubtle: Color,
    val emptyCell: Color,
    val emptyBorder: Color,
    val chipSurface: Color,
    val chipText: Color,
    val navigationSelectedText: Color,
    val navigationText: Color,
    val navigationSurface: Color,
    val navigationTitle: Color,
    val remoteSubject: List<Color>,
    val languageSubject: List<Color>,
    val analyticSubject: List<Color>,
    val defaultSubject: List<Color>,
    val subjectText: Color = text
)

/**
 * These values are used only to build the Seaside theme below.
 */
private val AppPanel = Color(0xFFEAF2F8)
private val AppLine = portalBorder
private val AppText = portalLightText
private val AppMuted = portalMuted
private val AppBlue = Color(0xFF5F88AE)
private val AppGreen = Color(0xFF5F9692)
private val AppRed = Color(0xFFC98780)
private val AppBackground = portalLightBackground
private val AppGridSurface = Color(0xFFF2F7FB)
private val AppGridHeader = Color(0xFFFFFFFF)
private val AppGridSubtle = Color(0x66FFFFFF)
private val AppEmptyCell = Color(0xA6FFFFFF)
private val AppEmptyBorder = portalBorder.copy(alpha = 0.85f)
val AppHeroText = Color.White
val AppHeroMuted = Color.White.copy(alpha = 0.82f)
/**
 * Six labels, Monday to Saturday; Sunday has no column.
 */
val WeekdayLabels = listOf("月", "火", "水", "木", "金", "土")

/**
 * LocalTimetableTheme falls back to this theme. Inside resolveTimetableTheme, isDark is the only
 * field that survives from it, because every other field is overwritten.
 */
private val SeasideTimetableTheme = TimetableThemeColors(
    isDark = false,
    background = AppBackground,
    panel = AppPanel,
    line = AppLine,
    text = AppText,
    muted = AppMuted,
    accent = portalAccent,
    heroGradient = listOf(
        portalBlueDark.copy(alpha = 0.86f),
        portalBlue.copy(alpha = 0.79f),
        portalSecondary.copy(alpha = 0.74f)
    ),
    gridSurface = AppGridSurface,
    gridHeader = AppGridHeader,
    gridSubtle = AppGridSubtle,
    emptyCell = AppEmptyCell,
    emptyBorder = AppEmptyBorder,
    chipSurface = AppPanel,
    chipText = AppText,
    navigationSelectedText = Color.White,
    navigationText = AppMuted,
    navigationSurface = AppGridSubtle,
    navigationTitle = AppText,
    remoteSubject = listOf(Color(0xFF7C8795), Color(0xFF5A6675)),
    languageSubject = listOf(AppRed, portalDanger.copy(alpha = 0.92f)),
    analyticSubject = listOf(AppBlue, portalBlue.copy(alpha = 0.92f)),
    defaultSubject = listOf(AppGreen, portalSecondary.copy(alpha = 0.92f))
)

/**
 * Chosen as the base only for MIKAN, so isDark = true reaches resolved themes in that mode alone.
 */
private val MikanTimetableTheme = TimetableThemeColors(
    isDark = true,
    background = Color(0xFFFFFBF4),
    panel = Color(0xFFFFF3DF),
    line = Color(0xFFF1D8B8),
    text = Color(0xFF3A2A1E),
    muted = Color(0xFF806B58),
    accent = Color(0xFFFFD28A),
    heroGradient = listOf(Color(0xFF6E3A12), Color(0xFFD9771E), Color(0xFFF2A23A)),
    gridSurface = Color(0xFFFFF4E2),
    gridHeader = Color.White,
    gridSubtle = Color(0x99FFFFFF),
    emptyCell = Color(0xCCFFFFFF),
    emptyBorder = Color(0xFFF0D8B7),
    chipSurface = Color(0xFFFFF3DF),
    chipText = Color(0xFF3A2A1E),
    navigationSelectedText = Color.White,
    navigationText = Color(0xFF806B58),
    navigationSurface = Color(0x99FFFFFF),
    navigationTitle = Color(0xFF3A2A1E),
    remoteSubject = listOf(Color(0xFF8B806F), Color(0xFF63584B)),
    languageSubject = listOf(Color(0xFFD96C4A), Color(0xFFF28C28)),
    analyticSubject = listOf(Color(0xFFB96A1A), Color(0xFFE79A37)),
    defaultSubject = listOf(Color(0xFF5D7F47), Color(0xFF8A9B4A))
)

fun resolveTimetableTheme(context: Context): TimetableThemeColors =
    resolveTimetableTheme(loadPelbeNixTheme(context))

/**
 * Supplies Seaside when no provider is set. Because it is static, providing a new value recomposes
 * the whole subtree under the provider instead of only the readers.
 */
val LocalTimetableTheme = staticCompositionLocalOf {
    SeasideTimetableTheme
}

fun resolveTimetableTheme(palette: PelbeNixThemeColors): TimetableThemeColors {
    val semantic = palette.semantic
    // Palette colors replace every field except isDark and subjectText. The brushes set here are
    // overwritten again in each branch of the when below.
    val base = (if (palette.mode == PelbeNixVisualTheme.MIKAN) MikanTimetableTheme else SeasideTimetableTheme).copy(
        background = palette.background,
        panel = palette.surface,
        line = palette.border,
        text = palette.primary,
        muted = palette.muted,
        accent = semantic.info,
        heroGradient = listOf(palette.actionSurface, palette.actionSurface),
        gridSurface = palette.surfaceTint,
        gridHeader = palette.surface,
        gridSubtle = palette.background,
        emptyCell = palette.surface,
        emptyBorder = palette.border,
        chipSurface = semantic.infoSoft,
        chipText = semantic.info,
        navigationSelectedText = palette.surface,
        navigationText = palette.muted,
        navigationSurface = palette.background,
        navigationTitle = palette.primary,
        remoteSubject = listOf(palette.muted, palette.muted),
        languageSubject = listOf(palette.primary, palette.primary),
        analyticSubject = listOf(semantic.info, semantic.info),
        defaultSubject = listOf(palette.primaryDeep, palette.primaryDeep)
    )

    // Each subject brush becomes a flat two-stop list of one color. subjectText is set to
    // palette.primary, which replaces the base theme's original text color.
    fun paleSubjects(remote: Color, language: Color, analytic: Color, general: Color): TimetableThemeColors =
        base.copy(
            remoteSubject = listOf(remote, remote),
            languageSubject = listOf(language, language),
            analyticSubject = listOf(analytic, analytic),
            defaultSubject = listOf(general, general),
            subjectText = palette.primary
        )

    // Remote uses the stricter RemoteLuminance floor and the other three use the default
    // SubjectLuminance. The paper is the palette surface unless a caller passes another color.
    fun keyed(keys: SubjectKeys, paper: Color = palette.surface): TimetableThemeColors =
        paleSubjects(
            paleTone(keys.remote, paper, RemoteLuminance),
            paleTone(keys.language, paper),
            paleTone(keys.analytic, paper),
            paleTone(keys.general, paper)
        )

    // Every branch goes through paleSubjects, so subjectText is always set; MIKAN and DESK then
    // override it again.
    return when (palette.mode) {
        PelbeNixVisualTheme.SEASIDE -> keyed(SeasideKeys)
        PelbeNixVisualTheme.MIKAN -> keyed(MikanKeys).copy(subjectText = Color(0xFF613B1D))
        PelbeNixVisualTheme.SLATE -> keyed(SlateKeys)
        PelbeNixVisualTheme.SAKURA -> keyed(SakuraKeys)
        PelbeNixVisualTheme.CASTLE -> keyed(CastleKeys)
        // DESK also replaces the grid, chip and navigation colors with palette tints and a
        // near-black ink. The chip gets a dark surface and surface-colored text.
        PelbeNixVisualTheme.DESK -> {
            val deskInk = Color(0xFF161616)
            keyed(DeskKeys).copy(
                gridSurface = palette.surfaceTint,
                gridSubtle = palette.surfaceTint,
                emptyCell = palette.surface,
                emptyBorder = Color(0xFF161616).copy(alpha = 0.16f),
                chipSurface = Color(0xFF161616),
                chipText = palette.surface,
                navigationSurface = palette.surfaceTint,
                subjectText = deskInk
            )
        }
        // CUSTOM skips paleTone. It mixes only 8% or 12% of the accent into the soft or tinted
        // color, so the tiles stay close to the palette's light tones.
        PelbeNixVisualTheme.CUSTOM -> paleSubjects(
            palette.surfaceTint,
            lerp(palette.accentSoft, palette.accent, 0.08f),
            lerp(palette.surfaceTint, palette.accent, 0.12f),
            palette.accentSoft
        )
    }
}

/**
 * Strong key colors per category, one per tile type. paleTone moves the paper color toward them
 * and does not use them directly.
 */
data class SubjectKeys(
    val remote: Color,
    val language: Color,
    val analytic: Color,
    val general: Color
)

val SeasideKeys = SubjectKeys(
    remote = Color(0xFF2E86AB),
    language = Color(0xFFD49A5A),
    analytic = Color(0xFF3F8F6A),
    general = Color(0xFF7C8795)
)

val MikanKeys = SubjectKeys(
    remote = Color(0xFFF08A24),
    language = Color(0xFFE0613A),
    analytic = Color(0xFF6B9A3A),
    general = Color(0xFF8B806F)
)

val DeskKeys = SubjectKeys(
    remote = Color(0xFFFFD84A),
    language = Color(0xFFF08A24),
    analytic = Color(0xFF3F6B2F),
    general = Color(0xFF8A877E)
)

val SlateKeys = SubjectKeys(
    remote = Color(0xFF355C86),
    language = Color(0xFFC9A94A),
    analytic = Color(0xFF7A6AA8),
    general = Color(0xFF7D8590)
)

val SakuraKeys = SubjectKeys(
    remote = Color(0xFFD9718F),
    language = Color(0xFF8E6CB0),
    analytic = Color(0xFF6FA35A),
    general = Color(0xFF8C8288)
)

val CastleKeys = SubjectKeys(
    remote = Color(0xFFA8324F),
    language = Color(0xFF7D5A9E),
    analytic = Color(0xFF4F7F5A),
    general = Color(0xFF857D84)
)

// 紙色からキー色へ、輝度が目標を上回る範囲でどこまで寄せられるかを二分探索で求める。
fun paleTone(key: Color, paper: Color, target: Float = SubjectLuminance): Color {
    /**
     * If the paper is already at or below the target, no blend can pass the test below, so the
     * paper comes back unchanged.
     */
    if (paper.luminance() <= target) return paper
    var lo = 0f
    var hi = 1f
    /**
     * Each pass halves the range [lo, hi], so after 24 passes the range is 2^-24 wide. lo only
     * ever moves to a fraction whose blend was brighter than the target.
     */
    repeat(24) {
        val mid = (lo + hi) / 2f
        // Worked example: with paper luminance 0.95 and target 0.74, the first mid is 0.5. If the
        // blend at 0.5 is still above 0.74, lo becomes 0.5 and the search continues toward the
        // key.
        if (lerp(paper, key, mid).luminance() > target) lo = mid else hi = mid
    }
    /**
     * Returning lo rather than mid keeps a fraction that passed the check, or 0 (the paper itself)
     * if none did. If the key itself is brighter than the target, lo approaches 1 and the result
     * approaches the key.
     */
    return lerp(paper, key, lo)
}

fun resolveTimetableSubjectStyle(
    subject: Subject,
    theme: TimetableThemeColors,
    selectedColor: Long?
): TimetableSubjectStyle {
    // A user-chosen color, given as a packed ARGB Long, overrides the category rules. It is drawn
    // as a flat two-stop brush with white text, whatever the theme.
    if (selectedColor != null) {
        return TimetableSubjectStyle(
            colors = listOf(Color(selectedColor), Color(selectedColor)),
            textColor = Color.White
        )
    }
    val title = subject.title
    // The checks run in order. A remote subject always gets the remote brush, and a title that
    // matches both word groups takes the language brush. The single-character term in the second
    // group matches any title that contains that character.
    val brush = when {
        subject.isRemote -> theme.remoteSubject
        title.contains("英語") ||
            title.contains("中国語") ||
            title.contains("韓国語") ||
            title.contains("ドイツ語") ||
            title.contains("フランス語") ||
            title.contains("スペイン語") ||
            title.contains("留学") ||
            title.contains("ワークショップ") -> theme.languageSubject
        title.contains("経営") ||
            title.contains("会計") ||
            title.contains("簿記") ||
            title.contains("経済") ||
            title.contains("マーケティ") ||
            title.contains("キャリア") ||
            title.contains("基礎演習") ||
            title.contains("情報") ||
            title.contains("データサイエンス") ||
            title.contains("法") ||
            title.contains("リテラシー") -> theme.analyticSubject
        else -> theme.defaultSubject
    }
    // For this path the text color always comes from the theme; only the user-color path forces
    // white.
    return TimetableSubjectStyle(
        colors = brush,
        textColor = theme.subjectText
    )
}
