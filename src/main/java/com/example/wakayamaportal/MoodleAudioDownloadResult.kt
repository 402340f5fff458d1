/*
 * Holds the message, the optional full file and the chunk files that a download returns.
 */
package com.example.wakayamaportal

import java.io.File

data class MoodleAudioDownloadResult(
    val message: String,
    val fullFile: File?,
    val chunkFiles: List<File>
)
