/*
 * Pairs a transcript body with an optional header that may be null.
 */
package com.example.wakayamaportal.media_summary_v2

internal data class TranscriptSection(
    val header: String?,
    val body: String
)
