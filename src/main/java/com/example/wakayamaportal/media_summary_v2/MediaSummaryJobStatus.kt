package com.example.wakayamaportal.media_summary_v2

/**
 * Names are persisted in job JSON and matched when it is loaded back.
 */
enum class MediaSummaryJobStatus {
    QUEUED,
    PREPARING,
    TRANSCRIBING,
    SUMMARIZING,
    SAVING_NOTE,
    COMPLETED,
    FAILED,
    CANCELLED
}
