/*
 * Feeds raw PCM into an AAC encoder and writes the encoded frames into an MPEG-4 file. writePcm
 * copies the bytes into encoder input buffers and drains the output after each one. drain adds the
 * muxer track and starts the muxer lazily, on the first format change or the first real sample.
 * close sends end-of-stream, drains until the encoder reports it, then releases both objects. It
 * deletes the file if nothing was ever written.
 */
package com.example.wakayamaportal.study

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File

/**
 * Encodes 16-bit mono PCM into one AAC-LC part file (MPEG-4 container). [writePcm] is called from
 * the recorder thread only; [close] drains the encoder and finishes the file.
 */
internal class AacPartWriter(
    private val file: File,
    private val sampleRate: Int,
) : AutoCloseable {
    private val codec: MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    private val muxer: MediaMuxer
    private val info = MediaCodec.BufferInfo()
    /**
     * Stays -1 until drain adds the track and starts the muxer; only then is it valid for
     * writeSampleData.
     */
    private var track = -1
    private var muxerStarted = false
    /**
     * Counts the bytes queued so far; every presentation timestamp is derived from it.
     */
    private var pcmBytes = 0L
    private var closed = false

    init {
        try {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (error: Throwable) {
            // If configuring, starting or creating the muxer throws, the already created codec is
            // released before the error propagates.
            runCatching { codec.release() }
            throw error
        }
    }

    /** Queues [length] bytes of PCM, splitting them over as many input buffers as needed. */
    fun writePcm(buffer: ByteArray, length: Int) {
        check(!closed) { "音声パートは既に閉じています。" }
        var offset = 0
        while (offset < length) {
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            // With no free input buffer, draining output lets the encoder free one; offset is
            // unchanged, so the same bytes are retried.
            if (index < 0) {
                drain(endOfStream = false)
                continue
            }
            val input = codec.getInputBuffer(index) ?: continue
            input.clear()
            // If the buffer holds 16,384 bytes, 20,000 bytes go in as 16,384, then 3,616.
            val count = minOf(input.remaining(), length - offset)
            input.put(buffer, offset, count)
            // The timestamp is taken before pcmBytes grows, so it marks the start of this chunk.
            codec.queueInputBuffer(index, 0, count, presentationTimeUs(), 0)
            pcmBytes += count
            offset += count
            drain(endOfStream = false)
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        try {
            var index = codec.dequeueInputBuffer(TIMEOUT_US)
            var attempts = 0
            // Tries up to 50 more times, draining in between, to get a buffer for the
            // end-of-stream marker.
            while (index < 0 && attempts++ < 50) {
                drain(endOfStream = false)
                index = codec.dequeueInputBuffer(TIMEOUT_US)
            }
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(endOfStream = true)
            }
        } finally {
            runCatching { codec.stop() }
            runCatching { codec.release() }
            // stop is only valid on a started muxer.
            if (muxerStarted) runCatching { muxer.stop() }
            runCatching { muxer.release() }
            // A part that never received encoded audio has no playable content.
            if (!muxerStarted) file.delete()
        }
    }

    /**
     * Two bytes per mono sample: at 16,000 Hz, 32,000 bytes give 1,000,000 µs.
     */
    private fun presentationTimeUs(): Long = pcmBytes * 1_000_000L / (sampleRate * 2L)

    private fun drain(endOfStream: Boolean) {
        var idle = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // An ordinary drain returns at the first empty poll. At end of stream it waits
                    // up to 100 empty polls of 10 ms each.
                    if (!endOfStream || ++idle > 100) return
                }
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (!muxerStarted) {
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        muxerStarted = true
                    }
                }
                index >= 0 -> {
                    val output = codec.getOutputBuffer(index)
                    // Codec-config buffers are released without being written as samples.
                    val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (output != null && info.size > 0 && !config) {
                        // Starts the muxer here if a sample arrives before any format-change
                        // signal.
                        if (!muxerStarted) {
                            track = muxer.addTrack(codec.outputFormat)
                            muxer.start()
                            muxerStarted = true
                        }
                        // Limits the buffer to the valid bytes that info describes.
                        output.position(info.offset)
                        output.limit(info.offset + info.size)
                        muxer.writeSampleData(track, output, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private companion object {
        const val TIMEOUT_US = 10_000L
    }
}
