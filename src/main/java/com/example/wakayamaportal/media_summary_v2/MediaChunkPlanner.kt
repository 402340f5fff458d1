/*
 * Cuts one or more audio files into time-ranged chunk files and places every chunk on one timeline
 * that runs across all sources. prepareChunks reads each file's duration and picks a chunk length
 * from its average bitrate. A file that fits in one chunk is used as is. A longer file goes to
 * splitAudioFile, which copies each range's samples into an MPEG-4 file through extractAudioRange.
 * Chunk times start out local to their file and are then shifted by the total duration of the
 * files before it. formatMediaSummaryDuration turns millisecond times into display text.
 */
package com.example.wakayamaportal.media_summary_v2

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.ceil

class MediaChunkPlanner {

    fun prepareChunks(
        jobId: String,
        sourcePaths: List<String>,
        outputDir: File
    ): List<PreparedChunk> {
        outputDir.mkdirs()
        // Missing or zero-length paths are dropped silently, and error() throws
        // IllegalStateException only when none remain.
        val sourceFiles = sourcePaths.map(::File).filter { it.exists() && it.length() > 0L }
        if (sourceFiles.isEmpty()) error("No readable audio files were found.")

        val out = mutableListOf<PreparedChunk>()
        var globalStartMs = 0L
        // 各ファイルのチャンク位置は、それまでのファイルの合計長だけずらして全体の時刻にする。
        sourceFiles.forEach { file ->
            val durationMs = mediaDurationMs(file).takeIf { it > 0L } ?: FIVE_MINUTES_MS
            // When the metadata duration is missing or zero, five minutes is used both as the
            // assumed duration and, through chooseChunkMs, as the chunk length.
            val chunkMs = chooseChunkMs(file.length(), durationMs)
            // The one-second slack keeps the original file whole rather than cutting off a tiny
            // tail, e.g. a 300,800 ms file with a 300,000 ms chunk length stays as one chunk.
            val prepared = if (durationMs <= chunkMs + 1_000L) {
                listOf(PreparedChunk(file = file, startMs = 0L, endMs = durationMs))
            } else {
                // Passing out.size as the base index numbers chunk files consecutively across all
                // sources of the job, so names from different files do not collide.
                splitAudioFile(jobId, file, outputDir, durationMs, chunkMs, out.size)
            }
            prepared.forEach { chunk ->
                out += chunk.copy(
                    startMs = chunk.startMs + globalStartMs,
                    endMs = chunk.endMs + globalStartMs
                )
            }
            // The offset grows by the duration used for chunking, not by the last chunk's end
            // time.
            globalStartMs += durationMs
        }
        return out
    }

    private fun preparePreSplitSources(sourceFiles: List<File>): List<PreparedChunk> {
        val chunks = mutableListOf<PreparedChunk>()
        var globalStartMs = 0L

        sourceFiles.forEach { file ->
            val durationMs = safeMediaDurationMs(file)
                .takeIf { it > 0L }
                ?: estimatePreSplitDurationMs(file, sourceFiles)

            chunks += PreparedChunk(
                file = file,
                startMs = globalStartMs,
                endMs = globalStartMs + durationMs
            )
            globalStartMs += durationMs
        }

        return chunks
    }

    private fun estimatePreSplitDurationMs(source: File, sourceFiles: List<File>): Long {
        val firstChunkBytes = sourceFiles.firstOrNull()?.length()?.takeIf { it > 0L } ?: return TEN_MINUTES_MS
        return ((source.length().toDouble() * TEN_MINUTES_MS.toDouble()) / firstChunkBytes.toDouble())
            .toLong()
            .coerceIn(1_000L, TEN_MINUTES_MS)
    }

    private fun chooseChunkMs(fileBytes: Long, durationMs: Long): Long {
        if (durationMs <= 0L || fileBytes <= 0L) return FIVE_MINUTES_MS
        // 1チャンクの目標バイト数をビットレートで割ってチャンク長を決め、MIN_CHUNK_MS〜5分に収める。
        val bytesPerMs = fileBytes.toDouble() / durationMs.toDouble()
        // Example: a 100 MiB, 10-minute file gives 104,857,600 / 600,000 ≈ 174.8 bytes per ms, so
        // the constant divided by that is about 113,500 ms (under five minutes), which is kept;
        // above about 330 bytes per ms the result drops below MIN_CHUNK_MS and is raised to one
        // minute.
        return minOf(
            FIVE_MINUTES_MS,
            (19_839_057.919999998 / bytesPerMs).toLong().coerceAtLeast(MIN_CHUNK_MS)
        )
    }

