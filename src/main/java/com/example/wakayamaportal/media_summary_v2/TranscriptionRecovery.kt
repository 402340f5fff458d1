/*
 * Recovers media summary jobs whose status is FAILED or CANCELLED by restoring chunk transcripts
 * from local files, looking them up remotely or re-sending one chunk, and then saving a study
 * note. Each method that changes state first reloads the job from the store and refuses to run
 * unless its stored status is in recoverable. The result of kind decides which chunks lookup and
 * retryChunk will touch. Notes come either from a saved full summary or from a partial transcript,
 * and a marker file stops repeated partial saves.
 */
package com.example.wakayamaportal.media_summary_v2

import android.content.Context
import com.example.wakayamaportal.study.StudyNoteStore
import java.io.File
import org.json.JSONObject

class TranscriptionRecovery(private val context: Context) {
    private val store = MediaSummaryJobStore(context)

    /**
     * Keeps only jobs whose status is in recoverable; chunks below reads from the store again on
     * every call.
     */
    fun jobs(): List<MediaSummaryJob> = store.loadListedJobs()
        .filter { it.status in recoverable }

    fun chunks(job: MediaSummaryJob): List<MediaSummaryChunk> = store.loadChunks(job.jobId)

    /**
     * True when any chunk has a transcript, or when transcript_full.txt in the job directory has
     * non-blank text; a missing file counts as empty.
     */
    fun hasSavedText(job: MediaSummaryJob): Boolean =
        chunks(job).any { it.transcript.isNotBlank() } ||
            DurableTextFile(File(store.jobDir(job.jobId), "transcript_full.txt"))
                .readOrNull().orEmpty().isNotBlank()

    /**
     * Any exception from savedJobSummary becomes false, so an unreadable saved summary reports as
     * absent instead of throwing.
     */
    fun hasSavedSummary(job: MediaSummaryJob): Boolean = runCatching {
        savedJobSummary(job) != null
    }.getOrDefault(false)

    fun saveCompletedSummary(job: MediaSummaryJob): String {
        // Reloads the job so the status check uses the stored state rather than the caller's copy,
        // and throws if the job is gone.
        val latest = checkNotNull(store.loadJob(job.jobId))
        check(latest.status in recoverable) { "処理中のジョブは変更できません。" }
        val summary = checkNotNull(savedJobSummary(latest)) {
            "保存済みの要約がありません。"
        }
        val sink = StudyNoteSink(context)
        val note = sink.saveOnce(
            latest,
            summary,
            summary.getString("transcript"),
            chunks(latest).size
        )
        // The job becomes COMPLETED only after the note is saved, and it is linked to that note id
        // with its error cleared.
        store.updateJob(latest.jobId) {
            it.copy(status = MediaSummaryJobStatus.COMPLETED, noteId = note.id, errorMessage = "")
        }
        return note.id
    }

    // Only audio stored inside the app's files directory may be used for recovery.
    private fun audio(chunk: MediaSummaryChunk): File {
        // canonicalFile resolves ".." and links before the prefix check, and the trailing
        // separator stops a sibling path such as filesDir plus "x" from passing.
        val canonical = File(chunk.audioFilePath).canonicalFile
        require(canonical.path.startsWith(context.filesDir.canonicalPath + File.separator)) {
            "アプリ内の音声だけ復旧できます。"
        }
        return canonical
    }

    fun kind(

        chunk: MediaSummaryChunk
    ): ChunkRecoveryKind {
        if (chunk.transcript.isNotBlank()) return ChunkRecoveryKind.SAVED
        val audio = audio(chunk)
        // Either the journal or its .bak file counts as a journal, and the audio must be an
        // existing non-empty file.
        return chunkRecoveryKind(chunk, File(audio.path + ".relay.json").exists() || File(audio.path + ".relay.json.bak").exists(), audio.isFile && audio.length() > 0)
    }

    fun restoreLocal(job: MediaSummaryJob, onlyIndex: Int? = null): Int {
        check(store.loadJob(job.jobId)?.status in recoverable) { "処理中のジョブは変更できません。" }
        var restored = 0
        // Only blank chunks are touched, so saved transcripts are never overwritten; onlyIndex
        // narrows the work to one chunk.
        chunks(job).filter { it.transcript.isBlank() && (onlyIndex == null || it.chunkIndex == onlyIndex) }.forEach { chunk ->
            val audio = audio(chunk)
            // A chunk without usable audio is skipped and not counted.
            if (!audio.isFile || audio.length() <= 0) return@forEach
            // Prefer the relay journal; fall back to the recording transcript cache when it has no text.
            val text = when {
                File(audio.path + ".relay.json").exists() || File(audio.path + ".relay.json.bak").exists() -> RelayJournal(audio).load().optString("transcript")
                else -> ""
            }.ifBlank { RecordingTranscriptCache(File(context.filesDir, "recording-transcripts")).readSaved(audio).orEmpty() }
            // Blank text from both sources leaves the chunk unchanged and uncounted.
            if (text.isNotBlank()) {
                store.saveChunk(chunk.copy(status = MediaSummaryChunkStatus.TRANSCRIBED, transcript = text, errorMessage = ""))
                restored += 1
            }
        }
        return restored
    }

