package com.example.wakayamaportal.media_summary_v2

/** Shared trackers for cleanup work on jobs and on audio. */
object SummaryCleanupWorkRegistry {
    /**
     * Separate trackers keep job cleanup and audio cleanup apart.
     */
    val jobs = ActiveCleanupWork()
    val audio = ActiveCleanupWork()
}
