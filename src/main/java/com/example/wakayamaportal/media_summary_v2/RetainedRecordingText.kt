/*
 * Pairs a recording file with its kept text, with value equality.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.File

internal data class RetainedRecordingText(
    val audio: File,
    val text: String
)
