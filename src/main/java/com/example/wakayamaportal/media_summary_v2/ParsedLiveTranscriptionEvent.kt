/*
 * Holds one parsed live transcription event; every field defaults to absent or false.
 */
package com.example.wakayamaportal.media_summary_v2

data class ParsedLiveTranscriptionEvent(
    val setupComplete: Boolean = false,
    val interimText: String? = null,
    val finalText: String? = null,
    val generationComplete: Boolean = false,
    val goAwayTimeLeft: String? = null
)
