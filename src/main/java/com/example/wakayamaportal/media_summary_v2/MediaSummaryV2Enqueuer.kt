/*
 * Schedules media summary jobs as unique WorkManager work, stops them, and brings stored job
 * status back in line with work that has already ended. enqueueUri copies a picked URI into app
 * storage and then calls enqueue. enqueue and resumeExisting both hold the SegmentOperations lock,
 * refuse to run while segment processing is busy, create or update the job in
 * MediaSummaryJobStore, and finish in schedule. schedule cancels superseded jobs, then enqueues
 * one request per job under a unique name and a per-job tag, which are the same string. cancel
 * marks the store first and then stops the work.
 */
package com.example.wakayamaportal.media_summary_v2

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit

object MediaSummaryV2Enqueuer {
    private const val TAG = "media_summary_v2"

    /**
     * Job statuses counted as in progress; reconcileWorkState acts only on jobs in one of these
     * five.
     */
    private val ActiveStatuses = setOf(
        MediaSummaryJobStatus.QUEUED,
        MediaSummaryJobStatus.PREPARING,
        MediaSummaryJobStatus.TRANSCRIBING,
        MediaSummaryJobStatus.SUMMARIZING,
        MediaSummaryJobStatus.SAVING_NOTE
    )
    /**
     * WorkManager states after which the worker will not run again for that request.
     */
    private val TerminalWorkStates = setOf(
        WorkInfo.State.SUCCEEDED,
        WorkInfo.State.FAILED,
        WorkInfo.State.CANCELLED
    )
    /**
     * While any request for the job is in one of these states, reconcileWorkState leaves the job
     * as it is.
     */
    private val ActiveWorkStates = setOf(
        WorkInfo.State.ENQUEUED,
        WorkInfo.State.RUNNING,
        WorkInfo.State.BLOCKED
    )

    fun enqueueUri(
        context: Context,
        sourceUri: Uri,
        title: String,
        courseName: String = "",
        sourceUrl: String = "",
        initialMemo: String = "",
        thinkingLevel: String = ""
    ): String {
        // The worker gets a file path to a private copy rather than the URI; when sourceUrl is
        // blank, the URI string is recorded in its place.
        val copied = copyUriToInternalFile(context, sourceUri)
        return enqueue(
            context = context,
            sourceType = MediaSummarySourceType.PICKED_FILE,
            sourcePaths = listOf(copied.absolutePath),
            title = title,
            courseName = courseName,
            sourceUrl = sourceUrl.ifBlank { sourceUri.toString() },
            initialMemo = initialMemo,
            thinkingLevel = thinkingLevel
        )
    }

    /**
     * The whole body runs while holding the SegmentOperations monitor, the same one resumeExisting
     * takes, so the busy check and the scheduling cannot interleave with those calls. It returns
     * the scheduled job ID.
     */
    fun enqueue(
        context: Context,
        sourceType: MediaSummarySourceType,
        sourcePaths: List<String>,
        title: String,
        courseName: String = "",
        sourceUrl: String = "",
        initialMemo: String = "",
        thinkingLevel: String = ""
    ): String = synchronized(SegmentOperations) {
        // When busy, check throws IllegalStateException before anything is stored or scheduled.
        check(!SegmentOperations.state.value.busy) { "区間の処理が進行中です。完了を待ってください。" }
        val store = MediaSummaryJobStore(context)
        val job = store.createOrResumeJob(
            sourceType = sourceType,
            sourcePaths = sourcePaths,
            title = title,
            courseName = courseName,
            sourceUrl = sourceUrl,
            initialMemo = initialMemo,
            thinkingLevel = thinkingLevel
        )
        schedule(context, job)
    }

    /**
     * Preconditions are checked in this order: the job must exist (error throws
     * IllegalStateException), then its status must be in TranscriptionRecovery.recoverable, then
     * canResume must pass (require throws IllegalArgumentException). Only then is the job reset to
     * QUEUED with its error cleared.
     */
    internal fun resumeExisting(context: Context, jobId: String): String = synchronized(SegmentOperations) {
        check(!SegmentOperations.state.value.busy) { "区間の処理が進行中です。完了を待ってください。" }
        val store = MediaSummaryJobStore(context)
        val existing = store.loadJob(jobId) ?: error("処理が見つかりません。")
        require(existing.status in TranscriptionRecovery.recoverable) { "処理中のジョブは再開できません。" }
        require(TranscriptionRecovery(context).canResume(existing)) { "旧結果不明または音声のない区間が残っています。" }
        // The worker counts chunk attempts from each chunk's stored retryCount, so resetting it
        // here gives failed chunks a fresh set of attempts.
        store.resetFailedChunkRetries(jobId)
        val resumable = store.updateJob(jobId) {
            it.copy(status = MediaSummaryJobStatus.QUEUED, errorMessage = "")
        }
        schedule(context, resumable)
    }

