package com.example.wakayamaportal.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 情報・注意・成功・危険を表す意味色と、それぞれの淡色。
 */
data class PelbeNixSemanticColors(
    val info: Color,
    val infoSoft: Color,
    val caution: Color,
    val cautionSoft: Color,
    val positive: Color,
    val positiveSoft: Color,
    val critical: Color,
    val criticalSoft: Color,
)
