/*
 * Gathers shared hub UI settings: preference names and keys, theme ids, corner shapes, fixed
 * colors, time spans and a shadow modifier, plus extension properties that map UI roles onto
 * PelbeNixThemeColors fields. The theme list, lookup, id resolution and composition local here
 * only forward to the ui.theme package. Many roles read the same base field (chipBackground,
 * badgeBackground and quickActionIconBackground all return accentSoft), so changing one base theme
 * color moves every role that reads it. Of the role colors, only the two warning colors branch on
 * isDark.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.localPelbeNixTheme
import com.example.wakayamaportal.ui.theme.portalBlueDark
import com.example.wakayamaportal.ui.theme.portalPanelAlt
import com.example.wakayamaportal.ui.theme.resolvePelbeNixThemeId
import com.example.wakayamaportal.ui.theme.seasidePelbeNixTheme
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.pelbeNixThemeById
import com.example.wakayamaportal.ui.theme.pelbeNixThemeDefinitions

const val HubUiPrefsName = "wakayama_hub_ui"
const val KeyVisualTheme = "visual_theme"
const val ThemeIdSeaside = "seaside"
const val ThemeIdMikan = "mikan"

val ScreenPadding = 16.dp
val SectionRadius = RoundedCornerShape(16.dp)
val HeroRadius = RoundedCornerShape(16.dp)
val InnerCardRadius = RoundedCornerShape(14.dp)
/**
 * A 999.dp radius is larger than half the height of any normal chip, and RoundedCornerShape caps
 * corners at the available size, so chips draw as full pills.
 */
val ChipRadius = RoundedCornerShape(999.dp)
val ButtonRadius = RoundedCornerShape(12.dp)

/** Seaside テーマのエイリアス */
val SeasideHubTheme: PelbeNixThemeColors = seasidePelbeNixTheme

val HubThemeDefinitions: List<PelbeNixThemeColors> = pelbeNixThemeDefinitions

val LocalHubTheme: ProvidableCompositionLocal<PelbeNixThemeColors> = localPelbeNixTheme

/**
 * Passes the id straight to pelbeNixThemeById, so the result for an unknown id is decided there.
 */
fun hubThemeById(id: String): PelbeNixThemeColors = pelbeNixThemeById(id)

/**
 * savedThemeId may be null, for example when no theme is stored under KeyVisualTheme.
 * resolvePelbeNixThemeId turns it into a theme id.
 */
fun resolveHubThemeId(savedThemeId: String?): String = resolvePelbeNixThemeId(savedThemeId)

/** ホーム各セクションカードの surface */
val PelbeNixThemeColors.sectionSurface: Color get() = surface

/** Chip / accent badge のソフト背景 */
val PelbeNixThemeColors.chipBackground: Color get() = accentSoft

/**
 * primaryDeep also backs purpleChipText and scheduleRouteCardText.
 */
val PelbeNixThemeColors.chipText: Color get() = primaryDeep

/** クイックアクションのアイコン背景 */
val PelbeNixThemeColors.quickActionIconBackground: Color get() = accentSoft

/**
 * These stay the same for every theme and in dark mode. SummaryWeekAmber has the same value as
 * TaskSoonAmber, and SummaryDoneTeal matches SeasideSeaGlass.
 */
val SummaryActionBlue = Color(0xFF176E91)
val SummaryWeekAmber = Color(0xFF875C13)
val SummaryDoneTeal = Color(0xFF23714D)

/** Badge のソフト背景 */
val PelbeNixThemeColors.badgeBackground: Color get() = accentSoft

val PelbeNixThemeColors.badgeText: Color get() = success

/** 紫チップの背景と文字色 */
val PelbeNixThemeColors.purpleChipBackground: Color get() = accentSoft

val PelbeNixThemeColors.purpleChipText: Color get() = primaryDeep

/**
 * A 0.14-alpha tint of success. scheduleDecorCircle2 uses the same tint, and dangerBackground uses
 * the same alpha on danger.
 */
val PelbeNixThemeColors.successLikeBackground: Color get() = success.copy(alpha = 0.14f)

val PelbeNixThemeColors.successLikeText: Color get() = success

