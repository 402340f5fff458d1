/*
 * Maps a file's extension, ignoring case, to an audio MIME type, and any unlisted or missing
 * extension falls back to audio/mp4.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.File
import java.util.Locale

internal fun File.transcriptionMimeType(): String =
    when (extension.lowercase(Locale.ROOT)) {
        "mp3", "mpga" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "aac" -> "audio/aac"
        "ogg" -> "audio/ogg"
        "flac" -> "audio/flac"
        "webm" -> "audio/webm"
        else -> "audio/mp4"
    }
