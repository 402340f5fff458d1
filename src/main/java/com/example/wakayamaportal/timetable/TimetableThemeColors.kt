package com.example.wakayamaportal.timetable

import androidx.compose.ui.graphics.Color

/**
 * Data class equality compares every field, list contents included, so two themes match only when
 * all colors agree.
 */
data class TimetableThemeColors(
    val isMikan: Boolean,
    val background: Color,
    val panel: Color,
    val line: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val hero: List<Color>,
    val gridSurface: Color,
    val gridHeader: Color,
    val gridSubtle: Color,
    val emptyCell: Color,
    val emptyBorder: Color,
    val quarterSelectedBg: Color,
    val quarterSelectedText: Color,
    val quarterIdleBg: Color,
    val quarterIdleText: Color,
    val periodBg: Color,
    val periodText: Color,
    val remoteSubject: List<Color>,
    val languageSubject: List<Color>,
    val analyticSubject: List<Color>,
    val defaultSubject: List<Color>,
    val subjectText: Color = Color.White,
)
