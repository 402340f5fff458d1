/*
 * One transcript line with its start time; id and source get defaults.
 */
package com.example.wakayamaportal.media_summary_v2

import java.util.UUID

data class LiveTranscriptLine(
    val id: String = UUID.randomUUID().toString(),
    val startMs: Long,
    val text: String,
    val source: String = "realtime",
)
