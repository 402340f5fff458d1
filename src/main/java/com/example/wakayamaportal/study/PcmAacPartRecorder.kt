/*
 * Records 16 kHz mono 16-bit PCM from the microphone on a dedicated worker thread, encodes it
 * through AacPartWriter, and starts a new numbered part file once a part holds partMaxMillis worth
 * of PCM. start() checks permission and opens the recorder and the first writer before it sets
 * running and launches runCapture. stop() clears running and waits on stopLatch while the worker
 * flushes, stops and closes everything. Listeners receive 200 ms chunks, and currentAmplitude
 * reads the peak of the latest buffer. The files list is shared between the worker and callers
 * under filesLock.
 */
package com.example.wakayamaportal.study

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import com.example.wakayamaportal.media_summary_v2.RealtimeAudioFeed
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * [AudioRecord] で取得した PCM(16kHz mono) を [AacPartWriter] でエンコードし、
 * [partMaxMillis] ごとにパートファイルへ分割して書き出す録音経路。
 *
 * スレッド: 録音スレッドが read した PCM をそのまま [AacPartWriter.writePcm] に流し、
 * [setAudioFrameListener] のリスナーにはチャンク単位で渡す。
 * fatal な例外は [onFatalError] で通知する。
 */
internal class PcmAacPartRecorder(
    private val context: Context,
    private val partMaxMillis: Long,
    private val createPartFile: (index: Int) -> File,
    private val onPartRotated: (closedFile: File, closedIndex: Int) -> Unit,
    private val onFatalError: (message: String) -> Unit
) : RealtimeAudioFeed {
    private val sampleRate = 16_000
    private val bytesPerSample = 2
    /**
     * Maximum absolute sample of the most recent buffer; the worker writes it and currentAmplitude
     * reads it.
     */
    private val peak = AtomicInteger(0)
    private val paused = AtomicBoolean(false)
    private val running = AtomicBoolean(false)
    /**
     * Counted down by the worker when runCapture exits, so stop() can wait for cleanup to finish.
     */
    private val stopLatch = CountDownLatch(1)
    private var worker: Thread? = null
    /**
     * Total PCM bytes passed to writers across all parts, excluding paused audio; durationMillis
     * derives from it.
     */
    @Volatile private var bytesRead: Long = 0L
    @Volatile private var audioFrameListener: ((ByteArray) -> Unit)? = null
    @Volatile private var activeFile: File? = null
    private val filesLock = Any()
    private val files: MutableList<File> = mutableListOf()

    val isRunning: Boolean get() = running.get()

    fun recordedFiles(): List<File> = synchronized(filesLock) {
        // Leaves out any part whose file is missing or zero-length.
        files.filter { it.exists() && it.length() > 0L }
    }

    fun start(): Boolean {
        // A second call while capturing returns true without opening another recorder.
        if (running.get()) return true
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!permission) {
            onFatalError("マイク権限が許可されていません。")
            return false
        }
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize reports errors as negative codes, so a non-positive result means the
        // format is unsupported.
        if (minBufferSize <= 0) {
            onFatalError("マイク入力を初期化できませんでした。")
            return false
        }
        val audioRecord = try {
            // The buffer is the larger of twice the platform minimum and 12800 bytes, which is two
            // 200 ms listener chunks.
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                (minBufferSize * 2).coerceAtLeast(frameChunkBytes * 2)
            )
        } catch (error: Throwable) {
            // VirtualMachineError such as OutOfMemoryError is rethrown, and any other failure is
            // reported and returns false.
            if (error is VirtualMachineError) throw error
            onFatalError(error.message ?: "マイクを開けませんでした。")
            return false
        }
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            try { audioRecord.release() } catch (_: Throwable) {}
            onFatalError("マイク入力を初期化できませんでした。")
            return false
        }
        // Part 0 is created before its writer; if the writer fails, the recorder is released and
        // the file deleted.
        val initialFile = createPartFile(0)
        val initialWriter = runCatching { AacPartWriter(initialFile, sampleRate) }.getOrElse { error ->
            try { audioRecord.release() } catch (_: Throwable) {}
            try { initialFile.delete() } catch (_: Throwable) {}
            onFatalError(error.message ?: "音声エンコーダーを初期化できませんでした。")
            return false
        }
        // Clearing the list makes recordedFiles reflect only the current session.
        synchronized(filesLock) {
            files.clear()
            files.add(initialFile)
        }
        activeFile = initialFile
        bytesRead = 0L
        paused.set(false)
        // Set before the worker starts so its loop condition holds on the first check; the failure
        // path below resets it.
        running.set(true)
        try {
            audioRecord.startRecording()
        } catch (error: Throwable) {
            if (error is VirtualMachineError) throw error
            running.set(false)
            try { initialWriter.close() } catch (_: Throwable) {}
            try { audioRecord.release() } catch (_: Throwable) {}
            try { initialFile.delete() } catch (_: Throwable) {}
            synchronized(filesLock) { files.clear() }
            activeFile = null
            onFatalError(error.message ?: "録音を開始できませんでした。")
            return false
        }
        val thread = Thread({ runCapture(audioRecord, initialFile, initialWriter) }, "pelbenix-pcm-aac-recorder").apply {
            priority = Thread.MAX_PRIORITY - 1
            start()
        }
        worker = thread
        return true
    }

    private fun runCapture(audioRecord: AudioRecord, initialFile: File, initialWriter: AacPartWriter) {
        // 3200 bytes is 1600 samples, or 100 ms at 16 kHz.
        val buffer = ByteArray(3200) // 100ms @ 16kHz mono PCM16
        var currentFile = initialFile
        var currentWriter: AacPartWriter? = initialWriter
        var partIndex = 0
        var partBytes = 0L
        // For example, partMaxMillis 60000 gives 60000 × 16000 × 2 / 1000 = 1,920,000 bytes;
        // rotation happens after the limit is reached, so a part can exceed it by up to one read.
        var partMaxBytes = partMaxMillis * sampleRate * bytesPerSample / 1000
        val chunkBuffer = ByteArrayOutputStream(frameChunkBytes)
        // Copies and clears the pending bytes; listener exceptions are swallowed so a listener
        // cannot end capture.
        fun emitChunk() {
            if (chunkBuffer.size() <= 0) return
            val chunk = chunkBuffer.toByteArray()
            chunkBuffer.reset()
            try { audioFrameListener?.invoke(chunk) } catch (_: Throwable) {}
        }
        try {
            while (running.get()) {
                val read = audioRecord.read(buffer, 0, buffer.size)
                // A zero read retries at once; negative error codes back off 20 ms, and an
                // interrupt ends the loop.
                if (read <= 0) {
                    if (read < 0) {
                        try { Thread.sleep(20) } catch (_: InterruptedException) { break }
                    }
                    continue
                }
                // Paused audio is neither encoded nor counted, and a partly filled chunk is
                // dropped.
                if (paused.get()) {
                    peak.set(0)
                    chunkBuffer.reset()
                    continue
                }
                var currentPeak = 0
                var idx = 0
                // Decodes little-endian samples; bytes 0x00, 0x80 give -32768, magnitude 32768. A
                // trailing odd byte is skipped.
                while (idx + 1 < read) {
                    val lo = buffer[idx].toInt() and 0xff
                    val hi = buffer[idx + 1].toInt() shl 8
                    val value = (hi or lo).toShort().toInt()
                    val magnitude = if (value < 0) -value else value
                    if (magnitude > currentPeak) currentPeak = magnitude
                    idx += 2
                }
                peak.set(currentPeak)
                // The writer is null only after a failed rotation, which already breaks out of the
                // loop; the check also lets the compiler smart-cast.
                if (currentWriter == null) break
                currentWriter.writePcm(buffer, read)
                bytesRead += read
                partBytes += read
                chunkBuffer.write(buffer, 0, read)
                if (chunkBuffer.size() >= frameChunkBytes) emitChunk()
                // Rotation flushes the chunk, closes the old writer, opens the next part, and only
                // then reports the closed part.
                if (partBytes >= partMaxBytes) {
                    emitChunk() // 旧パートに残ったPCMを流し切ってからクローズ
                    try { currentWriter.close() } catch (_: Throwable) {}
                    val nextIndex = partIndex + 1
                    val nextFile = createPartFile(nextIndex)
                    val nextWriter = try { AacPartWriter(nextFile, sampleRate) } catch (_: Throwable) { null }
                    // The new file is not added to files; the closed part is still reported before
                    // the fatal error ends capture.
                    if (nextWriter == null) {
                        currentWriter = null
                        onPartRotated(currentFile, partIndex)
                        onFatalError("録音の分割に失敗しました。ここまでの音声は保存しています。")
                        break
                    }
                    synchronized(filesLock) { files.add(nextFile) }
                    activeFile = nextFile
                    currentWriter = nextWriter
                    // 次パートの準備ができてから閉じたパートを通知する。
                    onPartRotated(currentFile, partIndex)
                    currentFile = nextFile
                    partIndex = nextIndex
                    partBytes = 0L
                    partMaxBytes = partMaxMillis * sampleRate * bytesPerSample / 1000
                }
            }
            // Normal exit: flush the remaining chunk, stop and release the recorder, then close
            // the writer.
            running.set(false)
            peak.set(0)
            emitChunk() // 停止時はチャンクサイズ未満でも残PCMを流す
            try { audioRecord.stop() } catch (_: Throwable) {}
            try { audioRecord.release() } catch (_: Throwable) {}
            if (currentWriter != null) {
                try { currentWriter.close() } catch (_: Throwable) {}
            }
        } catch (fatal: Throwable) {
            // Cleans up and releases the latch before rethrowing, so stop() does not wait the full
            // timeout.
            if (fatal is VirtualMachineError) {
                running.set(false)
                peak.set(0)
                emitChunk()
                try { audioRecord.stop() } catch (_: Throwable) {}
                try { audioRecord.release() } catch (_: Throwable) {}
                if (currentWriter != null) try { currentWriter.close() } catch (_: Throwable) {}
                stopLatch.countDown()
                throw fatal
            }
            // Reports the error only if running is still set, so a failure after stop() cleared
            // the flag stays silent.
            if (running.get()) {
                try { onFatalError(fatal.message ?: "録音中にエラーが発生しました。") } catch (_: Throwable) {}
            }
            running.set(false)
            peak.set(0)
            emitChunk()
            try { audioRecord.stop() } catch (_: Throwable) {}
            try { audioRecord.release() } catch (_: Throwable) {}
            if (currentWriter != null) try { currentWriter.close() } catch (_: Throwable) {}
        }
        // Released only after the writer is closed, so files returned by stop() are finished.
        stopLatch.countDown()
    }

    /** 直近に読み取ったバッファのピーク振幅。一時停止中・停止中は 0。 */
    fun currentAmplitude(): Int = if (paused.get() || !running.get()) 0 else peak.get()

    /** 一時停止中は読み取った PCM を書き出さずに破棄する。 */
    fun pause() {
        // The worker drops the pending chunk on its next read.
        paused.set(true)
        peak.set(0)
    }

    fun resume() {
        paused.set(false)
    }

    fun stop(): List<File> {
        // Only the caller that flips running waits; if the worker already ended on its own, the
        // files return immediately.
        val wasRunning = running.compareAndSet(true, false)
        if (wasRunning) {
            // Waits at most 6 s; a timeout or interrupt is ignored and the list is returned
            // anyway.
            try { stopLatch.await(6, TimeUnit.SECONDS) } catch (_: Throwable) {}
        }
        return recordedFiles()
    }

    override fun isPaused(): Boolean = paused.get()

    /**
     * 6400 bytes is 3200 samples, or 200 ms of audio.
     */
    private val frameChunkBytes = 6400 // 6400=200ms

    /**
     * Bytes divided by 32 bytes per millisecond; 320000 bytes gives 10000 ms.
     */
    override fun durationMillis(): Long = bytesRead * 1000L / (sampleRate * bytesPerSample)

    override fun setAudioFrameListener(listener: ((ByteArray) -> Unit)?) {
        // Volatile, so the worker picks up the new listener at its next emit.
        audioFrameListener = listener
    }
}
