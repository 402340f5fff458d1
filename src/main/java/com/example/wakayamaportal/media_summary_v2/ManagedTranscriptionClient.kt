/*
 * Client contract that extends TranscriptionClient with a managed call returning a transcript,
 * with cancellation, sleep and state-callback hooks.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.File

import org.json.JSONObject

internal interface ManagedTranscriptionClient : TranscriptionClient {
    fun transcribeManaged(
        audio: File,
        title: String,
        index: Int,
        checkCancelled: () -> Unit,
        sleep: (Long) -> Unit,
        onState: (JSONObject) -> Unit
    ): String
}
