/*
 * Holds a segment operation's status; the default values describe an idle state with no job.
 */
package com.example.wakayamaportal.media_summary_v2

internal data class SegmentOperationState(
    val jobId: String = "",
    val busy: Boolean = false,
    val message: String = ""
)
