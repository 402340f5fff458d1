/*
 * Immutable set of colour strings and flags describing a browser chrome theme. actionSurface
 * defaults to accent unless it is given.
 */
package com.example.wakayamaportal

data class BrowserChromeTheme(
    val background: String,
    val foreground: String,
    val border: String,
    val accent: String,
    val accentSoft: String,
    val isDark: Boolean = false,
    val surface: String = "#FFFFFF",
    val muted: String = "#6E8491",
    val actionSurface: String = accent,
    val onActionSurface: String = "#FFFFFF",
    val critical: String = "#B3261E",
    val isDesk: Boolean = false,
)
