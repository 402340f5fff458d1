/*
 * Caches transcripts of recording files as text files under root, keyed by a hash of the
 * recording's canonical path, length and modification time, so a changed recording gets a new key.
 * transcribe returns the saved text, or calls the client once and stores its result. saveDirect
 * stores text obtained elsewhere, and readSaved reads without locking. Both writers write a synced
 * .tmp file and rename it onto the .txt target, under a per-target lock shared by every cache
 * instance.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class RecordingTranscriptCache(private val root: File) {
    /**
     * Produces 64 lowercase hex characters from a SHA-256 digest; the same path with a different
     * length hashes differently.
     */
    private fun key(audio: File): String =
        MessageDigest.getInstance("SHA-256")
            .digest("${audio.canonicalPath}|${audio.length()}|${audio.lastModified()}".toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    internal fun readSaved(audio: File): String? {
        val target = File(root, "${key(audio)}.txt")
        // A missing or blank file yields null.
        return target.takeIf(File::isFile)?.readText(Charsets.UTF_8)?.takeIf { it.isNotBlank() }
    }

    internal fun saveDirect(audio: File, text: String): Boolean {
        val transcript = text.trim()
        // Returns false without writing for blank text or a missing or empty recording.
        if (transcript.isBlank() || !audio.isFile || audio.length() <= 0L) return false
        val cacheKey = key(audio)
        val target = File(root, "$cacheKey.txt")
        val lock = locks.computeIfAbsent(target.absolutePath) { Any() }
        synchronized(lock) {
            root.mkdirs()
            val temporary = File(root, "$cacheKey.tmp")
            temporary.outputStream().use { output ->
                output.write(transcript.toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            // A failed rename is reported as false rather than thrown.
            return temporary.renameTo(target)
        }
    }

    fun transcribe(
        audio: File,
        title: String,
        index: Int,
        client: TranscriptionClient
    ): String {
        val cacheKey = key(audio)
        val target = File(root, "$cacheKey.txt")
        val lock = locks.computeIfAbsent(target.absolutePath) { Any() }
        // Holding the lock across the client call makes a second caller for the same recording
        // wait, then read the saved file instead of transcribing again.
        synchronized(lock) {
            if (target.isFile) {
                // A blank saved file throws rather than triggering a new transcription.
                return target.readText(Charsets.UTF_8).ifBlank {
                    error("保存された文字起こしが空です。")
                }
            }
            if (!audio.isFile || audio.length() <= 0L) error("録音ファイルが見つかりません。")
            val result = client.transcribe(audio, title, index)
            if (result.isBlank()) error("文字起こし結果が空です。")
            root.mkdirs()
            val temporary = File(root, "$cacheKey.tmp")
            temporary.outputStream().use { output ->
                output.write(result.toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            // Throws if the rename fails, even though the client already returned a result.
            check(temporary.renameTo(target)) { "文字起こし結果を保存できませんでした。" }
            return result
        }
    }

    companion object {
        /**
         * Keyed by absolute target path and shared across instances.
         */
        private val locks = ConcurrentHashMap<String, Any>()
    }
}
