/*
 * Recovers transcript text for audio files from relay journals and a recording-transcript cache,
 * writes it into matching blank chunks of the owner jobs, and reloads each chunk to confirm the
 * write. A chunk that fails this check throws IllegalStateException, which halts the caller. It
 * then returns only the texts absent from every owner's chunks and full transcript.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.File

class SummaryLocalTextPreserver(private val filesDir: File) {
    private val store = MediaSummaryJobStore(filesDir)

    /**
     * Writes text recovered from relay journals and the transcript cache back into the owners'
     * blank chunks, and returns the texts not found in any owner's saved transcripts.
     */
    internal fun preserve(files: List<File>, owners: List<MediaSummaryJob>): List<RetainedRecordingText> {
        val cache = RecordingTranscriptCache(
            File(filesDir, "recording-transcripts")
        )
        // For each audio file, blank texts are dropped and duplicates merged, so identical journal
        // and cache texts yield one entry.
        val retained = files.filter { it.isFile }.flatMap { audio ->
            // Only read the journal when it or its backup exists.
            val journalText = if (
                File(audio.path + ".relay.json").exists() ||
                File(audio.path + ".relay.json.bak").exists()
            ) {
                RelayJournal(audio).load().optString("transcript")
            } else {
                ""
            }
            val cacheText = cache.readSaved(audio).orEmpty()
            listOf(journalText, cacheText).filter { it.isNotBlank() }.distinct()
                .map { RetainedRecordingText(audio, it) }
        }
        // With nothing recovered, no chunks are loaded.
        if (retained.isEmpty()) return emptyList()

        owners.forEach { job ->
            store.loadChunks(job.jobId)
                .filter { it.transcript.isBlank() }
                .forEach { chunk ->
                    val match = retained.firstOrNull {
                        // Canonical paths let different spellings of one file match; the first
                        // match wins, so journal text beats cache text.
                        it.audio.canonicalPath == File(chunk.audioFilePath).canonicalPath
                    } ?: return@forEach
                    val updated = chunk.copy(
                        status = MediaSummaryChunkStatus.TRANSCRIBED,
                        transcript = match.text,
                        errorMessage = ""
                    )
                    store.saveChunk(updated)
                    // Reloading confirms the stored chunk equals what was written.
                    val saved = store.loadChunks(job.jobId)
                        .firstOrNull { it.chunkIndex == chunk.chunkIndex }
                    check(saved == updated) {
                        "文字起こしの保存を確認できないため、音声の削除を中止しました。"
                    }
                }
        }

        // Loaded after the writes, so newly filled chunks count as evidence.
        val evidence = owners.flatMap { job ->
            store.loadChunks(job.jobId).map { it.transcript } +
                DurableTextFile(File(store.jobDir(job.jobId), "transcript_full.txt"))
                    .readOrNull()
                    .orEmpty()
        }
        // A text stays only if no evidence string contains it.
        return retained.filter { text -> evidence.none { it.contains(text.text) } }
    }
}
