/*
 * Dispatches on runtime type to the matching close, shutdown, recycle or release call; executor
 * shutdown blocks until all tasks finish.
 */
package com.example.wakayamaportal.media_summary_v2

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

// Releases closeable-like resources; unsupported types are rejected.
object ResourceRelease {
    fun release(obj: Any) {
        // Checked first, so an object that also matches a later type is closed instead.
        if (obj is AutoCloseable) {
            obj.close()
            return
        }
        if (obj is ExecutorService) {
            shutdownAndAwaitTermination(obj)
            return
        }
        if (obj is TypedArray) {
            obj.recycle()
            return
        }
        if (obj is MediaMetadataRetriever) {
            obj.release()
            return
        }
        if (obj is MediaDrm) {
            obj.release()
            return
        }
        throwIllegalArgument()
    }

    // Waits until the executor terminates; on interruption forces shutdown and restores the interrupt flag.
    fun shutdownAndAwaitTermination(executorService: ExecutorService) {
        // The shared common pool is left alone and the call returns at once.
        if (executorService !== ForkJoinPool.commonPool()) {
            var isTerminated = executorService.isTerminated
            if (isTerminated) {
                return
            }
            executorService.shutdown()
            var interrupted = false
            while (!isTerminated) {
                try {
                    // The one-day timeout only bounds each wait; the loop keeps waiting until
                    // termination is reported.
                    isTerminated = executorService.awaitTermination(1L, TimeUnit.DAYS)
                } catch (e: InterruptedException) {
                    // shutdownNow runs on the first interrupt only; later interrupts just keep
                    // waiting.
                    if (!interrupted) {
                        executorService.shutdownNow()
                    }
                    interrupted = true
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * Always throws, and the exception carries no message.
     */
    fun throwIllegalArgument() {
        throw IllegalArgumentException()
    }
}
