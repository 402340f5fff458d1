/*
 * Saves a finished media summary job as one study note, at most once per job. If the job already
 * has a noteId, the stored note is returned. If that note is gone, an error is thrown and no new
 * note is made. Otherwise a copy of the summary JSON gets the title, course name and transcript
 * and is saved with a stableId built from the jobId. Repeated saves of the same job therefore pass
 * the same id.
 */
package com.example.wakayamaportal.media_summary_v2

import android.content.Context

import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteStore

import java.util.UUID

import kotlin.ranges.coerceAtLeast

import org.json.JSONObject

class StudyNoteSink(private val context: Context) {

    fun saveOnce(
        job: MediaSummaryJob,
        summaryJson: JSONObject,
        transcript: String,
        chunkCount: Int,
    ): StudyNote {
        val store = StudyNoteStore(context)
        val sourceUrl = stableSourceUrl(job)
        // A note saved earlier for this job is returned instead of creating another one.
        job.noteId.takeIf { it.isNotBlank() }?.let { noteId ->
            return store.loadNote(noteId)
                ?: error("以前保存したノートが見つかりません。自動で作り直さず、要約を保持しています。")
        }
        // A name-based UUID, so the same jobId always gives the same requestId.
        val requestId = UUID.nameUUIDFromBytes("media_summary_v2:${job.jobId}".toByteArray()).toString()
        // The copy is made through a string, so the puts below leave the caller's summaryJson
        // unchanged.
        val enriched = JSONObject(summaryJson.toString())
        // The title comes from the job title, then the summary's own title, then the default.
        enriched.put("title", job.title.ifBlank { enriched.optString("title").ifBlank { "音声要約" } })
        enriched.put("course_name", enriched.optString("course_name").ifBlank { job.courseName })
        enriched.put("transcript", transcript)
        return store.saveFromAi(
            noteJson = enriched,
            pageTitle = job.title.ifBlank { enriched.optString("title").ifBlank { "音声要約" } },
            pageUrl = sourceUrl,
            fallbackCourseName = job.courseName,
            // One recording or file is one source, however many chunks it was cut into.
            videoCount = 1,
            audioDeleted = false,
            initialMemo = job.initialMemo,
            noteType = when (job.sourceType) {
                MediaSummarySourceType.RECORDING -> "recording"
                MediaSummarySourceType.MOODLE_AUDIO -> "moodle_audio"
                MediaSummarySourceType.PICKED_FILE -> "picked_file"
            },
            stableId = requestId,
        )
    }

    private fun stableSourceUrl(job: MediaSummaryJob): String {
        // A job without a source URL gets a per-job pseudo URL, so the note's page URL is never
        // blank.
        return job.sourceUrl.ifBlank { "media_summary_v2:${job.jobId}" }
    }
}
