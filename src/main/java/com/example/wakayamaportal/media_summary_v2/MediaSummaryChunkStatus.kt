/*
 * States of a chunk's transcription step, persisted by enum name.
 */
package com.example.wakayamaportal.media_summary_v2

enum class MediaSummaryChunkStatus {
    QUEUED,
    TRANSCRIBING,
    TRANSCRIBED,
    FAILED
}
