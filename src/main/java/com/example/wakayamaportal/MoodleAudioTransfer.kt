/*
 * Runs one HLS audio download at a time on a background thread and posts progress and the outcome
 * to the UI thread; the closed flag set by close blocks new downloads and drops queued callbacks.
 */
package com.example.wakayamaportal

import android.util.Log
import android.webkit.CookieManager
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MoodleAudioTransfer(
    private val activity: MainActivity
) {
    private val downloader = MoodleMediaAudioDownloader(activity.applicationContext)
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val closed = AtomicBoolean(false)
    private val busy = AtomicBoolean(false)

    fun download(
        candidate: MoodleVideoCandidate,
        userAgent: String?,
        referer: String,
        onProgress: (Int, String) -> Unit,
        onDone: (MoodleAudioDownloadResult?, String) -> Unit
    ) {
        // Only one download at a time; further requests are ignored while busy.
        if (closed.get() || !busy.compareAndSet(false, true)) return

        // Read on the calling thread and passed along so the download sends the WebView's cookies
        // for this URL.
        val cookieHeader = CookieManager.getInstance().getCookie(candidate.url)
        Toast.makeText(activity, "音声を保存しています...", Toast.LENGTH_SHORT).show()

        executor.execute {
            val result = runCatching {
                if (candidate.type != MoodleVideoCandidateType.HLS) {
                    // require(false) always throws, and runCatching turns that into a failure, so
                    // a non-HLS candidate ends with the generic failure message.
                    require(false) { "HLS音声候補だけ対応しています。" }
                }
                downloader.downloadFullHlsAudio(candidate.url, userAgent, referer, cookieHeader) { progress, message ->
                    activity.runOnUiThread {
                        if (!closed.get()) onProgress(progress, message)
                    }
                }
            }
            result.exceptionOrNull()?.let { Log.w("MoodleAudioTransfer", "Audio download failed", it) }
            // Cleared before onDone is posted, so another download can start before the previous
            // onDone runs.
            busy.set(false)
            activity.runOnUiThread {
                if (!closed.get()) {
                    val value = result.getOrNull()
                    val message = value?.message ?: "全音声保存に失敗しました。動画を再生して再検出してください。"
                    onDone(value, message)
                }
            }
        }
    }

    fun close() {
        closed.set(true)
        executor.shutdown()
    }
}
