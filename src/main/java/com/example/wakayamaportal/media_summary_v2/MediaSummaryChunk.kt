/*
 * Holds one time slice of a media summary job's audio, along with its transcription and summary
 * progress, and converts it to and from an org.json object for storage. toJson and fromJson use
 * the same keys. fromJson fills any missing field with a default instead of failing, so a partial
 * record still loads.
 */
package com.example.wakayamaportal.media_summary_v2

import org.json.JSONObject

data class MediaSummaryChunk(
    val jobId: String,
    val chunkIndex: Int,
    val startMs: Long,
    val endMs: Long,
    val audioFilePath: String,
    val status: MediaSummaryChunkStatus,
    val transcript: String,
    val summary: String,
    val retryCount: Int,
    val summaryRetryCount: Int,
    val errorMessage: String,
    val hasTranscriptionAttempt: Boolean = false
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("jobId", jobId)
        put("chunkIndex", chunkIndex)
        put("startMs", startMs)
        put("endMs", endMs)
        put("audioFilePath", audioFilePath)
        // Stored by enum name so that valueOf in fromJson can read it back.
        put("status", status.name)
        put("transcript", transcript)
        put("summary", summary)
        put("retryCount", retryCount)
        put("summaryRetryCount", summaryRetryCount)
        put("errorMessage", errorMessage)
        put("hasTranscriptionAttempt", hasTranscriptionAttempt)
    }

    companion object {
        fun fromJson(json: JSONObject): MediaSummaryChunk = MediaSummaryChunk(
            jobId = json.optString("jobId"),
            chunkIndex = json.optInt("chunkIndex"),
            startMs = json.optLong("startMs"),
            endMs = json.optLong("endMs"),
            audioFilePath = json.optString("audioFilePath"),
            status = runCatching {
                // valueOf throws on an empty or unknown name, and runCatching turns that into
                // QUEUED, so an unreadable status puts the chunk back in the queue.
                MediaSummaryChunkStatus.valueOf(json.optString("status"))
            }.getOrDefault(MediaSummaryChunkStatus.QUEUED),
            transcript = json.optString("transcript"),
            summary = json.optString("summary"),
            retryCount = json.optInt("retryCount"),
            summaryRetryCount = json.optInt("summaryRetryCount"),
            errorMessage = json.optString("errorMessage"),
            hasTranscriptionAttempt = json.optBoolean(
                "hasTranscriptionAttempt",
                json.optInt("retryCount") > 0 ||
                    json.optString("status") in setOf("TRANSCRIBING", "FAILED", "TRANSCRIBED")
            )
        )
    }
}
