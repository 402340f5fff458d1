package com.example.wakayamaportal.media_summary_v2

internal fun MediaSummaryJobStore.ensureNotCancelled(
    jobId: String,
    notifier: MediaSummaryNotificationHelper
): MediaSummaryJob {
    // A missing job is treated the same as a cancelled one.
    val job = loadJob(jobId) ?: throw JobCancelledException()
    if (job.status == MediaSummaryJobStatus.CANCELLED) {
        notifier.cancel(jobId)
        throw JobCancelledException()
    }
    return job
}
