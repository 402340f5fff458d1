/*
 * Keeps one process-wide slot for segment work on transcription jobs and publishes it as a
 * StateFlow with the busy job and its latest status message. runExclusive runs a caller's block on
 * the caller's thread while holding the slot. start claims the slot, then runs a retry, restore or
 * lookup on the IO scope, and the outcome or error text becomes the new message. Both refuse to
 * begin while any job holds the slot.
 */
package com.example.wakayamaportal.media_summary_v2

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SegmentOperations {
    /**
     * SupervisorJob stops one failed launch from cancelling the scope for later operations.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutable = MutableStateFlow(SegmentOperationState())
    internal val state: StateFlow<SegmentOperationState> = mutable.asStateFlow()

    /**
     * False for any other jobId, even while the slot is busy.
     */
    @Synchronized
    fun busy(jobId: String): Boolean = mutable.value.busy && mutable.value.jobId == jobId

    fun <T> runExclusive(jobId: String, action: () -> T): T {
        // The check and the claim happen under one lock, so two callers cannot both see the slot
        // as free.
        synchronized(this) {
            check(!mutable.value.busy) { "文字起こしの処理が進行中です。完了を待ってください。" }
            mutable.value = SegmentOperationState(jobId, true, "復旧処理中…")
        }
        return try {
            action()
        } finally {
            // The finally block frees the slot even when action throws, and the message is left
            // empty.
            synchronized(this) { mutable.value = SegmentOperationState(jobId, false, "") }
        }
    }

    @Synchronized
    fun start(context: Context, job: MediaSummaryJob, index: Int, action: String) {
        check(!mutable.value.busy) { "区間の処理が進行中です。完了を待ってください。" }
        mutable.value = SegmentOperationState(
            job.jobId,
            true,
            "区間${index + 1}を処理中…",
        )
        // Only the application context goes into the coroutine, so the caller's Context, such as
        // an Activity, is not held by the background work.
        val app = context.applicationContext
        scope.launch {
            val message = try {
                val recovery = TranscriptionRecovery(app)
                when (action) {
                    "retry" -> {
                        recovery.retryChunk(job, index)
                        "選択した区間の文字起こしを保存しました。"
                    }
                    "restore" -> "${recovery.restoreLocal(job, index)}区間の保存本文を復元しました。"
                    "lookup" -> "${recovery.lookup(job, index)}区間の本文を確認しました。未取得の結果は保持しています。"
                    else -> error("未対応の操作です。")
                }
            } catch (e: Throwable) {
                // Every failure, including an unsupported action, becomes the status message
                // instead of escaping the scope.
                e.message ?: "区間の処理を完了できませんでした。"
            }
            mutable.value = SegmentOperationState(job.jobId, false, message)
        }
    }
}
