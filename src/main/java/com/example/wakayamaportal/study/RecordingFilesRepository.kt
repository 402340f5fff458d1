/*
 * Groups the .m4a files in the recordings folder into SavedRecordingGroup values, and keeps a JSON
 * sidecar beside each recording's first part. Each group's details come from its sidecar first,
 * then from a linked recording-type summary job, then from the audio files themselves. Reads and
 * writes both find the sidecar through recordingMetadataFile, so callers must pass a recording's
 * files with the first part first.
 */
package com.example.wakayamaportal.study

import android.content.Context
import android.content.ContextWrapper
import android.media.MediaMetadataRetriever
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStore
import com.example.wakayamaportal.media_summary_v2.MediaSummarySourceType
import com.example.wakayamaportal.media_summary_v2.MediaSummaryV2Enqueuer
import java.io.File
import org.json.JSONObject

class RecordingFilesRepository(context: Context) : ContextWrapper(context.applicationContext) {

    /**
     * The folder is created if it is missing, so callers can list or write into it right away.
     */
    fun recordingDir(): File = File(filesDir, "lecture_recordings").also { it.mkdirs() }

    internal fun savedRecordingGroups(): List<SavedRecordingGroup> {
        val dir = recordingDir()
        val files = dir.listFiles { file -> file.isFile && file.name.endsWith(".m4a") && file.length() > 0L }
            ?.sortedWith(compareBy<File> { it.name }.thenBy { it.lastModified() })
            .orEmpty()
        if (files.isEmpty()) return emptyList()

        // Maps the canonical path of each job's source files to that job after reconcileWorkState.
        // If two jobs list the same path, toMap keeps the later one.
        val jobsByPath = MediaSummaryJobStore(applicationContext)
            .loadJobs()
            .filter { it.sourceType == MediaSummarySourceType.RECORDING }
            .map { job -> MediaSummaryV2Enqueuer.reconcileWorkState(applicationContext, job) }
            .flatMap { job -> job.sourcePaths.map { it to job } }
            .mapNotNull { (path, job) ->
                runCatching { File(path).canonicalPath }.getOrNull()?.let { it to job }
            }
            .toMap()
        // Splits the sorted files into recordings. A new group starts at the first file and at
        // each name containing "_part1.", so the sequence part1, part2, part1 gives two groups.
        return files
            .fold(mutableListOf<MutableList<File>>()) { groups, file ->
                val startsNextRecording = file.name.contains("_part1.")
                if (groups.isEmpty() || startsNextRecording) groups.add(mutableListOf())
                groups.last().add(file)
                groups
            }.map { group ->
                val meta = readRecordingMetadata(group)
                // If a group's parts link to different jobs, the job with the latest updatedAt is
                // used.
                val linkedJob = group
                    .mapNotNull { file -> runCatching { file.canonicalPath }.getOrNull() }
                    .asSequence()
                    .mapNotNull { path -> jobsByPath[path] }
                    .maxByOrNull { it.updatedAt }
                // Uses a positive sidecar value first, then the timestamp in the first file's
                // name, then the oldest modification time.
                val startedAt = meta?.optLong("startedAt")
                    ?.takeIf { it > 0L }
                    ?: group.firstOrNull()?.let(::recordingTimestampFromName)
                    ?: group.minOf { it.lastModified() }
                // A zero modification time counts as now. The duration is the sidecar value, or
                // else the sum of each part's probed duration. Title and course fall back to the
                // job's values when the sidecar's are blank.
                SavedRecordingGroup(
                    files = group,
                    startedAt = startedAt,
                    updatedAt = group.maxOf { it.lastModified().takeIf { ts -> ts > 0L } ?: System.currentTimeMillis() },
                    durationMs = meta?.optLong("durationMs")?.takeIf { it > 0L } ?: group.sumOf(::mediaDurationMs),
                    bytes = group.sumOf { it.length().coerceAtLeast(0L) },
                    partCount = group.size,
                    title = meta?.optString("title").orEmpty().ifBlank { linkedJob?.title.orEmpty() },
                    courseName = meta?.optString("courseName").orEmpty().ifBlank { linkedJob?.courseName.orEmpty() },
                    jobStatus = linkedJob?.status,
                    jobId = linkedJob?.jobId,
                    noteId = linkedJob?.noteId.orEmpty()
                )
            }.filter { it.bytes > 0L }
            .sortedBy { it.updatedAt }
    }

    /**
     * Does nothing for an empty list. Write errors are ignored, so the sidecar may not exist
     * afterwards.
     */
    fun writeRecordingMetadata(files: List<File>, title: String, course: String) {
        val first = files.firstOrNull() ?: return
        val startedAt = recordingTimestampFromName(first) ?: System.currentTimeMillis()
        val meta = JSONObject().apply {
            put("startedAt", startedAt)
            put("updatedAt", System.currentTimeMillis())
            put("durationMs", files.sumOf(::mediaDurationMs))
            put("title", title.trim())
            put("courseName", course.trim())
            put("partCount", files.size)
        }
        runCatching { recordingMetadataFile(first).writeText(meta.toString(), Charsets.UTF_8) }
    }

    fun readRecordingMetadata(files: List<File>): JSONObject? {
        // Returns null if the list is empty, if there is no sidecar, or if its text is not valid
        // JSON.
        val file = files.firstOrNull()?.let(::recordingMetadataFile)?.takeIf { it.exists() } ?: return null
        return runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull()
    }

    /**
     * For example, lecture_5_part1.m4a maps to lecture_5_part1.json in the same folder.
     */
    fun recordingMetadataFile(firstFile: File): File {
        val base = firstFile.nameWithoutExtension
        return File(firstFile.parentFile ?: recordingDir(), "$base.json")
    }

    /**
     * Returns 0 for a missing or empty file, or when the duration can't be read. The retriever is
     * released in every case.
     */
    fun mediaDurationMs(file: File): Long {
        if (!file.exists() || file.length() <= 0L) return 0L
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            runCatching { retriever.release() }
        }
    }
}