/**
 * Dark themes take the color from semantic. Light themes use the fixed TaskSoonAmberSoft, so the
 * light warning colors do not follow the active theme.
 */
val PelbeNixThemeColors.warningBackground: Color
    get() = if (isDark) semantic.cautionSoft else TaskSoonAmberSoft

val PelbeNixThemeColors.warningText: Color
    get() = if (isDark) semantic.caution else TaskSoonAmber

val PelbeNixThemeColors.dangerBackground: Color get() = danger.copy(alpha = 0.14f)

val PelbeNixThemeColors.dangerText: Color get() = danger

/** 今日の予定カード内のサブパネル背景 */
val PelbeNixThemeColors.scheduleInnerBackground: Color get() = surfaceTint

/** 今日の予定 hero 装飾円 */
val PelbeNixThemeColors.scheduleDecorCircle1: Color get() = accentSoft

val PelbeNixThemeColors.scheduleDecorCircle2: Color get() = success.copy(alpha = 0.14f)

/** 今日の予定の runtime スタイルは [badgeBackground] / [badgeText] と同じ */
val PelbeNixThemeColors.scheduleTodayBackground: Color get() = badgeBackground
val PelbeNixThemeColors.scheduleTodayText: Color get() = badgeText

/**
 * These schedule roles read other role getters, so they change whenever those roles change.
 */
val PelbeNixThemeColors.scheduleStatusBackground: Color get() = successLikeBackground
val PelbeNixThemeColors.scheduleStatusText: Color get() = successLikeText

val PelbeNixThemeColors.schedulePeriodBackground: Color get() = chipBackground
val PelbeNixThemeColors.schedulePeriodText: Color get() = chipText

val PelbeNixThemeColors.scheduleRouteButtonText: Color get() = badgeText
val PelbeNixThemeColors.scheduleRouteCardBackground: Color get() = successLikeBackground
val PelbeNixThemeColors.scheduleRouteCardText: Color get() = primaryDeep

val PelbeNixThemeColors.scheduleIndicatorActive: Color get() = success
/**
 * The inactive indicator is accentSoft at 0.54 alpha, while the active one is full success.
 */
val PelbeNixThemeColors.scheduleIndicatorInactive: Color get() = accentSoft.copy(alpha = 0.54f)

val SeasideSeaGlass = Color(0xFF23714D)
val SeasideSeaGlassSoft = Color(0xFFEAF4EE)
val SeasideSand = Color(0xFFF1F6F8)
val SeasideMist = Color(0xFFF2F7FA)
val SeasideMistBorder = Color(0xFFD9E4EA)

val MikanLeafSoft = Color(0xFFE8F4DC)
val MikanCream = Color(0xFFFFFBF6)
val MikanCourseQuiet = Color(0xFFFFF3E3)
val MikanCourseChip = Color.White

val MikanWood = Color(0xFF71685F)
val MikanWoodSoft = Color(0xFFFFF3E3)

val TaskSoonAmber = Color(0xFF875C13)
val TaskSoonAmberSoft = Color(0xFFFBF2DE)
val TaskNeutralInk = Color(0xFF5F707C)

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms in a day; 60 × 60 × 1000 = 3,600,000 ms in an hour.
 */
const val DayMillis = 86_400_000L
const val HourMillis = 3_600_000L
const val KeySharedAiAccessRequestStudentId = "shared_ai_access_request_student_id"
const val KeyHomeAiPlusCardHidden = "home_ai_plus_card_hidden"
const val HelpHintPrefsName = "wakayama_help_hints"
const val HelpHintLectureRecorder = "lecture_recorder"
const val HelpHintQuizSupport = "quiz_support"
const val HelpHintBackup = "cloud_backup"
/**
 * Declared as a null val, so it is always null.
 */
val DebugNowOverrideMillis: Long? = null

/**
 * The caller supplies elevation and shape. Both shadow colors are portal colors at low alpha (0.10
 * ambient, 0.08 spot), which keeps the shadow faint.
 */
fun Modifier.seasideShadow(elevation: Dp, shape: Shape): Modifier =
    shadow(
        elevation = elevation,
        shape = shape,
        ambientColor = portalBlueDark.copy(alpha = 0.10f),
        spotColor = portalPanelAlt.copy(alpha = 0.08f),
    )