    private fun splitAudioFile(
        jobId: String,
        source: File,
        outputDir: File,
        durationMs: Long,
        chunkMs: Long,
        baseIndex: Int
    ): List<PreparedChunk> {
        // Example: 720,000 ms at 300,000 ms per chunk gives ceil(2.4) = 3 chunks, the last
        // covering 600,000 to 720,000.
        val chunkCount = ceil(durationMs.toDouble() / chunkMs.toDouble()).toInt().coerceAtLeast(1)
        val result = mutableListOf<PreparedChunk>()

        for (index in 0 until chunkCount) {
            val localStart = index.toLong() * chunkMs
            val localEnd = minOf(durationMs, localStart + chunkMs)

            // 既に作成済みのチャンクファイルは再利用する。
            val outFile = File(
                outputDir,
                "${jobId}_chunk_${(baseIndex + index).toString().padStart(3, '0')}.m4a"
            )

            // A non-empty file with the same name is reused without checking its range, so a rerun
            // with the same jobId only fills in the missing chunks.
            if (!outFile.exists() || outFile.length() == 0L) {
                // On failure the partial file is deleted so that a later run does not reuse it.
                runCatching {
                    extractAudioRange(
                        source = source,
                        output = outFile,
                        startUs = localStart * 1_000L,
                        endUs = localEnd * 1_000L
                    )
                }.onFailure { error ->
                    outFile.delete()
                    throw IllegalStateException(
                        "Failed to create an audio chunk: ${error.message}"
                    )
                }
            }

            // Times stay local to the source here; prepareChunks adds the global offset.
            result += PreparedChunk(
                file = outFile,
                startMs = localStart,
                endMs = localEnd
            )
        }

        return result
    }

    // 音声トラックを再エンコードせず、MediaExtractor/MediaMuxerでそのまま切り出す。
    private fun extractAudioRange(source: File, output: File, startUs: Long, endUs: Long) {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(source.absolutePath)
            // The first track whose MIME type starts with "audio/" is used, and any other tracks
            // are ignored.
            val audioTrackIndex = (0 until extractor.trackCount).firstOrNull { trackIndex ->
                extractor.getTrackFormat(trackIndex).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: error("Audio track was not found.")
            val inputFormat = extractor.getTrackFormat(audioTrackIndex)
            extractor.selectTrack(audioTrackIndex)
            // A sync-point seek can land before startUs, so the loop below skips the samples that
            // come earlier.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            output.parentFile?.mkdirs()
            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val outTrackIndex = muxer.addTrack(inputFormat)
            muxer.start()

            // Each sample is read into the start of this one reused direct buffer before it is
            // written.
            val buffer = ByteBuffer.allocateDirect(1024 * 1024)
            val info = MediaCodec.BufferInfo()
            while (true) {
                val sampleTime = extractor.sampleTime
                // The loop stops at end of stream (-1) or at the first sample after endUs, so a
                // sample timed exactly at endUs is still written.
                if (sampleTime < 0L || sampleTime > endUs) break
                // The startUs > 0 check keeps every sample from the first chunk even if its
                // timestamps start above zero.
                if (startUs > 0L && sampleTime < startUs) {
                    extractor.advance()
                    continue
                }
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val flags = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    MediaCodec.BUFFER_FLAG_KEY_FRAME
                } else {
                    0
                }
                // Timestamps are shifted so that each chunk starts at zero, and are clamped at
                // zero.
                info.set(0, size, (sampleTime - startUs).coerceAtLeast(0L), flags)
                muxer.writeSampleData(outTrackIndex, buffer, info)
                extractor.advance()
            }
        } finally {
            // Each step is wrapped separately so that a failing stop still lets both objects be
            // released.
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            runCatching { extractor.release() }
        }
    }

    private fun safeMediaDurationMs(file: File): Long {
        return runCatching { mediaDurationMs(file) }.getOrDefault(0L)
    }

    private fun mediaDurationMs(file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // The duration value is a millisecond string; if it is missing or not numeric the
            // result is 0, which callers treat as unknown.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } finally {
            runCatching { retriever.release() }
        }
    }

    companion object {
        const val TEN_MINUTES_MS = 10 * 60 * 1000L
        const val FIVE_MINUTES_MS = 5 * 60 * 1000L
        private const val MAX_CHUNK_BYTES = 22L * 1024L * 1024L
        private const val MIN_CHUNK_MS = 60 * 1000L
    }
}

fun formatMediaSummaryDuration(ms: Long): String {
    // Whole minutes are not folded into hours, e.g. 3,725,000 ms → 3725 s → "62:05", and negative
    // input shows as "0:00".
    val totalSeconds = (ms / 1000L).coerceAtLeast(0L)
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return "%d:%02d".format(Locale.JAPAN, minutes, seconds)
}
