/*
 * Pairs a PelbeNixNativeWeight with the Typeface held for it.
 */
package com.example.wakayamaportal.ui.theme

import android.graphics.Typeface

internal data class AppliedNativeFont(
    val weight: PelbeNixNativeWeight,
    val typeface: Typeface
)
