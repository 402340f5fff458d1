/*
 * Groups saved recording files with their timing, size, part count, labels, and the status and id
 * of any media-summary job.
 */
package com.example.wakayamaportal.study

import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStatus
import java.io.File

internal data class SavedRecordingGroup(
    val files: List<File>,
    val startedAt: Long,
    val updatedAt: Long,
    val durationMs: Long,
    val bytes: Long,
    val partCount: Int,
    val title: String,
    val courseName: String,
    val jobStatus: MediaSummaryJobStatus?,
    val jobId: String?,
    val noteId: String = "",
)
