/*
 * Rebuilds recording file lists from stored paths, reads start times from file names, and formats
 * durations and sizes.
 */
package com.example.wakayamaportal.study

import java.io.File
import java.util.Locale

/**
 * Keeps only non-empty .m4a files that sit directly inside directory, compared by canonical path.
 * Input order is kept and duplicates are dropped.
 */
fun restoreRecordingFiles(directory: File, paths: List<String>): List<File> {
    val root = directory.canonicalFile
    return paths
        .mapNotNull { path ->
            runCatching { File(path).canonicalFile }.getOrNull()
        }
        .filter { file ->
            file.parentFile == root &&
                    file.extension == "m4a" &&
                    file.isFile &&
                    file.length() > 0L
        }
        .distinctBy { it.path }
}

/**
 * For example, lecture_1700_part2.m4a gives 1700, and any other name pattern gives null.
 */
fun recordingTimestampFromName(file: File): Long? =
    Regex("""lecture_(\d+)_part\d+\.m4a""")
        .matchEntire(file.name)
        ?.groupValues
        ?.getOrNull(1)
        ?.toLongOrNull()

fun formatRecordingDuration(seconds: Long): String {
    val minutes = seconds / 60L
    val remainingSeconds = seconds % 60L
    // 125 seconds gives 02:05. Minutes are not capped, so 3600 gives 60:00.
    return String.format("%02d:%02d", minutes, remainingSeconds)
}

fun formatRecordingBytes(bytes: Long): String {
    if (bytes < 1024L) return "${bytes}B"
    val kb = bytes / 1024.0
    if (kb < 1024.0) return String.format(Locale.US, "%.1fKB", kb)
    val mb = kb / 1024.0
    return String.format(Locale.US, "%.1fMB", mb)
}
