/*
 * Transcribes media summary chunks with bounded parallelism and per-chunk retries.
 * transcribeChunksConcurrently runs a caller-supplied process for each chunk. That process can
 * wrap execute in transcribeChunkWithBackoff, which retries failures that the two error
 * classifiers accept. Waits between retries come from chunkRetryBackoffMs, which backs off
 * exponentially and uses shorter steps for rate limits.
 */
package com.example.wakayamaportal.media_summary_v2

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal const val DEFAULT_TRANSCRIPTION_CONCURRENCY = 3
internal const val MAX_TRANSCRIPTION_CONCURRENCY = 5
internal const val MAX_CHUNK_TRANSCRIPTION_RETRIES = 3

internal fun defaultTranscriptionConcurrency(): Int {
    // A missing or non-numeric property falls back to 3; parsed values are clamped, so "8" gives 5
    // and "0" gives 1.
    val configured = System.getProperty("pelbenix.transcribe.concurrency")?.trim()?.toIntOrNull()
    return (configured ?: DEFAULT_TRANSCRIPTION_CONCURRENCY)
        .coerceIn(1, MAX_TRANSCRIPTION_CONCURRENCY)
}

internal fun isRateLimitTranscriptionError(error: Throwable): Boolean {
    if (error is TranscriptionDeferred || error is CancellationException) return false
    // Joins the messages of the error and up to five causes, lowercased, so a wrapped 429 is still
    // found.
    val text = generateSequence(error) { it.cause }
        .take(6)
        .joinToString(" ") { it.message.orEmpty() }
        .lowercase()
    // Daily quota exhaustion is not a short-lived rate limit.
    if (text.contains("daily") || text.contains("per_day") || text.contains("per day")) return false
    return text.contains("429") ||
        text.contains("rate limit") ||
        text.contains("resource_exhausted")
}

internal fun isRetryableChunkTranscriptionError(error: Throwable): Boolean {
    if (error is TranscriptionDeferred || error is CancellationException) return false
    if (isRateLimitTranscriptionError(error)) return true
    // Apart from the rate-limit check, only the outermost message is inspected; status codes match
    // anywhere in the text.
    val text = error.message.orEmpty()
    return text.contains("500") ||
        text.contains("502") ||
        text.contains("503") ||
        text.contains("504") ||
        text.contains("timeout", ignoreCase = true) ||
        text.contains("Unable to resolve host", ignoreCase = true) ||
        text.contains("Connection reset", ignoreCase = true) ||
        text.contains("connection abort", ignoreCase = true) ||
        text.contains("SocketException", ignoreCase = true)
}

internal fun chunkRetryBackoffMs(attempt: Int, isRateLimit: Boolean): Long {
    // Capping the shift keeps the doubling bounded. Rate limits give 2s, 4s, 8s and so on up to
    // 60s; attempt 5 would give 64s but is capped. Other errors give 5s up to 120s.
    val safeAttempt = attempt.coerceIn(0, 5)
    return if (isRateLimit) {
        (2_000L * (1L shl safeAttempt)).coerceAtMost(60_000L)
    } else {
        (5_000L * (1L shl safeAttempt)).coerceAtMost(120_000L)
    }
}

internal suspend fun transcribeChunkWithBackoff(
    initialRetryCount: Int,
    maxRetries: Int = MAX_CHUNK_TRANSCRIPTION_RETRIES,
    checkCancelled: () -> Unit = {},
    delayFn: suspend (Long) -> Unit = { delay(it) },
    onAttemptFailure: suspend (retryCount: Int, error: Throwable) -> Unit = { _, _ -> },
    onRetryStart: suspend (retryCount: Int) -> Unit = {},
    execute: suspend () -> String,
): String {
    var retryCount = initialRetryCount
    var lastError: Throwable? = null
    // With initialRetryCount 0 and maxRetries 3 there are at most four attempts. An
    // initialRetryCount above maxRetries skips the loop and throws IllegalStateException.
    while (retryCount <= maxRetries) {
        checkCancelled()
        try {
            return execute()
        } catch (error: Throwable) {
            // Cancellation is rethrown at once, so it is never counted or retried.
            if (error is CancellationException) throw error
            retryCount += 1
            onAttemptFailure(retryCount, error)
            lastError = error
            if (!isRetryableChunkTranscriptionError(error) || retryCount > maxRetries) break
            // The first retry waits backoff(0) because retryCount was already incremented.
            delayFn(chunkRetryBackoffMs(retryCount - 1, isRateLimitTranscriptionError(error)))
            checkCancelled()
            onRetryStart(retryCount)
        }
    }
    throw lastError ?: IllegalStateException("文字起こしに失敗しました。")
}

internal suspend fun <T> transcribeChunksConcurrently(
    chunks: List<MediaSummaryChunk>,
    concurrency: Int = defaultTranscriptionConcurrency(),
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    process: suspend (MediaSummaryChunk) -> T,
): List<T> {
    if (chunks.isEmpty()) return emptyList()
    // For example, two chunks with concurrency 5 give two workers.
    val workerCount = minOf(concurrency.coerceIn(1, MAX_TRANSCRIPTION_CONCURRENCY), chunks.size)
    return if (workerCount == 1) {
        // A single worker runs the chunks in order on the caller's context, not on the dispatcher.
        chunks.map { process(it) }
    } else {
        val gate = Semaphore(workerCount)
        coroutineScope {
            // awaitAll returns results in chunk order. The first failure cancels the remaining
            // chunks in this scope.
            chunks.map { chunk ->
                async(dispatcher) {
                    gate.withPermit { process(chunk) }
                }
            }.awaitAll()
        }
    }
}
