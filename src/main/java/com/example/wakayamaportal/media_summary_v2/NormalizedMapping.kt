/*
 * Holds a text string with an integer array of positions.
 */
package com.example.wakayamaportal.media_summary_v2

internal data class NormalizedMapping(
    val text: String,
    val positions: IntArray
)
