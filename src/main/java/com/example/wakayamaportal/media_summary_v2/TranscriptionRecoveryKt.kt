/*
 * Holds two plain helpers for recovery: one builds a partial transcript with time ranges, the
 * other classifies a chunk.
 */
@file:JvmName("TranscriptionRecoveryKt")

package com.example.wakayamaportal.media_summary_v2

/**
 * Sorts by chunkIndex, so chunks 2, 0, 1 come out as blocks 0, 1, 2, each headed by its start-end
 * range; blank transcripts get a placeholder.
 */
fun partialRecoveryTranscript(chunks: List<MediaSummaryChunk>): String = chunks
    .sortedBy { it.chunkIndex }
    .joinToString("\n\n") { chunk ->
        "[${formatMediaSummaryDuration(chunk.startMs)}-${formatMediaSummaryDuration(chunk.endMs)}]\n" +
            chunk.transcript.ifBlank { "【この区間の文字起こしは未取得です】" }
    }

/**
 * Case order matters: a saved transcript wins, missing audio beats a journal, and a journal beats
 * the attempt flag, so a chunk with both is LOOKUP.
 */
fun chunkRecoveryKind(
    chunk: MediaSummaryChunk,
    hasJournal: Boolean,
    hasAudio: Boolean
): ChunkRecoveryKind = when {
    chunk.transcript.isNotBlank() -> ChunkRecoveryKind.SAVED
    !hasAudio -> ChunkRecoveryKind.MISSING_AUDIO
    hasJournal -> ChunkRecoveryKind.LOOKUP
    chunk.hasTranscriptionAttempt -> ChunkRecoveryKind.LEGACY_UNKNOWN
    else -> ChunkRecoveryKind.UNSENT
}
