/*
 * Holds one immutable snapshot of what the media summary sheet shows: active job progress, the
 * latest failure, completion and title candidates.
 */
package com.example.wakayamaportal

data class MoodleMediaSummarySheetState(
    val message: String?,
    val theme: MoodleMediaSummarySheetTheme,
    val activeJobStatusText: String?,
    val activeJobProgress: Int,
    val activeJobIndeterminate: Boolean,
    val latestFailedError: String?,
    val hasCompletedJob: Boolean,
    val completedNoteId: String? = null,
    val titleCandidateText: String?,
    val candidateCount: Int,
    val processingCandidateType: MoodleVideoCandidateType?,
)
