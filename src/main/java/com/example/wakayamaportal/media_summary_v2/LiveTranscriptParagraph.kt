/*
 * A transcript span with start and end times, text and source.
 */
package com.example.wakayamaportal.media_summary_v2

data class LiveTranscriptParagraph(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val source: String,
)
