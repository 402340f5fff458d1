/*
 * Downloads the complete audio of an HLS stream into .m4a files under the app's private files
 * directory. The entry method reads the manifest and, if needed, follows it to a playlist that
 * lists segments. It splits the segment indexes into groups of roughly ten minutes each. For each
 * group it writes the init chunk and then every segment of that group into a temp file, and
 * renames the temp file to the final name once the group succeeds. All HTTP requests share the
 * same redirect, timeout and header settings, and `useSafely` disconnects each one. Progress goes
 * to a callback, and the result lists the files that were written.
 */
package com.example.wakayamaportal

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class MoodleMediaAudioDownloader(context: Context) {
    /**
     * Only the application context is kept, and it is used solely to reach `filesDir`.
     */
    private val appContext = context.applicationContext

    fun downloadFullHlsAudio(
        url: String,
        userAgent: String?,
        referer: String,
        cookieHeader: String?,
        onProgress: (progressPercent: Int, message: String) -> Unit = { _, _ -> }
    ): MoodleAudioDownloadResult {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 15_000
            readTimeout = 30_000
            requestMethod = "GET"
            // Blank user agent or referer values are not sent, but a cookie header is sent
            // whenever it is non-null, even if blank.
            userAgent?.takeIf { it.isNotBlank() }?.let { setRequestProperty("User-Agent", it) }
            referer.takeIf { it.isNotBlank() }?.let { setRequestProperty("Referer", it) }
            cookieHeader?.let { setRequestProperty("Cookie", it) }
        }

        // The manifest connection stays open until the whole audio download has finished.
        return connection.useSafely {
            val code = responseCode
            // `error` throws `IllegalStateException`, which propagates to the caller after
            // `useSafely` disconnects.
            if (code !in 200..299) error("manifest download failed: HTTP $code")
            val manifest = inputStream.bufferedReader().use { it.readText() }
            val info = resolveHlsMediaManifestInfo(manifest, url, userAgent, referer, cookieHeader)
            downloadHlsAudioFull(info, userAgent, referer, cookieHeader, onProgress)
        }
    }

    private fun resolveHlsMediaManifestInfo(
        manifest: String,
        manifestUrl: String,
        userAgent: String?,
        referer: String,
        cookieHeader: String?
    ): HlsManifestInfo {
        val parsed = parseHlsManifest(manifest, manifestUrl)
        // The manifest is used as-is only when it yields both segment URLs and durations.
        if (parsed.segmentUrls.isNotEmpty() && parsed.segmentDurations.isNotEmpty()) return parsed

        // A master playlist has no segments of its own; follow it to the media playlist.
        val nested = findNestedHlsPlaylistUrl(manifest, manifestUrl) ?: return parsed
        val connection = (URL(nested).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 15_000
            readTimeout = 30_000
            requestMethod = "GET"
            userAgent?.takeIf { it.isNotBlank() }?.let { setRequestProperty("User-Agent", it) }
            referer.takeIf { it.isNotBlank() }?.let { setRequestProperty("Referer", it) }
            cookieHeader?.let { setRequestProperty("Cookie", it) }
        }

        return connection.useSafely {
            val code = responseCode
            if (code !in 200..299) error("nested manifest download failed: HTTP $code")
            val text = inputStream.bufferedReader().use { it.readText() }
            parseHlsManifest(text, nested)
        }
    }

    private fun downloadHlsAudioFull(
        info: HlsManifestInfo,
        userAgent: String?,
        referer: String,
        cookieHeader: String?,
        onProgress: (progressPercent: Int, message: String) -> Unit
    ): MoodleAudioDownloadResult {
        // An empty segment list produces a result with a message, no single file and an empty file
        // list, and performs no network access.
        if (info.segmentUrls.isEmpty()) return MoodleAudioDownloadResult("全音声保存: 音声断片がありません。", null, emptyList())

        val dir = File(appContext.filesDir, "moodle_audio").apply { mkdirs() }
        // One timestamp is shared by every part, so all files from one download share a name
        // prefix and differ only in the part number.
        val timestamp = System.currentTimeMillis()
        val segmentGroups = splitHlsSegmentsForSummary(info)
        val outputFiles = ArrayList<File>()
        var totalBytes = 0L
        var downloadedParts = 0
        // The total counts individual segments, not groups, so progress moves smoothly across part
        // boundaries.
        val totalParts = info.segmentUrls.size.coerceAtLeast(1)

        segmentGroups.forEachIndexed { partIndex, segmentIndexes ->
            val outputFile = File(dir, "moodle_audio_${timestamp}_part${partIndex + 1}.m4a")
            val tmpFile = File(dir, "${outputFile.name}.tmp")
            // Leftovers with the same names are removed so that stale bytes are never appended or
            // renamed over.
            tmpFile.delete()
            outputFile.delete()

            try {
                // The init chunk is written at the start of every part, so each part file carries
                // its own header data.
                tmpFile.outputStream().use { output ->
                    info.initUrl?.let { initUrl ->
                        totalBytes += copyUrlToStreamWithRetry(
                            initUrl,
                            output,
                            userAgent,
                            referer,
                            cookieHeader,
                            label = "init chunk ${partIndex + 1}/${segmentGroups.size}"
                        )
                    }
                    for (segmentIndex in segmentIndexes) {
                        totalBytes += copyUrlToStreamWithRetry(
                            info.segmentUrls[segmentIndex],
                            output,
                            userAgent,
                            referer,
                            cookieHeader,
                            label = "audio fragment ${segmentIndex + 1}/${info.segmentUrls.size}"
                        )
                        // Example: with 25 segments, progress is reported at 10 (40%), 20 (80%)
                        // and 25 (100%). `coerceIn` keeps the first report at 1% or more.
                        downloadedParts++
                        val progress = ((downloadedParts.toFloat() / totalParts.toFloat()) * 100f)
                            .toInt()
                            .coerceIn(1, 100)
                        if (downloadedParts % 10 == 0 || downloadedParts == totalParts) {
                            Log.d("MoodleVideo", "audio fragment $downloadedParts/$totalParts, chunk ${partIndex + 1}/${segmentGroups.size}: ${formatByteCount(totalBytes)}")
                            onProgress(
                                progress,
                                "音声を保存中... $downloadedParts/$totalParts / ${formatByteCount(totalBytes)}"
                            )
                        }
                    }
                }

                // `renameTo` can fail, for example when the target exists. The fallback copies the
                // bytes and then removes the temp file.
                if (!tmpFile.renameTo(outputFile)) {
                    tmpFile.copyTo(outputFile, overwrite = true)
                    tmpFile.delete()
                }
            } catch (e: Exception) {
                // Any failure removes this part's temp and final files before rethrowing.
                tmpFile.delete()
                outputFile.delete()
                throw e
            }

            outputFiles.add(outputFile)
            // An oversized chunk is only logged, not rejected.
            if (outputFile.length() > 8L * 1024L * 1024L) {
                Log.w("MoodleVideo", "audio chunk is large: ${outputFile.name} ${formatByteCount(outputFile.length())}")
            }
            // The 420 MiB limit counts bytes from all parts and is checked after each whole part,
            // so it can be exceeded by up to one part before this throws.
            if (totalBytes > 420L * 1024L * 1024L) error("audio file too large")
        }

        val summary = if (outputFiles.size <= 1) {
            "全音声保存 OK: ${formatDurationSeconds(info.totalSeconds)} / ${formatByteCount(totalBytes)} / ${outputFiles.firstOrNull()?.name.orEmpty()}"
        } else {
            "長い動画の音声を${outputFiles.size}分割で保存 OK: ${formatDurationSeconds(info.totalSeconds)} / ${formatByteCount(totalBytes)}"
        }
        // `singleOrNull` fills the single-file field only when exactly one part was written.
        return MoodleAudioDownloadResult(summary, outputFiles.singleOrNull(), outputFiles)
    }

    // Groups segment indexes into chunks of at most about 600 seconds; unknown durations count as 4 seconds.
    private fun splitHlsSegmentsForSummary(info: HlsManifestInfo): List<List<Int>> {
        val groups = mutableListOf<MutableList<Int>>()
        var current = mutableListOf<Int>()
        var currentDuration = 0.0
        info.segmentUrls.indices.forEach { index ->
            val duration = info.segmentDurations.getOrNull(index)?.takeIf { it > 0.0 } ?: 4.0
            // The `isNotEmpty` check means a single segment longer than 600 seconds still forms
            // its own group, and no group is ever empty.
            val shouldSplit = current.isNotEmpty() && currentDuration + duration > 600.0
            if (shouldSplit) {
                groups.add(current)
                current = mutableListOf()
                currentDuration = 0.0
            }
            current.add(index)
            currentDuration += duration
        }
        if (current.isNotEmpty()) groups.add(current)
        // The fallback applies only when there are no segments at all, in which case it returns a
        // list holding one empty list.
        return groups.ifEmpty { listOf(info.segmentUrls.indices.toList()) }
    }

    private fun copyUrlToStreamWithRetry(
        url: String,
        output: OutputStream,
        userAgent: String?,
        referer: String,
        cookieHeader: String?,
        label: String
    ): Long {
        var lastError: Exception? = null
        // There are four attempts in total, with sleeps of 1, 2 and 3 seconds between them.
        // `repeat` is inline, so the `return` exits this method on the first success.
        repeat(4) { attempt ->
            try {
                // The whole fragment is read into memory before anything is written, so a failed
                // attempt never leaves partial bytes in the output.
                val bytes = readUrlBytes(url, userAgent, referer, cookieHeader)
                output.write(bytes)
                return bytes.size.toLong()
            } catch (e: Exception) {
                lastError = e
                if (attempt < 3) {
                    Log.w("MoodleVideo", "audio download retry ${attempt + 1}/3: $label", e)
                    Thread.sleep(1000L * (attempt + 1))
                }
            }
        }
        // This is reached only after all four attempts fail. The last exception is kept as the
        // cause.
        throw IOException("音声断片の取得に失敗しました: $label (${lastError?.message.orEmpty()})", lastError)
    }

    private fun readUrlBytes(
        url: String,
        userAgent: String?,
        referer: String,
        cookieHeader: String?
    ): ByteArray {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 15_000
            // Fragments get a 60-second read timeout, double the 30 seconds used for manifests.
            readTimeout = 60_000
            requestMethod = "GET"
            userAgent?.takeIf { it.isNotBlank() }?.let { setRequestProperty("User-Agent", it) }
            referer.takeIf { it.isNotBlank() }?.let { setRequestProperty("Referer", it) }
            cookieHeader?.let { setRequestProperty("Cookie", it) }
        }

        return connection.useSafely {
            if (responseCode !in 200..299) error("fragment download failed: HTTP $responseCode")
            inputStream.use { input ->
                val buffer = ByteArrayOutputStream()
                val temp = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(temp)
                    // `read` returns -1 at end of stream. A zero return also ends the loop.
                    if (read <= 0) break
                    buffer.write(temp, 0, read)
                }
                buffer.toByteArray()
            }
        }
    }

    private fun formatDurationSeconds(seconds: Double): String {
        // Fractional seconds are truncated. Example: 125.7 gives 2 minutes 5 seconds, while 45.9
        // gives 45 seconds alone.
        val total = seconds.toInt()
        val min = total / 60
        val sec = total % 60
        return if (min > 0) "${min}分${sec}秒" else "${sec}秒"
    }

    private fun formatByteCount(bytes: Long): String {
        // Example: 1536 bytes gives "1.5KB". `Locale.ROOT` always makes the decimal separator a
        // dot.
        if (bytes < 1024L) return "${bytes}B"
        val kb = bytes / 1024.0
        if (kb < 1024.0) return String.format(Locale.ROOT, "%.1fKB", kb)
        return String.format(Locale.ROOT, "%.1fMB", kb / 1024.0)
    }

    /**
     * The inline block runs with the connection as its receiver, and the `finally` disconnects it
     * whether the block returns or throws.
     */
    private inline fun <T> HttpURLConnection.useSafely(block: HttpURLConnection.() -> T): T {
        try {
            return block()
        } finally {
            disconnect()
        }
    }
}
