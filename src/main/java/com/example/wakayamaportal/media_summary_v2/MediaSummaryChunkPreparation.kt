/*
 * Produces the chunk list that a media summary job works through, reusing, repairing or rebuilding
 * what the store already holds. prepare first splits each never-attempted, untranscribed chunk
 * longer than 301 000 ms into pieces from the planner. Otherwise it keeps a stored list unless
 * that list looks over-split across several source files, and only then plans fresh chunks from
 * the job's source paths. Each path that produces a new list writes it to the store before
 * returning it.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.File

class MediaSummaryChunkPreparation {
    fun prepare(
        store: MediaSummaryJobStore,
        job: MediaSummaryJob
    ): List<MediaSummaryChunk> {
        val existing = store.loadChunks(job.jobId)
        // The split check runs before the rebuild test, so an oversized untouched chunk is
        // repaired even when other chunks already hold transcripts.
        val hasLongUntouchedChunk = existing.any { it.hasIncompleteChunk() }
        if (hasLongUntouchedChunk) {
            val normalized = existing.splitIncompleteChunks(store, job)
            store.replaceChunks(job.jobId, normalized)
            return normalized
        }
        // A stored list is kept unless shouldRebuildPreSplitChunks judges it over-split, and an
        // empty list always falls through to fresh planning.
        if (existing.isNotEmpty() && !shouldRebuildPreSplitChunks(job, existing)) {
            return existing
        }
        val prepared = MediaChunkPlanner().prepareChunks(
            jobId = job.jobId,
            sourcePaths = job.sourcePaths,
            outputDir = store.chunkAudioDir(job.jobId)
        ).mapIndexed { index, chunk ->
            MediaSummaryChunk(
                jobId = job.jobId,
                chunkIndex = index,
                startMs = chunk.startMs,
                endMs = chunk.endMs,
                audioFilePath = chunk.file.absolutePath,
                status = MediaSummaryChunkStatus.QUEUED,
                transcript = "",
                summary = "",
                retryCount = 0,
                summaryRetryCount = 0,
                errorMessage = ""
            )
        }
        // saveChunks is used when the job had no stored chunks, and replaceChunks when the rebuilt
        // list supersedes existing ones.
        if (existing.isEmpty()) {
            store.saveChunks(job.jobId, prepared)
        } else {
            store.replaceChunks(job.jobId, prepared)
        }
        return prepared
    }

    private fun MediaSummaryChunk.hasIncompleteChunk(): Boolean =
        !hasTranscriptionAttempt &&
            status != MediaSummaryChunkStatus.TRANSCRIBED &&
            (endMs - startMs) > 301_000L

    private fun List<MediaSummaryChunk>.splitIncompleteChunks(
        store: MediaSummaryJobStore,
        job: MediaSummaryJob
    ): List<MediaSummaryChunk> {
        val normalized = mutableListOf<MediaSummaryChunk>()
        forEach { chunk ->
            if (chunk.hasIncompleteChunk()) {
                // The chunk's own audio file is planned as a single source under a distinct job
                // id, so the offsets of the resulting pieces are relative to that file.
                val planned = MediaChunkPlanner().prepareChunks(
                    jobId = "${job.jobId}_migrate_${chunk.chunkIndex}",
                    sourcePaths = listOf(chunk.audioFilePath),
                    outputDir = store.chunkAudioDir(job.jobId)
                )
                // Offsets are shifted by the parent's start, so a parent at 600000 ms with a piece
                // from 0 to 300000 becomes 600000 to 900000. chunkIndex takes normalized.size,
                // which keeps indices consecutive across splits.
                planned.forEach { preparedChunk ->
                    normalized += chunk.copy(
                        chunkIndex = normalized.size,
                        startMs = chunk.startMs + preparedChunk.startMs,
                        endMs = chunk.startMs + preparedChunk.endMs,
                        audioFilePath = preparedChunk.file.absolutePath,
                        status = MediaSummaryChunkStatus.QUEUED,
                        transcript = "",
                        retryCount = 0,
                        errorMessage = ""
                    )
                }
            } else {
                normalized += chunk.copy(chunkIndex = normalized.size)
            }
        }
        return normalized.toList()
    }

    private fun shouldRebuildPreSplitChunks(
        job: MediaSummaryJob,
        chunks: List<MediaSummaryChunk>
    ): Boolean {
        // Any transcript or attempt protects the list, so a rebuild never discards work already
        // done.
        if (chunks.any { it.hasTranscriptionAttempt || it.transcript.isNotBlank() }) return false
        if (job.sourcePaths.size <= 1) return false
        // A rebuild needs more than two chunks per source: with 3 sources, 6 chunks are kept and 7
        // go on to the size test.
        if (chunks.size <= job.sourcePaths.size * 2) return false
        // Non-empty chunk files under 256 KiB count as small
        val smallChunkCount = chunks.count { chunk ->
            val bytes = File(chunk.audioFilePath).length()
            // File.length gives 0 for a missing file, so missing or empty files never count as
            // small.
            bytes in 1L until 262_144L
        }
        // Integer division means that with 7 chunks, 3 small files are enough to trigger a
        // rebuild.
        return smallChunkCount >= chunks.size / 2
    }
}