    fun lookup(job: MediaSummaryJob, onlyIndex: Int? = null): Int {
        check(store.loadJob(job.jobId)?.status in recoverable) { "Check failed." }
        // The local restore runs first, and the chunks are then reloaded, so chunks restored
        // locally classify as SAVED and are not looked up remotely.
        var found = restoreLocal(job, onlyIndex)
        chunks(job).filter { (onlyIndex == null || it.chunkIndex == onlyIndex) && kind(it) == ChunkRecoveryKind.LOOKUP }.forEach { chunk ->
            val response = SupabaseTranscriptionClient(context, true).lookupExisting(audio(chunk), job.title, chunk.chunkIndex)
            // Only a "done" state with non-blank text is stored; any other response leaves the
            // chunk as it was.
            if (response.optString("state") == "done" && response.optString("transcript").isNotBlank()) {
                store.saveChunk(chunk.copy(status = MediaSummaryChunkStatus.TRANSCRIBED, transcript = response.getString("transcript"), errorMessage = ""))
                found += 1
            }
        }
        return found
    }

    fun retryChunk(job: MediaSummaryJob, index: Int, client: TranscriptionClient? = null): String {
        check(store.loadJob(job.jobId)?.status in recoverable) { "処理中のジョブは変更できません。" }
        // first throws NoSuchElementException when no chunk has this index.
        val chunk = chunks(job).first { it.chunkIndex == index }
        if (chunk.transcript.isNotBlank()) return chunk.transcript
        require(kind(chunk) in setOf(ChunkRecoveryKind.UNSENT, ChunkRecoveryKind.LOOKUP)) {
            "結果不明または音声のない区間は再送できません。"
        }
        // The attempt flag is saved before the request, so an interruption during sending leaves
        // it set.
        val sending = chunk.copy(errorMessage = "", hasTranscriptionAttempt = true)
        store.saveChunk(sending)
        // The client's boolean argument is the chunk's attempt flag from before the save above.
        val text = (client ?: SupabaseTranscriptionClient(context, chunk.hasTranscriptionAttempt))
            .transcribe(audio(chunk), job.title, index)
        if (text.isBlank()) {
            throw IllegalStateException("本文を取得できませんでした。要求IDと音声を保持しています。")
        }
        // The status is checked again because it may have changed during the network call.
        check(store.loadJob(job.jobId)?.status in recoverable) { "ジョブの状態が変わりました。保存済み要求から復元してください。" }
        val current = chunks(job).first { it.chunkIndex == index }
        // Rereads the chunk and writes only if it is still blank, so a transcript stored in the
        // meantime is kept; the new text is returned either way.
        if (current.transcript.isBlank()) store.saveChunk(current.copy(status = MediaSummaryChunkStatus.TRANSCRIBED, transcript = text, errorMessage = ""))
        return text
    }

    fun canResume(job: MediaSummaryJob): Boolean {
        val values = chunks(job)
        // Any MISSING_AUDIO or LEGACY_UNKNOWN chunk, or an empty list, blocks resuming; kind
        // throws for a blank chunk whose audio lies outside filesDir.
        return values.isNotEmpty() && values.all { kind(it) in setOf(ChunkRecoveryKind.SAVED, ChunkRecoveryKind.LOOKUP, ChunkRecoveryKind.UNSENT) }
    }

    fun savePartialNote(job: MediaSummaryJob): String {
        check(store.loadJob(job.jobId)?.status in recoverable) { "Check failed." }
        val values = chunks(job)
        require(hasSavedText(job)) { "保存できる本文がありません。" }
        val marker = DurableTextFile(File(store.jobDir(job.jobId), "recovered_note_id.txt"))
        val studyStore = StudyNoteStore(context)
        // Returns the id in the marker file if that note still exists, so repeated calls reuse it;
        // if the note was deleted, a new note is saved.
        marker.readOrNull()?.takeIf { studyStore.loadNote(it) != null }?.let { return it }
        // Chunk transcripts take priority, and the full transcript file is used only when no chunk
        // has text, with a notice placed before it.
        val transcript = if (values.any { it.transcript.isNotBlank() }) partialRecoveryTranscript(values)
        else "【区間情報が残っていないため、全文の完了は確認できません】\n\n${DurableTextFile(File(store.jobDir(job.jobId), "transcript_full.txt")).readOrNull().orEmpty()}"
        val summary = JSONObject()
            .put("title", "【復旧・未完了】${job.title}")
            .put("short_summary", "保存済みの文字起こしを復旧しました。未取得区間は本文に明記しています。AI要約は行っていません。")
            .put("transcript", transcript)
        val note = studyStore.saveFromAi(summary, job.title, job.sourceUrl, job.courseName, values.size, false, job.initialMemo, "recovered_transcript")
        // The marker is written only after the note is saved.
        marker.write(note.id)
        return note.id
    }

    companion object {
        val recoverable = setOf(MediaSummaryJobStatus.FAILED, MediaSummaryJobStatus.CANCELLED)
    }
}
