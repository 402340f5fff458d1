/*
 * Picks which stored Moodle audio summary job the UI should show as running, latest or latest
 * completed, and maps each job status to a Japanese label and a fixed percentage. Every query goes
 * through jobs(), which opens a new job store, runs its Moodle audio cleanup, keeps only Moodle
 * audio jobs, and passes each one through the enqueuer's work-state reconciliation and then a
 * saved-note check. That check marks an active job as completed when a study note already exists
 * for it and writes the change back to the store.
 */
package com.example.wakayamaportal

import android.content.Context
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJob
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStatus
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStore
import com.example.wakayamaportal.media_summary_v2.MediaSummarySourceType
import com.example.wakayamaportal.media_summary_v2.MediaSummaryV2Enqueuer
import com.example.wakayamaportal.study.StudyNoteStore
import java.security.MessageDigest

class MoodleMediaSummaryJobSupport(
    private val context: Context,
) {
    private val appContext = context.applicationContext

    /**
     * Returns the most recently updated active job, or null; because the test is >=, an active and
     * a completed job both updated at 100 give null.
     */
    fun activeJob(): MediaSummaryJob? {
        val jobs = jobs()
        val latestCompleted = jobs
            .filter { it.status == MediaSummaryJobStatus.COMPLETED }
            .maxByOrNull { it.updatedAt }
        val latestActive = jobs
            .filter { it.status in ACTIVE_STATUSES }
            .maxByOrNull { it.updatedAt }
        // An active job is hidden once a job completed after it or its note already exists.
        if (latestActive != null && latestCompleted != null && latestCompleted.updatedAt >= latestActive.updatedAt) {
            return null
        }
        // A nonblank id means a note already exists for this job, found either by its id or by its
        // URL hash.
        if (latestActive != null && savedNoteIdForJob(latestActive).isNotBlank()) {
            return null
        }
        return latestActive
    }

    fun latestJob(): MediaSummaryJob? {
        return jobs().maxByOrNull { it.updatedAt }
    }

    fun latestCompletedJob(): MediaSummaryJob? {
        return jobs()
            .filter { it.status == MediaSummaryJobStatus.COMPLETED }
            .maxByOrNull { it.updatedAt }
    }

    fun statusText(job: MediaSummaryJob): String {
        return when (job.status) {
            MediaSummaryJobStatus.QUEUED -> "待機中"
            MediaSummaryJobStatus.PREPARING -> "音声を準備中"
            MediaSummaryJobStatus.TRANSCRIBING -> "文字起こし中"
            MediaSummaryJobStatus.SUMMARIZING -> "要約中"
            MediaSummaryJobStatus.SAVING_NOTE -> "学習ノートへ保存中"
            MediaSummaryJobStatus.COMPLETED -> "完了"
            MediaSummaryJobStatus.FAILED -> "失敗"
            MediaSummaryJobStatus.CANCELLED -> "停止済み"
        }
    }

    /**
     * Gives a fixed percentage for each status, so FAILED and CANCELLED show 0 rather than how far
     * the job got.
     */
    fun progress(job: MediaSummaryJob): Int {
        return when (job.status) {
            MediaSummaryJobStatus.QUEUED -> 8
            MediaSummaryJobStatus.PREPARING -> 18
            MediaSummaryJobStatus.TRANSCRIBING -> 48
            MediaSummaryJobStatus.SUMMARIZING -> 76
            MediaSummaryJobStatus.SAVING_NOTE -> 92
            MediaSummaryJobStatus.COMPLETED -> 100
            MediaSummaryJobStatus.FAILED -> 0
            MediaSummaryJobStatus.CANCELLED -> 0
        }
    }

    private fun jobs(): List<MediaSummaryJob> {
        val store = MediaSummaryJobStore(appContext)
        // Cleanup runs on every call, so it runs once per public query before jobs are loaded.
        store.cleanupMoodleAudioArtifacts()
        return store.loadJobs()
            .filter { it.sourceType == MediaSummarySourceType.MOODLE_AUDIO }
            .map { MediaSummaryV2Enqueuer.reconcileWorkState(appContext, it) }
            .map { reconcileWithSavedNote(it) }
    }

    // Marks a still-active job as completed when its study note has already been saved.
    private fun reconcileWithSavedNote(job: MediaSummaryJob): MediaSummaryJob {
        if (job.status !in ACTIVE_STATUSES) return job
        val noteId = savedNoteIdForJob(job)
        if (noteId.isBlank()) return job
        val store = MediaSummaryJobStore(appContext)
        // If the update throws, the caller still gets a COMPLETED copy held only in memory, so the
        // UI agrees with the saved note.
        return runCatching {
            val completed = store.updateJob(job.jobId) {
                it.copy(
                    status = MediaSummaryJobStatus.COMPLETED,
                    noteId = noteId,
                    errorMessage = "",
                )
            }
            store.cleanupHeavyFiles(job.jobId, appContext.filesDir)
            completed
        }.getOrDefault(
            job.copy(
                status = MediaSummaryJobStatus.COMPLETED,
                noteId = noteId,
                errorMessage = "",
            ),
        )
    }

    /**
     * Uses the id stored on the job first; otherwise it returns the id of the first note whose
     * pageUrlHash equals the hash of the source URL, or "" when the URL is blank or no note
     * matches.
     */
    private fun savedNoteIdForJob(job: MediaSummaryJob): String {
        if (job.noteId.isNotBlank()) return job.noteId
        val sourceUrl = job.sourceUrl
        if (sourceUrl.isBlank()) return ""
        val hash = hashTextSha256(sourceUrl)
        return StudyNoteStore(appContext).loadNotes().firstOrNull { it.pageUrlHash == hash }?.id.orEmpty()
    }

    private fun hashTextSha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters, and this format must
        // match pageUrlHash for the lookup to find a note.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private companion object {
        /**
         * Statuses that count as in progress; jobs in any other status pass through
         * reconcileWithSavedNote unchanged.
         */
        val ACTIVE_STATUSES = setOf(
            MediaSummaryJobStatus.QUEUED,
            MediaSummaryJobStatus.PREPARING,
            MediaSummaryJobStatus.TRANSCRIBING,
            MediaSummaryJobStatus.SUMMARIZING,
            MediaSummaryJobStatus.SAVING_NOTE,
        )
    }
}
