/*
 * Immutable view of live transcription: mode, connection and status text, finished lines and
 * pending interim text.
 */
package com.example.wakayamaportal.media_summary_v2

internal data class LiveTranscriptSnapshot(
    val mode: RecordingTranscriptionMode = RecordingTranscriptionMode.OFF,
    val connectionState: String = "",
    val statusMessage: String = "",
    val lines: List<LiveTranscriptLine> = emptyList(),
    val interimText: String = ""
)
