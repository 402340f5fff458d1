/*
 * Runs one media summary job in the background as a foreground worker, resuming from whatever the
 * store already holds. doWork loads the job named in the input data and hands it to processJob.
 * processJob moves the job through PREPARING, TRANSCRIBING, SUMMARIZING, SAVING_NOTE and
 * COMPLETED, saving each chunk, the transcript and the summary so a later run can skip finished
 * steps. Cancellation is read from MediaSummaryJobStore through ensureNotCancelled between steps
 * and inside client callbacks; it surfaces as JobCancelledException and ends the work as a
 * success. Other errors mark the job FAILED with a message from userFacingError.
 */
package com.example.wakayamaportal.media_summary_v2

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.example.wakayamaportal.ai.AiAccess
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class MediaSummaryV2Worker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        const val KEY_JOB_ID = "job_id"
        private const val TAG = "MediaSummaryV2Worker"
        /**
         * Passed as maxRetries to transcribeChunkWithBackoff for each chunk.
         */
        private const val MAX_CHUNK_RETRIES = 3
    }

    /**
     * Chunks are transcribed concurrently and each one reports progress, so setForeground calls
     * are taken one at a time under this mutex.
     */
    private val foregroundMutex = Mutex()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing input value becomes an empty string and is still looked up as a job ID.
        val jobId = inputData.getString(KEY_JOB_ID).orEmpty()
        // The ID is removed in the finally block, so it stays registered exactly while doWork
        // runs, including when it fails or is cancelled.
        SummaryCleanupWorkRegistry.jobs.add(jobId)
        try {
            val store = MediaSummaryJobStore(applicationContext)
            val notifier = MediaSummaryNotificationHelper(applicationContext)
            val job = store.loadJob(jobId)
            // An unknown job fails the work without storing an error or showing a notification.
            if (job == null) {
                Log.w(TAG, "job not found: $jobId")
                return@withContext Result.failure()
            }
            if (job.status == MediaSummaryJobStatus.CANCELLED) {
                notifier.cancel(jobId)
                return@withContext Result.success()
            }
            // The foreground notification is set before any processing, keyed by the job ID.
            setForeground(createForegroundInfo(notifier, job, displayTitle(job), "音声を分割しています。"))
            try {
                processJob(store, notifier, job)
            } catch (error: Throwable) {
                // A stop by WorkManager (CancellationException) is passed on, so the job stays
                // where it was and resumes on the next run. Only JobCancelledException counts as a
                // user cancellation; anything else is stored as FAILED with a short message and
                // gets a final notification.
                if (error is CancellationException) throw error
                if (error is JobCancelledException) {
                    notifier.cancel(jobId)
                    return@withContext Result.success()
                }
                // From here the job is stored as FAILED with the shortened message. The final
                // notification uses the "_final" key rather than the job ID that the ongoing
                // foreground notification uses.
                val message = error.userFacingError()
                Log.e(TAG, "media summary v2 failed: job=$jobId title=${job.title} message=$message", error)
                store.updateJob(jobId) {
                    it.copy(
                        status = MediaSummaryJobStatus.FAILED,
                        errorMessage = message,
                    )
                }
                notifier.show(
                    taskTitle = displayTitle(job),
                    message = "要約を完了できませんでした: $message",
                    requestId = finalNotificationKey(job.jobId),
                )
                return@withContext Result.failure()
            }
            Result.success()
        } finally {
            SummaryCleanupWorkRegistry.jobs.remove(jobId)
        }
    }

    private suspend fun processJob(
        store: MediaSummaryJobStore,
        notifier: MediaSummaryNotificationHelper,
        initialJob: MediaSummaryJob,
    ) {
        // The early returns below handle resumed runs: a cancelled job only clears its
        // notification, a completed job only cleans up and re-announces, and a saved summary skips
        // transcription and summarization.
        var job = initialJob
        if (job.status == MediaSummaryJobStatus.CANCELLED) {
            notifier.cancel(job.jobId)
            return
        }
        if (job.status == MediaSummaryJobStatus.COMPLETED) {
            store.cleanupHeavyFiles(job.jobId, applicationContext.filesDir)
            // The note ID is passed only when it is not blank.
            notifier.show(
                taskTitle = displayTitle(job),
                message = "動画の要約は学習ノートに保存済みです。",
                noteId = job.noteId.takeIf { it.isNotBlank() },
                requestId = finalNotificationKey(job.jobId),
            )
            return
        }
        // If a saved summary exists, the job goes straight to saving the note. getString throws
        // JSONException when "transcript" is missing; doWork catches that and stores the job as
        // FAILED.
        savedJobSummary(job)?.let { summary ->
            val transcript = summary.getString("transcript")
            val chunkCount = store.loadChunks(job.jobId).size
            finishSummary(store, notifier, job, summary, transcript, chunkCount)
            return
        }
        // The AI unlock check comes after the resume shortcuts, so a saved summary can still be
        // saved as a note while AI access is locked.
        if (!AiAccess.isAiUnlocked(applicationContext)) {
            throw IllegalStateException(AiAccess.lockedMessage().toString())
        }

        job = store.updateJob(job.jobId) {
            it.copy(status = MediaSummaryJobStatus.PREPARING, errorMessage = "")
        }
        updateForeground(notifier, job, "音声を分割しています。")
        val chunks = MediaSummaryChunkPreparation().prepare(store, job)
        // The total duration is the largest chunk endMs, or 0 when there are no chunks.
        val durationMs = chunks.maxOfOrNull { it.endMs } ?: 0L
        Log.d(TAG, "prepared chunks: job=${job.jobId} count=${chunks.size} durationMs=$durationMs sizes=${chunks.map { File(it.audioFilePath).length() }}")
        job = store.updateJob(job.jobId) {
            it.copy(
                status = MediaSummaryJobStatus.TRANSCRIBING,
                totalDurationMs = durationMs,
            )
        }
        // Chunks that are already TRANSCRIBED with a non-blank transcript count as done and are
        // skipped. For example, with 10 chunks of which 4 are done, 6 are sent and progress starts
        // at 4/10. The counter is atomic because the blocks run concurrently.
        val completed = AtomicInteger(chunks.count { it.status == MediaSummaryChunkStatus.TRANSCRIBED && it.transcript.isNotBlank() })
        val pendingChunks = chunks.filterNot { it.status == MediaSummaryChunkStatus.TRANSCRIBED && it.transcript.isNotBlank() }
        if (pendingChunks.isNotEmpty()) {
            updateForeground(notifier, job, "文字起こし中です。${completed.get()}/${chunks.size}")
        }
        transcribeChunksConcurrently(
            pendingChunks,
            defaultTranscriptionConcurrency(),
            Dispatchers.IO,
        ) { chunk ->
            store.ensureNotCancelled(job.jobId, notifier)
            // A chunk that was attempted before is transcribed with previouslyAttempted set to
            // true.
            val client = SupabaseTranscriptionClient(
                context = applicationContext,
                previouslyAttempted = chunk.hasTranscriptionAttempt,
                checkCancelled = {
                    if (isStopped) throw CancellationException("文字起こしを停止しました。")
                    store.ensureNotCancelled(job.jobId, notifier)
                },
            )
            // The chunk is saved as attempted before the call, so if this run dies mid-request the
            // next run creates its client with previouslyAttempted set to true.
            val running = chunk.copy(
                status = MediaSummaryChunkStatus.TRANSCRIBING,
                errorMessage = "",
                hasTranscriptionAttempt = true,
            )
            store.saveChunk(running)
            val file = File(chunk.audioFilePath)
            Log.d(TAG, "transcribing chunk: job=${job.jobId} index=${chunk.chunkIndex + 1}/${chunks.size} bytes=${file.length()} rangeMs=${chunk.startMs}-${chunk.endMs}")
            val transcript = transcribeWithRetry(store, running, client, file, job.title)
            store.ensureNotCancelled(job.jobId, notifier)
            // The chunk is reloaded because retries may have stored a new retryCount; building
            // from the stored copy keeps it, and running is used only if the chunk is gone.
            val freshChunk = store.loadChunks(job.jobId).firstOrNull { it.chunkIndex == chunk.chunkIndex } ?: running
            store.saveChunk(
                freshChunk.copy(
                    status = MediaSummaryChunkStatus.TRANSCRIBED,
                    transcript = transcript,
                    errorMessage = "",
                )
            )
            val done = completed.incrementAndGet()
            updateForeground(notifier, job, "文字起こし中です。$done/${chunks.size}")
        }

        // After the concurrent phase, every stored chunk must be TRANSCRIBED with text; otherwise
        // the first gap is reported by its 1-based index, e.g. chunkIndex 2 is reported as 3.
        job = store.ensureNotCancelled(job.jobId, notifier)
        val finishedChunks = store.loadChunks(job.jobId)
        val missing = finishedChunks.firstOrNull { it.status != MediaSummaryChunkStatus.TRANSCRIBED || it.transcript.isBlank() }
        if (missing != null) {
            throw IllegalStateException("未完了の音声チャンクがあります: ${missing.chunkIndex + 1}")
        }
        val transcript = mergeChunkTranscripts(finishedChunks)
        // The merged transcript is written to disk before summarizing starts.
        DurableTextFile(File(job.transcriptPath)).write(transcript)

        job = store.updateJob(job.jobId) {
            it.copy(status = MediaSummaryJobStatus.SUMMARIZING)
        }
        updateForeground(notifier, job, "要約中です。授業内容を整理しています。")
        // The summary client is given summary-request.json in the job directory as its checkpoint
        // file.
        val requestFile = File(store.jobDir(job.jobId), "summary-request.json")
        val client = SupabaseSummaryClient(
            context = applicationContext,
            checkpointFile = requestFile,
            checkSummaryCancelled = {
                if (isStopped) throw IllegalStateException("要約をキャンセルしました。")
                store.ensureNotCancelled(job.jobId, notifier)
            },
        )
        val summary = client.summarize(
            title = job.title,
            courseName = job.courseName,
            transcript = transcript,
            thinkingLevel = job.thinkingLevel,
        )
        DurableTextFile(File(job.summaryPath)).write(summary.toString(2))
        finishSummary(store, notifier, job, summary, transcript, finishedChunks.size)
    }

    /**
     * The job is checked for cancellation again right before saveOnce, then marked COMPLETED with
     * the note ID. Heavy files are removed only after that, and the notification uses the note's
     * lesson title when it has one.
     */
    private suspend fun finishSummary(
        store: MediaSummaryJobStore,
        notifier: MediaSummaryNotificationHelper,
        initialJob: MediaSummaryJob,
        summary: JSONObject,
        transcript: String,
        chunkCount: Int,
    ) {
        var job = store.ensureNotCancelled(initialJob.jobId, notifier)
        job = store.updateJob(job.jobId) {
            it.copy(status = MediaSummaryJobStatus.SAVING_NOTE)
        }
        updateForeground(notifier, job, "学習ノートへ保存中です。")
        job = store.ensureNotCancelled(job.jobId, notifier)
        val saveResult = StudyNoteSink(applicationContext).saveOnce(
            job = job,
            summaryJson = summary,
            transcript = transcript,
            chunkCount = chunkCount,
        )
        store.updateJob(job.jobId) {
            it.copy(
                status = MediaSummaryJobStatus.COMPLETED,
                noteId = saveResult.id,
                errorMessage = "",
            )
        }
        store.cleanupHeavyFiles(job.jobId, applicationContext.filesDir)
        notifier.show(
            taskTitle = saveResult.lessonTitle.ifBlank { displayTitle(job) },
            message = "動画の要約が完了しました。学習ノートに保存しました。",
            noteId = saveResult.id,
            requestId = finalNotificationKey(job.jobId),
        )
    }

    /**
     * The file is saved as FAILED after each failed attempt and back to TRANSCRIBING when a retry
     * starts, using the attempt number as retryCount.
     */
    private suspend fun transcribeWithRetry(
        store: MediaSummaryJobStore,
        chunk: MediaSummaryChunk,
        client: TranscriptionClient,
        audioFile: File,
        title: String,
    ): String {
        val notifier = MediaSummaryNotificationHelper(applicationContext)
        // MAX_CHUNK_RETRIES (3) is passed as maxRetries. Counting starts from the chunk's stored
        // retryCount, so attempts add up across runs. The final failure marks the chunk FAILED
        // with the attempt number.
        return transcribeChunkWithBackoff(
            initialRetryCount = chunk.retryCount,
            maxRetries = MAX_CHUNK_RETRIES,
            checkCancelled = {
                store.ensureNotCancelled(chunk.jobId, notifier)
            },
            onAttemptFailure = { attempt, error ->
                store.saveChunk(
                    chunk.copy(
                        status = MediaSummaryChunkStatus.FAILED,
                        retryCount = attempt,
                        errorMessage = error.userFacingError(),
                    )
                )
            },
            onRetryStart = { attempt ->
                val latestChunk = store.loadChunks(chunk.jobId).firstOrNull { it.chunkIndex == chunk.chunkIndex } ?: chunk
                store.saveChunk(
                    latestChunk.copy(
                        status = MediaSummaryChunkStatus.TRANSCRIBING,
                        retryCount = attempt,
                        errorMessage = "",
                    )
                )
            },
            execute = {
                if (audioFile.parentFile?.name == "lecture_recordings") {
                    // Audio files whose parent folder is named lecture_recordings go through
                    // RecordingTranscriptCache under filesDir/recording-transcripts; all other
                    // files call the client directly.
                    RecordingTranscriptCache(
                        File(applicationContext.filesDir, "recording-transcripts")
                    ).transcribe(
                        audio = audioFile,
                        title = title,
                        index = chunk.chunkIndex,
                        client = client,
                    )
                } else {
                    client.transcribe(audioFile, title, chunk.chunkIndex)
                }
            },
        )
    }

    private suspend fun updateForeground(
        notifier: MediaSummaryNotificationHelper,
        job: MediaSummaryJob,
        message: String,
    ) {
        foregroundMutex.withLock {
            setForeground(createForegroundInfo(notifier, job, displayTitle(job), message))
        }
    }

    private fun displayTitle(job: MediaSummaryJob): String =
        job.title.ifBlank { "音声要約" }

    private fun finalNotificationKey(jobId: String): String =
        "${jobId}_final"

    /**
     * The checks run in order: "429" or "rate" (case-insensitive) first, then "timeout", so "HTTP
     * 429 timeout" gives the rate-limit text. Any other non-blank message is cut to 160
     * characters, and a blank one gets a generic text.
     */
    private fun Throwable.userFacingError(): String {
        val text = message.orEmpty()
        return when {
            text.contains("429") || text.contains("rate", ignoreCase = true) ->
                "API利用制限に達しました。成功済みの処理は保持しています。少し待ってから再開してください。"

            text.contains("timeout", ignoreCase = true) ->
                "処理がタイムアウトしました。成功済みの処理は保持しています。"

            text.contains("API") || text.contains("認証") ->
                text.take(160)

            text.isNotBlank() ->
                text.take(160)

            else -> "要約処理に失敗しました。成功済みのデータは保持しています。"
        }
    }

    /**
     * Builds an ongoing notification with the job ID as both request ID and notification ID; on
     * Android Q and later it declares the data sync foreground service type.
     */
    private fun createForegroundInfo(
        notifier: MediaSummaryNotificationHelper,
        job: MediaSummaryJob,
        title: String,
        message: String,
    ): ForegroundInfo {
        val notification: Notification = notifier.buildNotification(
            taskTitle = title,
            message = message,
            requestId = job.jobId,
            ongoing = true,
        )
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                notifier.notificationId(job.jobId),
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(notifier.notificationId(job.jobId), notification)
        }
    }
}

/**
 * Returns a freshly loaded job. A job missing from the store is treated as cancelled, just like
 * status CANCELLED, and both cases throw JobCancelledException.
 */
internal fun MediaSummaryJobStore.ensureNotCancelled(
    jobId: String,
    notifier: MediaSummaryNotificationHelper
): MediaSummaryJob {
    val job = loadJob(jobId) ?: throw JobCancelledException()
    if (job.status == MediaSummaryJobStatus.CANCELLED) {
        notifier.cancel(jobId)
        throw JobCancelledException()
    }
    return job
}
