/*
 * Pairs a chunk file with its start and end times in milliseconds.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.File

data class PreparedChunk(
    val file: File,
    val startMs: Long,
    val endMs: Long
)
