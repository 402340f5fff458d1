/*
 * Polls the job store every four seconds and publishes a short status line for recording jobs as
 * the produced state value. Each poll also builds a sorted list of completed jobs and their update
 * times, compares it with the previous poll held in completedVersion, and bumps reloadToken on
 * change so dependent notes can reload.
 */
package com.example.wakayamaportal.hub

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStatus
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStore
import com.example.wakayamaportal.media_summary_v2.MediaSummarySourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<String?>.collectNotesWorkStatus(
    jobs: MediaSummaryJobStore,
    completedVersion: MutableState<List<Pair<String, Long>>?>,
    reloadToken: MutableIntState,
) {
    while (isActive) {
        val snapshot = withContext(Dispatchers.IO) {
            // A thrown or null load turns the whole snapshot into null, which the loop treats as
            // skip and retry.
            val loaded = runCatching { jobs.loadListedJobs() }.getOrNull() ?: return@withContext null
            val recordings = loaded.filter { it.sourceType == MediaSummarySourceType.RECORDING }
            val active = recordings.count { it.status in setOf(MediaSummaryJobStatus.QUEUED, MediaSummaryJobStatus.PREPARING, MediaSummaryJobStatus.TRANSCRIBING, MediaSummaryJobStatus.SUMMARIZING, MediaSummaryJobStatus.SAVING_NOTE) }
            val failed = recordings.count { it.status == MediaSummaryJobStatus.FAILED }
            // For example, 2 active and 1 failed gives "録音要約 2 件処理中 · 要確認 1 件"; with neither, the
            // joined string is blank and the status becomes null.
            val status = listOfNotNull(if (active > 0) "録音要約 $active 件処理中" else null, if (failed > 0) "要確認 $failed 件" else null).joinToString(" · ").takeIf { it.isNotBlank() }
            // This counts completed jobs of every source type, not just recordings; sorting by
            // jobId makes the list independent of load order, and keeping updatedAt lets a
            // re-completed job count as a change.
            val completed = loaded.filter { it.status == MediaSummaryJobStatus.COMPLETED }.map { it.jobId to it.updatedAt }.sortedBy { it.first }
            status to completed
        }
        // On a failed load the last status and completedVersion stay untouched until the next
        // attempt.
        if (snapshot == null) {
            delay(4_000)
            continue
        }
        value = snapshot.first
        // Trigger a notes reload whenever the set of completed jobs changes after the first poll.
        val previous = completedVersion.value
        if (previous != null && previous != snapshot.second) reloadToken.intValue++
        completedVersion.value = snapshot.second
        delay(4_000)
    }
}
