/*
 * A fixed set of seven visual theme constants, including CUSTOM.
 */
package com.example.wakayamaportal.ui.theme

enum class PelbeNixVisualTheme { SEASIDE, MIKAN, SLATE, SAKURA, CASTLE, DESK, CUSTOM }
