/*
 * Removes a finished media-summary job from the list, or deletes saved recordings, but first saves
 * any transcript text tied to that audio into a study note. Both public methods hold the
 * SegmentOperations lock for the whole sequence. They check that no segment operation or recording
 * is running and that no job or audio file still has registry entries or unfinished WorkManager
 * work, then build a plan with SummaryAudioDeletion. preserveLocalText must succeed before
 * anything is dismissed or deleted, because it throws to stop the sequence.
 */
package com.example.wakayamaportal.media_summary_v2

import android.content.Context
import androidx.work.WorkManager
import com.example.wakayamaportal.study.RecordingFilesRepository
import com.example.wakayamaportal.study.StudyNoteStore
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class SummaryItemCleanup(context: Context) {

    private val app = context.applicationContext
    private val store = MediaSummaryJobStore(app)
    private val workManager = WorkManager.getInstance(app)
    /**
     * A job counts as finished only in these statuses; checkJobIdle rejects every other status.
     */
    private val terminal = setOf(
        MediaSummaryJobStatus.COMPLETED,
        MediaSummaryJobStatus.FAILED,
        MediaSummaryJobStatus.CANCELLED
    )

    /**
     * Failed checks throw instead of returning a failed Result, so the returned Result reflects
     * only the notification cancel at the end.
     */
    fun dismissJob(
        expected: MediaSummaryJob,
        deleteAudio: Boolean,
        recordingActive: () -> Boolean
    ): Result<Unit> = synchronized(SegmentOperations) {
        checkIdle(recordingActive)
        val job = store.loadJob(expected.jobId)
            ?: error("処理が見つかりません。")
        // The stored job must equal the caller's snapshot, so a job that changed since the list
        // was shown stops the dismissal.
        if (job != expected) error("処理の状態が変わりました。一覧を開き直してください。")
        checkJobIdle(job)

        if (deleteAudio) {
            // The third argument is the set of canonical audio paths used by every other stored
            // job, so plan sees which files are shared.
            val plan = SummaryAudioDeletion.plan(
                app.filesDir,
                audioPaths(job).map(::File),
                store.loadJobs()
                    .filter { it.jobId != job.jobId }
                    .flatMap(::audioPaths)
                    .map { File(it).canonicalPath }
                    .toSet()
            )
            plan.forEach(::checkAudioIdle)
            // Idle is checked again after each slower step, so a recording or segment operation
            // that started in the meantime stops the sequence before any file goes.
            checkIdle(recordingActive)
            preserveLocalText(plan, listOf(job), job)
            checkIdle(recordingActive)
            SummaryAudioDeletion.execute(plan) { store.dismissFromList(job) }
        } else {
            // This plan passes no other-job paths and is never executed; it only picks the files
            // to check and whose text is kept before the job is dismissed.
            val plan = SummaryAudioDeletion.plan(
                app.filesDir,
                audioPaths(job).map(::File),
                emptySet()
            )
            plan.forEach(::checkAudioIdle)
            preserveLocalText(plan, listOf(job), job)
            checkIdle(recordingActive)
            store.dismissFromList(job)
        }

        // Only the notification cleanup is allowed to fail without aborting the dismissal.
        runCatching {
            MediaSummaryNotificationHelper(app).cancel(job.jobId)
        }
    }

    fun deleteSavedRecording(
        requested: List<File>,
        recordingActive: () -> Boolean
    ) {
        synchronized(SegmentOperations) {
            checkIdle(recordingActive)
            val requestedPaths = requested.map { it.canonicalPath }.toSet()
            // Owners are the jobs whose source or chunk audio matches a requested canonical path.
            // No owner is allowed, but more than one stops the deletion.
            val owners = store.loadJobs().filter { job ->
                audioPaths(job).any { requestedPaths.contains(File(it).canonicalPath) }
            }
            if (owners.size > 1) {
                error("複数の要約が使っている音声のため削除できません。処理一覧から個別に確認してください。")
            }
            owners.forEach(::checkJobIdle)
            val plan = SummaryAudioDeletion.plan(
                app.filesDir,
                requested,
                emptySet()
            )
            plan.forEach(::checkAudioIdle)
            checkIdle(recordingActive)
            // With no job being dismissed, chunk transcripts and the saved full transcript are not
            // gathered; only text from SummaryLocalTextPreserver is kept.
            preserveLocalText(plan, owners, dismissing = null)
            checkIdle(recordingActive)
            SummaryAudioDeletion.execute(plan)
        }
    }

    private fun preserveLocalText(
        files: List<File>,
        owners: List<MediaSummaryJob>,
        dismissing: MediaSummaryJob? = null
    ) {
        val retained = SummaryLocalTextPreserver(app.filesDir).preserve(files, owners)
        val chunks = dismissing?.let { store.loadChunks(it.jobId) }.orEmpty()
        val accepted = dismissing?.jobId?.let {
            DurableTextFile(File(store.jobDir(it), "transcript_full.txt")).readOrNull()
        }.orEmpty()
        // Blank texts are dropped and duplicates merged. If nothing is left, the method returns
        // without saving a note.
        val expected = (
            retained.map { it.text } +
                chunks.map { it.transcript } +
                accepted
        ).filter(String::isNotBlank).distinct()
        if (expected.isEmpty()) return

        val noteStore = StudyNoteStore(app)
        // Only a dismissal looks for an earlier note. That is either the job's noteId or the id
        // saved in its recovered-id file, and the match must contain every expected text as a
        // substring.
        if (dismissing != null) {
            val candidates = listOf(
                dismissing.noteId,
                DurableTextFile(File(store.jobDir(dismissing.jobId), "recovered_note_id.txt"))
                    .readOrNull().orEmpty()
            ).filter(String::isNotBlank)
            // An existing note already holds every expected text, so nothing new is saved.
            if (candidates.any { existingId ->
                    noteStore.loadNote(existingId)
                        ?.transcript
                        ?.let { text -> expected.all { text.contains(it) } } == true
                }
            ) return
        }

        val metadata = RecordingFilesRepository(app)
            .readRecordingMetadata(files)
        // The title comes from the first owner, then from the recording metadata, then from a
        // fixed label.
        val title = owners.firstOrNull()?.title
            ?.takeIf(String::isNotBlank)
            ?: metadata?.optString("title")?.takeIf(String::isNotBlank)
            ?: "保存音声"
        val courseName = owners.firstOrNull()?.courseName
            ?.takeIf(String::isNotBlank)
            ?: metadata?.optString("courseName").orEmpty()
        // Chunk text comes first. The saved full text and each retained text are added only when
        // not already contained, each under its own header and separated by a blank line.
        val transcript = buildString {
            if (chunks.any { it.transcript.isNotBlank() }) {
                append(partialRecoveryTranscript(chunks))
            }
            if (accepted.isNotBlank() && !contains(accepted)) {
                if (isNotEmpty()) append("\n\n")
                append("【保存済み全文・完了状態未確認】\n")
                append(accepted)
            }
            retained.forEach { text ->
                if (!contains(text.text)) {
                    if (isNotEmpty()) append("\n\n")
                    append("【保存済み本文・区間未確認：${text.audio.name}】\n")
                    append(text.text)
                }
            }
        }
        // Derive a stable note id so repeated cleanups of the same source reuse one note.
        val stableId = dismissing?.let { "dismissed-job:${it.jobId}" }
            ?: files.map { it.canonicalPath }.distinct().sorted().joinToString("\n")
        // nameUUIDFromBytes gives a name-based UUID, so the same string always gives the same id.
        // Because paths are sorted, requests for b then a and for a then b both hash "a\nb".
        val noteId = UUID.nameUUIDFromBytes(
            "retained-recording-text:$stableId".toByteArray(Charsets.UTF_8)
        ).toString()
        val ai = JSONObject()
            .put("title", "【文字起こし】$title")
            .put(
                "short_summary",
                "録音の整理前に保存済みの文字起こしを残しました。AI要約は行っていません。未取得の区間の本文は含まれません。"
            )
            .put("transcript", transcript)
        val note = noteStore.saveFromAi(
            ai,
            title,
            "retained-recording-text:$noteId",
            courseName,
            maxOf(chunks.size, maxOf(retained.map { it.audio.path }.distinct().size, 1)),
            false,
            owners.firstOrNull()?.initialMemo.orEmpty(),
            "recovered_transcript",
            noteId
        )
        // The returned note must hold every expected text, and a reload must return the same
        // transcript. Otherwise the thrown error keeps the caller from deleting or dismissing
        // anything.
        val verified = expected.all(note.transcript::contains) &&
            noteStore.loadNote(noteId)?.transcript == note.transcript
        if (!verified) {
            error("文字起こしの救出ノートを確認できないため、音声の削除を中止しました。")
        }
    }

    /**
     * These paths are not canonical; callers canonicalize them where they compare them.
     */
    private fun audioPaths(job: MediaSummaryJob) =
        job.sourcePaths + store.loadChunks(job.jobId).map(MediaSummaryChunk::audioFilePath)

    private fun checkIdle(recordingActive: () -> Boolean) {
        if (SegmentOperations.state.value.busy) {
            error("文字起こしの処理が進行中です。完了を待ってください。")
        }
        if (recordingActive()) {
            error("録音を停止してから削除してください。")
        }
    }

    private fun checkJobIdle(job: MediaSummaryJob) {
        // A job still listed in SummaryCleanupWorkRegistry is rejected even when its status is
        // terminal.
        if (job.status !in terminal || SummaryCleanupWorkRegistry.jobs.contains(job.jobId)) {
            error("要約の処理中は削除できません。処理を停止してから、終了を待ってください。")
        }
        checkWorkIdle("media_summary_v2_" + job.jobId)
    }

    private fun checkAudioIdle(file: File) {
        // The registry is keyed by canonical path, while the WorkManager name uses the absolute
        // path.
        if (SummaryCleanupWorkRegistry.audio.contains(file.canonicalPath)) {
            error("この音声の文字起こしが進行中です。終了を待ってください。")
        }
        checkWorkIdle("live-transcript:" + file.absolutePath)
    }

    private fun checkWorkIdle(name: String) {
        // This waits at most 2 seconds. Any exception, a timeout included, becomes
        // IllegalStateException. An empty result passes, and any unfinished state rejects.
        val infos = try {
            workManager.getWorkInfosForUniqueWork(name).get(2, TimeUnit.SECONDS)
        } catch (e: Exception) {
            throw IllegalStateException("処理の終了を確認できませんでした。少し待ってからやり直してください。")
        }
        if (infos.any { info -> !info.state.isFinished }) {
            error("バックグラウンド処理中は削除できません。終了を待ってください。")
        }
    }

}
