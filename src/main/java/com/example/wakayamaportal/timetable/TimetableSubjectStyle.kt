/*
 * Groups a list of Compose colors with one text color; data-class equality compares both fields.
 */
package com.example.wakayamaportal.timetable

import androidx.compose.ui.graphics.Color

data class TimetableSubjectStyle(
    val colors: List<Color>,
    val textColor: Color,
)