    private fun schedule(context: Context, job: MediaSummaryJob): String {
        // This is a second busy check, keyed by this job's ID.
        check(!SegmentOperations.busy(job.jobId)) { "区間の処理が進行中です。完了を待ってください。" }
        val store = MediaSummaryJobStore(context)
        val workManager = WorkManager.getInstance(context.applicationContext)
        // For each ID that cancelSupersededJobs returns, the old job's unique work, its tagged
        // work and its notification are all cancelled before the new request is enqueued.
        val superseded = store.cancelSupersededJobs(job)
        superseded.forEach { supersededId ->
            workManager.cancelUniqueWork(workName(supersededId))
            workManager.cancelAllWorkByTag("${TAG}_$supersededId")
            MediaSummaryNotificationHelper(context.applicationContext).cancel(supersededId)
        }

        // The request needs a connected network. Its "job_id" input key matches the worker's
        // KEY_JOB_ID, and its backoff is exponential from 5 minutes.
        val request = OneTimeWorkRequest.Builder(MediaSummaryV2Worker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInputData(Data.Builder().putString("job_id", job.jobId).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .addTag(TAG)
            .addTag("${TAG}_${job.jobId}")
            .build()

        // REPLACE cancels any pending or running work under the same name, so scheduling the same
        // job twice leaves only the newer request.
        workManager.enqueueUniqueWork(
            workName(job.jobId),
            ExistingWorkPolicy.REPLACE,
            request
        )

        return job.jobId
    }

    /**
     * A blank ID is ignored. The store is updated before the work is cancelled, so a running
     * worker that calls ensureNotCancelled sees CANCELLED, throws JobCancelledException and
     * finishes as a success.
     */
    fun cancel(
        context: Context,
        jobId: String,
        message: String = "要約を停止しました。"
    ) {
        if (jobId.isBlank()) return
        val appContext = context.applicationContext
        MediaSummaryJobStore(appContext).cancelJob(jobId, message = message)
        WorkManager.getInstance(appContext).let { workManager ->
            workManager.cancelUniqueWork(workName(jobId))
            workManager.cancelAllWorkByTag("${TAG}_$jobId")
        }
        MediaSummaryNotificationHelper(appContext).cancel(jobId)
    }

    /** アクティブなジョブに対応する WorkManager の処理が既に終了している場合、
     *  その終了状態に合わせてジョブの状態を更新する。 */
    fun reconcileWorkState(context: Context, job: MediaSummaryJob): MediaSummaryJob {
        // Jobs that are not in an active status are returned unchanged and never touch
        // WorkManager.
        if (job.status !in ActiveStatuses) return job
        val appContext = context.applicationContext
        // This waits at most 300 ms. A timeout or any other error becomes an empty list, and the
        // job is then returned unchanged because no terminal work is found.
        val workInfos = runCatching {
            WorkManager.getInstance(appContext)
                .getWorkInfosForUniqueWork(workName(job.jobId))
                .get(300, TimeUnit.MILLISECONDS)
        }.getOrNull().orEmpty()
        if (workInfos.any { it.state in ActiveWorkStates }) return job
        val finishedWork = workInfos.firstOrNull { it.state in TerminalWorkStates } ?: return job
        val store = MediaSummaryJobStore(appContext)
        // FAILED and CANCELLED work copy their state onto the job. An error message that is
        // already stored is kept, and the default text is used only when it is blank.
        return when (finishedWork.state) {
            WorkInfo.State.FAILED -> store.updateJob(job.jobId) {
                it.copy(
                    status = MediaSummaryJobStatus.FAILED,
                    errorMessage = it.errorMessage.ifBlank { "動画要約のバックグラウンド処理が失敗しました。もう一度試してください。" }
                )
            }
            WorkInfo.State.CANCELLED -> store.updateJob(job.jobId) {
                it.copy(
                    status = MediaSummaryJobStatus.CANCELLED,
                    errorMessage = it.errorMessage.ifBlank { "動画要約のバックグラウンド処理は停止されました。" }
                )
            }
            // After SUCCEEDED the job is reloaded. If the worker already moved it out of an active
            // status (for example to COMPLETED), that stored job is returned. Otherwise the work
            // ended without leaving an active status, so the job is marked FAILED.
            WorkInfo.State.SUCCEEDED -> {
                val current = store.loadJob(job.jobId) ?: job
                if (current.status !in ActiveStatuses) current else store.updateJob(job.jobId) {
                    it.copy(
                        status = MediaSummaryJobStatus.FAILED,
                        errorMessage = it.errorMessage.ifBlank {
                            "動画要約の処理は終了しましたが、学習ノートへの保存を確認できませんでした。もう一度試してください。"
                        }
                    )
                }
            }
            else -> job
        }
    }

    /**
     * The copy goes to filesDir/media_summary_v2/imports with a name built from the current time
     * in milliseconds. A null input stream throws IllegalStateException; the result of mkdirs is
     * not checked.
     */
    private fun copyUriToInternalFile(context: Context, sourceUri: Uri): File {
        val importDir = File(context.filesDir, "media_summary_v2/imports")
        importDir.mkdirs()
        val output = File(importDir, "picked_${System.currentTimeMillis()}.media")

        context.contentResolver.openInputStream(sourceUri)?.use { input ->
            output.outputStream().use { outputStream -> input.copyTo(outputStream) }
        } ?: throw IllegalStateException("選択されたファイルを読み込めませんでした。")

        return output
    }
    /**
     * Gives the same string as the per-job tag, so cancelling by name or by tag targets the same
     * job.
     */
    private fun workName(jobId: String): String = "${TAG}_$jobId"
}
