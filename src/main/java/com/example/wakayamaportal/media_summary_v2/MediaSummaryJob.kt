/*
 * Holds one summary job and converts it to and from JSON. toJson writes every field under its own
 * name, with enums stored by name and sourcePaths as an array. fromJson reads the fields back
 * leniently, so a partial file still yields a job instead of throwing.
 */
package com.example.wakayamaportal.media_summary_v2

import org.json.JSONArray
import org.json.JSONObject

/** 要約ジョブ1件。MediaSummaryJobStore が job.json として保存する。 */
data class MediaSummaryJob(
    val jobId: String,
    val sourceType: MediaSummarySourceType,
    val sourcePaths: List<String>,
    val title: String,
    val courseName: String,
    val sourceUrl: String,
    val initialMemo: String,
    val status: MediaSummaryJobStatus,
    val createdAt: Long,
    val updatedAt: Long,
    val totalDurationMs: Long,
    val transcriptPath: String,
    val summaryPath: String,
    val noteId: String,
    val errorMessage: String,
    val thinkingLevel: String = ""
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("jobId", jobId)
        put("sourceType", sourceType.name)
        put("sourcePaths", JSONArray(sourcePaths))
        put("title", title)
        put("courseName", courseName)
        put("sourceUrl", sourceUrl)
        put("initialMemo", initialMemo)
        put("status", status.name)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        put("totalDurationMs", totalDurationMs)
        put("transcriptPath", transcriptPath)
        put("summaryPath", summaryPath)
        put("noteId", noteId)
        put("errorMessage", errorMessage)
        put("thinkingLevel", thinkingLevel)
    }

    companion object {
        fun fromJson(json: JSONObject): MediaSummaryJob {
            // A missing array is treated as empty. Blank entries are dropped on load, so blank
            // paths written by toJson do not come back.
            val paths = json.optJSONArray("sourcePaths") ?: JSONArray()
            return MediaSummaryJob(
                jobId = json.optString("jobId"),
                sourceType = runCatching {
                    // An unknown or missing type name falls back to PICKED_FILE instead of
                    // throwing.
                    MediaSummarySourceType.valueOf(json.optString("sourceType"))
                }.getOrDefault(MediaSummarySourceType.PICKED_FILE),
                sourcePaths = (0 until paths.length()).map { paths.optString(it) }.filter { it.isNotBlank() },
                title = json.optString("title"),
                courseName = json.optString("courseName"),
                sourceUrl = json.optString("sourceUrl"),
                initialMemo = json.optString("initialMemo"),
                status = runCatching {
                    // An unknown or missing status name loads as FAILED, so an unreadable job
                    // never comes back as queued or in progress.
                    MediaSummaryJobStatus.valueOf(json.optString("status"))
                }.getOrDefault(MediaSummaryJobStatus.FAILED),
                createdAt = json.optLong("createdAt"),
                updatedAt = json.optLong("updatedAt"),
                totalDurationMs = json.optLong("totalDurationMs"),
                transcriptPath = json.optString("transcriptPath"),
                summaryPath = json.optString("summaryPath"),
                noteId = json.optString("noteId"),
                errorMessage = json.optString("errorMessage"),
                thinkingLevel = json.optString("thinkingLevel")
            )
        }
    }
}
