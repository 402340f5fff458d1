/*
 * Single-method contract that turns one audio file, its title and chunk index into transcript
 * text.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.File

interface TranscriptionClient {
    fun transcribe(audioFile: File, title: String, chunkIndex: Int): String
}
