/*
 * Transcribes one recorded audio file in the background under WorkManager, running as a foreground
 * task with a cancellable notification. enqueue puts the file path, title and index into input
 * data and schedules work that is unique per path, needs a network connection and backs off
 * exponentially. doWork reads that input back and marks the canonical path in
 * SummaryCleanupWorkRegistry.audio for the whole run. It then hands the file to
 * RecordingTranscriptCache with a SupabaseTranscriptionClient and sorts exceptions into retry or
 * failure.
 */
package com.example.wakayamaportal.media_summary_v2

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.example.wakayamaportal.ai.AiAccess
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiveRecordingTranscriptionWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        // Without a path there is nothing to retry, so the work fails before the registry is
        // touched.
        val path = inputData.getString(KEY_AUDIO) ?: return@withContext Result.failure()
        val audioFile = File(path)
        val canonical = audioFile.canonicalPath
        // The finally block removes this entry, so it stays present for the rest of the run, early
        // returns included.
        SummaryCleanupWorkRegistry.audio.add(canonical)
        try {
            // A missing file or locked AI ends in success rather than failure, so WorkManager
            // neither retries nor reports an error.
            if (!audioFile.isFile || !AiAccess.isAiUnlocked(applicationContext)) return@withContext Result.success()
            val notificationHelper = MediaSummaryNotificationHelper(applicationContext)
            // The same key feeds the notification and its id, so both refer to one entry.
            val key = "live-transcript:${audioFile.name}"
            val notification = notificationHelper.buildNotification(
                title = "録音の文字起こし",
                message = "録音済みのパートを処理しています。",
                canCancel = true,
                key = key,
            )
            // The three-argument ForegroundInfo with a service type exists only from Android Q, so
            // older versions use the two-argument form.
            val foreground = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundInfo(
                    notificationHelper.notificationId(key),
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
            } else {
                ForegroundInfo(notificationHelper.notificationId(key), notification)
            }
            setForeground(foreground)
            try {
                val cache = RecordingTranscriptCache(
                    File(applicationContext.filesDir, "recording-transcripts")
                )
                cache.transcribe(
                    audio = audioFile,
                    title = inputData.getString(KEY_TITLE).orEmpty(),
                    index = inputData.getInt(KEY_INDEX, 0),
                    client = SupabaseTranscriptionClient(
                        context = applicationContext,
                        previouslyAttempted = runAttemptCount > 0,
                    ) {
                        // Aborts the transcription once the work has been stopped.
                        if (isStopped) throw CancellationException("文字起こしを停止しました。")
                    },
                )
                Result.success()
            } catch (error: Exception) {
                // Cancellation is rethrown so that a stopped worker is not classed as retryable or
                // failed.
                if (error is CancellationException) throw error
                val message = error.message.orEmpty()
                // I/O failures and transient server errors or timeouts are retried a limited number of times.
                if (
                    runAttemptCount < 3 &&
                    (error is IOException || RECOVERABLE_ERROR_TOKENS.any { it in message })
                ) {
                    Result.retry()
                } else {
                    Result.failure()
                }
            }
        } finally {
            SummaryCleanupWorkRegistry.audio.remove(canonical)
        }
    }

    companion object {
        fun enqueue(context: Context, audio: File, title: String, index: Int) {
            val input = workDataOf(
                KEY_AUDIO to audio.absolutePath,
                KEY_TITLE to title,
                KEY_INDEX to index,
            )
            // With a 30-second exponential backoff, the retries wait about 30, 60 and then 120
            // seconds.
            val request = OneTimeWorkRequestBuilder<LiveRecordingTranscriptionWorker>()
                .setInputData(input)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP ignores a new request while work with the same path name is still enqueued or
            // running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "live-transcript:${audio.absolutePath}",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        private const val KEY_AUDIO = "audio"
        private const val KEY_TITLE = "title"
        private const val KEY_INDEX = "index"
        /**
         * These are matched as substrings anywhere in the exception message.
         */
        private val RECOVERABLE_ERROR_TOKENS = listOf("429", "500", "502", "503", "504", "タイムアウト")
    }
}
