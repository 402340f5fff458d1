/*
 * Groups the colour strings and the dark and desk flags that style the sheet; only foreground,
 * border and accent must be given.
 */
package com.example.wakayamaportal

data class MoodleMediaSummarySheetTheme(
    val foreground: String,
    val border: String,
    val accent: String,
    val surface: String = "#FFFFFF",
    val softSurface: String = "#F5FDFF",
    val muted: String = "#6E8491",
    val critical: String = "#B3261E",
    val actionSurface: String = accent,
    val onActionSurface: String = "#FFFFFF",
    val isDark: Boolean = false,
    val isDesk: Boolean = false,
)
