/*
 * Persists media-summary jobs and their chunks as JSON files under
 * appFilesDir/media_summary_v2/jobs. Each job gets one directory named by its id, holding
 * job.json, a chunks folder with one file per chunk index, an optional dismissed.json marker and
 * an audio_chunks folder. Callers create or resume a job, save and update chunks as work advances,
 * and once a job is COMPLETED they clear its heavy audio. Job reads and writes share one monitor
 * and chunk reads and writes share another; JVM monitors are reentrant, so nested calls such as
 * updateJob into saveJob do not block. supersedeKey groups jobs that describe the same source,
 * which drives both resuming and cancelling older work.
 */
package com.example.wakayamaportal.media_summary_v2

import android.content.Context
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * ジョブと各チャンクをファイルへ逐次保存し、同じジョブから処理を再開できる形にする。
 */
class MediaSummaryJobStore(private val appFilesDir: File) {

    /**
     * Uses the app's internal files directory as appFilesDir.
     */
    constructor(context: Context) : this(context.filesDir)

    /**
     * The directory is created when the store is built, so later listFiles calls on it have
     * something to read.
     */
    private val rootDir: File = File(appFilesDir, "media_summary_v2/jobs").apply { mkdirs() }

    /**
     * Guards job.json reads and writes, so updateJob can call loadJob and saveJob while already
     * holding it.
     */
    private val jobLock = Any()
    /**
     * Chunk files use a separate monitor, so chunk writes never wait on job writes.
     */
    private val chunksLock = Any()

    /**
     * Creates the job directory and its chunks folder, then writes job.json in QUEUED state, with
     * the transcript and summary paths pointing inside that directory.
     */
    fun createJob(
        sourceType: MediaSummarySourceType,
        sourcePaths: List<String>,
        title: String,
        courseName: String,
        sourceUrl: String,
        initialMemo: String,
        thinkingLevel: String = ""
    ): MediaSummaryJob {
        val now = System.currentTimeMillis()
        // Millisecond time plus a random UUID keeps ids unique even when two jobs start in the
        // same millisecond, and the id contains no path separator, so jobDir accepts it.
        val jobId = "msv2_${now}_${UUID.randomUUID()}"
        val jobDir = jobDir(jobId).apply {
            mkdirs()
            File(this, "chunks").mkdirs()
        }
        val job = MediaSummaryJob(
            jobId = jobId,
            sourceType = sourceType,
            sourcePaths = sourcePaths,
            title = title,
            courseName = courseName,
            sourceUrl = sourceUrl,
            initialMemo = initialMemo,
            status = MediaSummaryJobStatus.QUEUED,
            createdAt = now,
            updatedAt = now,
            0L,
            transcriptPath = File(jobDir, "transcript_full.txt").absolutePath,
            summaryPath = File(jobDir, "summary.json").absolutePath,
            "",
            errorMessage = "",
            thinkingLevel = thinkingLevel
        )
        // The job is written before it is returned, so loadJobs sees it immediately.
        saveJob(job)
        return job
    }

    /**
     * Reuses an unfinished job for the same source when one exists, and otherwise creates a new
     * one.
     */
    fun createOrResumeJob(
        sourceType: MediaSummarySourceType,
        sourcePaths: List<String>,
        title: String,
        courseName: String,
        sourceUrl: String,
        initialMemo: String,
        thinkingLevel: String = ""
    ): MediaSummaryJob {
        // A throwaway job with a blank id, built only so supersedeKey can compute the key for the
        // requested source.
        val probe = MediaSummaryJob(
            jobId = "",
            sourceType = sourceType,
            sourcePaths = sourcePaths,
            title = title,
            courseName = courseName,
            sourceUrl = sourceUrl,
            initialMemo = initialMemo,
            status = MediaSummaryJobStatus.QUEUED,
            createdAt = 0,
            updatedAt = 0,
            0L,
            transcriptPath = "",
            summaryPath = "",
            "",
            errorMessage = "",
            thinkingLevel = thinkingLevel
        )
        val probeKey = supersedeKey(probe)
        // Candidates must share the source type and key and must not be COMPLETED. The one with
        // the most saved chunk progress wins, and the latest updatedAt breaks ties. Example: a job
        // whose chunks score 3+2 = 5 beats a newer job that scores 3.
        loadJobs()
            .asSequence()
            .filter { it.sourceType == sourceType }
            .filter { it.status != MediaSummaryJobStatus.COMPLETED }
            .filter { supersedeKey(it) == probeKey }
            .maxWithOrNull(compareBy<MediaSummaryJob> { reusableProgressScore(it) }.thenBy { it.updatedAt })
            ?.let { resumable ->
                if (resumable.status in terminalStatuses && loadChunks(resumable.jobId).isEmpty()) {
                    throw IllegalArgumentException("旧処理の区間情報がないため、自動再送を停止しました。「文字起こしの復旧」で保存本文を確認してください。")
                }
                // Chunk retry counters are cleared before the job goes back to QUEUED, so the
                // resumed run starts with full retry budgets.
                resetFailedChunkRetries(resumable.jobId)
                return updateJob(resumable.jobId) {
                    // A blank or empty new value keeps the stored one, so resuming with partial
                    // metadata does not erase what the job already had.
                    it.copy(
                        sourcePaths = sourcePaths.ifEmpty { it.sourcePaths },
                        title = title.ifBlank { it.title },
                        courseName = courseName.ifBlank { it.courseName },
                        sourceUrl = sourceUrl.ifBlank { it.sourceUrl },
                        initialMemo = initialMemo.ifBlank { it.initialMemo },
                        status = MediaSummaryJobStatus.QUEUED,
                        errorMessage = "",
                        thinkingLevel = thinkingLevel.ifBlank { it.thinkingLevel }
                    )
                }
            }
        return createJob(sourceType, sourcePaths, title, courseName, sourceUrl, initialMemo, thinkingLevel)
    }

    /**
     * Returns null when readOrNull gives null or when parsing throws, because runCatching turns
     * every failure into null.
     */
    fun loadJob(jobId: String): MediaSummaryJob? = synchronized(jobLock) {
        val file = File(jobDir(jobId), "job.json")
        runCatching {
            DurableTextFile(file).readOrNull()?.let { text ->
                MediaSummaryJob.fromJson(JSONObject(text))
            }
        }.getOrNull()
    }

    /**
     * Reads each job directory's job.json and returns jobs newest createdAt first. Directories
     * without a readable file are skipped, but a stored jobId that differs from its directory name
     * makes the whole call throw. This read does not take jobLock.
     */
    fun loadJobs(): List<MediaSummaryJob> {
        return rootDir.listFiles { file -> file.isDirectory }
            .orEmpty()
            .mapNotNull { dir ->
                DurableTextFile(File(dir, "job.json")).readOrNull()?.let { MediaSummaryJob.fromJson(JSONObject(it)).also { job ->
                    if (job.jobId != dir.name) throw IllegalArgumentException("保存済みジョブの識別子が一致しません。")
                } }
            }
            .sortedByDescending { it.createdAt }
    }

    /** 一覧から外した終端状態の処理を除いて返す。ファイルは削除しない。 */
    fun loadListedJobs(): List<MediaSummaryJob> = loadJobs().filterNot { isDismissedFromList(it) }

    /**
     * A dismissal counts only while the job is terminal and its status and updatedAt equal those
     * in dismissed.json, so any later update puts the job back in the list. A missing file or bad
     * JSON yields false.
     */
    fun isDismissedFromList(job: MediaSummaryJob): Boolean = runCatching {
        val file = DurableTextFile(File(jobDir(job.jobId), "dismissed.json"))
        val text = file.readOrNull() ?: return false
        val record = JSONObject(text)
        job.status in terminalStatuses &&
            record.optLong("updatedAt", -1L) == job.updatedAt &&
            record.optString("status") == job.status.name
    }.getOrDefault(false)

    /** 閲覧時に読み込んだ同一状態だけを一覧から外す。 */
    internal fun dismissFromList(expected: MediaSummaryJob) {
        // Comparing with the caller's copy rejects a job that changed after it was shown, and a
        // non-terminal job is never hidden.
        val current = loadJob(expected.jobId)
            ?: throw IllegalStateException("処理が見つかりません。")
        if (current != expected || current.status !in terminalStatuses) {
            throw IllegalStateException("処理の状態が変わりました。一覧を開き直してください。")
        }
        // Records the exact status and updatedAt that isDismissedFromList compares against later.
        DurableTextFile(File(jobDir(current.jobId), "dismissed.json")).write(
            JSONObject()
                .put("updatedAt", current.updatedAt)
                .put("status", current.status.name)
                .toString()
        )
        // Reading the marker back confirms it was stored and still matches.
        if (!isDismissedFromList(current)) {
            throw IllegalStateException("一覧からの削除を保存できませんでした。")
        }
    }

    // 同じ資料に対する未終了の古い処理を停止し、停止したジョブIDを返す。
    fun cancelSupersededJobs(newJob: MediaSummaryJob): List<String> {
        // A blank key means there is no URL, title, course or path, so nothing can match and no
        // job is cancelled.
        val key = supersedeKey(newJob)
        if (key.isBlank()) return emptyList()
        // The sequence is lazy, so toList is what runs the updates. Each update goes through
        // updateJob, which throws if that job.json vanished after loadJobs ran.
        return loadJobs()
            .asSequence()
            .filter { it.jobId != newJob.jobId }
            .filter { it.sourceType == newJob.sourceType }
            .filter { supersedeKey(it) == key }
            .filter { it.status !in terminalStatuses }
            .map { oldJob ->
                updateJob(oldJob.jobId) {
                    it.copy(
                        status = MediaSummaryJobStatus.CANCELLED,
                        errorMessage = "新しい要約を開始したため、この古い処理は停止しました。"
                    )
                }
                oldJob.jobId
            }
            .toList()
    }

    /**
     * Holds jobLock across the check and the update, so the status checked here is the one
     * replaced. A terminal job is returned unchanged, and an unknown id yields null.
     */
    fun cancelJob(jobId: String, message: String = "要約を停止しました。"): MediaSummaryJob? = synchronized(jobLock) {
        val job = loadJob(jobId) ?: return null
        if (job.status in terminalStatuses) return job
        updateJob(jobId) { current ->
            current.copy(
                status = MediaSummaryJobStatus.CANCELLED,
                errorMessage = message
            )
        }
    }

    /**
     * Each save overwrites updatedAt with the current time, whatever the caller passed, and
     * creates the job directory if needed.
     */
    fun saveJob(job: MediaSummaryJob): Unit = synchronized(jobLock) {
        val toSave = job.copy(updatedAt = System.currentTimeMillis())
        jobDir(job.jobId).mkdirs()
        DurableTextFile(File(jobDir(job.jobId), "job.json")).write(toSave.toJson().toString(2))
    }

    /**
     * The read, the transform and the write all run under one lock, so concurrent updates to the
     * same job apply one after another. A missing job throws IllegalStateException through error.
     */
    fun updateJob(jobId: String, update: (MediaSummaryJob) -> MediaSummaryJob): MediaSummaryJob = synchronized(jobLock) {
        val current = loadJob(jobId) ?: error("media summary job not found: $jobId")
        val updated = update(current).copy(updatedAt = System.currentTimeMillis())
        saveJob(updated)
        updated
    }

    /**
     * The jobId argument is not read; each chunk's file comes from that chunk's own jobId and
     * chunkIndex.
     */
    fun saveChunks(jobId: String, chunks: List<MediaSummaryChunk>) = synchronized(chunksLock) {
        chunks.forEach { saveChunk(it) }
    }

    /**
     * Writes the given chunks first, then deletes every .json or .json.bak chunk file whose base
     * name is not among them. Example: saving indexes 0 and 1 removes chunk_002.json and
     * chunk_002.json.bak. Returns null when the chunks directory cannot be listed.
     */
    fun replaceChunks(jobId: String, chunks: List<MediaSummaryChunk>): Unit? = synchronized(chunksLock) {
        val accepted = chunks.map { chunkFile(it.jobId, it.chunkIndex).name }.toSet()
        saveChunks(jobId, chunks)
        File(jobDir(jobId), "chunks").listFiles()
            ?.filter { (it.name.endsWith(".json") || it.name.endsWith(".json.bak")) && it.name.removeSuffix(".bak") !in accepted }
            ?.forEach { if (!it.delete()) throw IllegalStateException("古い区間情報を整理できませんでした。") }
    }

    /**
     * Overwrites the file for this chunk index, creating the chunks folder if needed.
     */
    fun saveChunk(chunk: MediaSummaryChunk) = synchronized(chunksLock) {
        val file = chunkFile(chunk.jobId, chunk.chunkIndex)
        file.parentFile?.mkdirs()
        DurableTextFile(file).write(chunk.toJson().toString(2))
    }

    /**
     * Prepares chunks for a resumed run. A TRANSCRIBED chunk with a transcript keeps its status,
     * and any other chunk goes back to QUEUED with both retry counts and its error cleared.
     */
    fun resetFailedChunkRetries(jobId: String) = synchronized(chunksLock) {
        loadChunks(jobId).forEach { chunk ->
            val reset = when {
                chunk.status == MediaSummaryChunkStatus.TRANSCRIBED &&
                    chunk.transcript.isNotBlank() -> {
                    // 文字起こしが保存済みなら、要約の再試行回数だけを戻す。
                    if (chunk.summary.isBlank() && chunk.summaryRetryCount > 0) {
                        chunk.copy(summaryRetryCount = 0, errorMessage = "")
                    } else {
                        chunk
                    }
                }
                else -> chunk.copy(
                    status = MediaSummaryChunkStatus.QUEUED,
                    retryCount = 0,
                    summaryRetryCount = 0,
                    errorMessage = ""
                )
            }
            // Relies on chunk equality, so unchanged chunks cause no write.
            if (reset != chunk) saveChunk(reset)
        }
    }

    /**
     * A chunk stored only as .json.bak is still read through its .json name, and checkNotNull
     * throws if that read gives null. Results are sorted by chunkIndex after parsing, so file-name
     * order does not matter. A chunk whose jobId differs from the requested one throws.
     */
    fun loadChunks(jobId: String): List<MediaSummaryChunk> = synchronized(chunksLock) {
        val chunksDir = File(jobDir(jobId), "chunks")
        val loaded = chunksDir.listFiles()
            .orEmpty()
            .filter { it.isFile && (it.name.endsWith(".json") || it.name.endsWith(".json.bak")) }
            .map { it.name.removeSuffix(".bak") }
            .distinct()
            .map { name ->
                MediaSummaryChunk.fromJson(JSONObject(checkNotNull(DurableTextFile(File(chunksDir, name)).readOrNull())))
                    .also { chunk ->
                        if (chunk.jobId != jobId) throw IllegalArgumentException("保存済み区間の識別子が一致しません。")
                    }
            }
            .sortedBy { it.chunkIndex }
        // 同じ区間番号が重複していないことを確かめる。
        require(loaded.map { it.chunkIndex }.distinct().size == loaded.size)
        loaded
    }

    /**
     * Creates the directory on every call.
     */
    fun chunkAudioDir(jobId: String): File = File(jobDir(jobId), "audio_chunks").apply { mkdirs() }

    /**
     * Blank, "." and ".." ids and any id containing / or \ are rejected, so the result is always a
     * direct child of rootDir.
     */
    fun jobDir(jobId: String): File {
        require(jobId.isNotBlank() && jobId != "." && jobId != ".." && '/' !in jobId && '\\' !in jobId) { "ジョブIDが不正です。" }
        return File(rootDir, jobId)
    }

    /**
     * Acts only on COMPLETED jobs. It removes the source files (except for RECORDING jobs), each
     * chunk's audio file and the audio_chunks folder, touching only paths under the appFilesDir
     * argument rather than the constructor field.
     */
    fun cleanupHeavyFiles(jobId: String, appFilesDir: File) {
        val job = loadJob(jobId) ?: return
        if (job.status != MediaSummaryJobStatus.COMPLETED) return

        // 録音の元ファイルと lecture_recordings 内の音声は削除しない。
        if (job.sourceType != MediaSummarySourceType.RECORDING) {
            job.sourcePaths.forEach { sourcePath -> deleteIfInsideAppFiles(File(sourcePath), appFilesDir) }
        }
        loadChunks(jobId).forEach { chunk ->
            val audioFile = File(chunk.audioFilePath)
            // For recordings, chunk audio whose immediate parent is lecture_recordings is kept;
            // files in subfolders of lecture_recordings do not match this check.
            if (job.sourceType == MediaSummarySourceType.RECORDING &&
                audioFile.canonicalFile.parentFile == File(appFilesDir, "lecture_recordings").canonicalFile) {
                return@forEach
            }
            deleteIfInsideAppFiles(audioFile, appFilesDir)
        }
        deleteRecursivelyIfInsideAppFiles(File(jobDir(jobId), "audio_chunks"), appFilesDir)
    }

    /**
     * moodle_audio 内の古い一時ファイルと、実行中・失敗・停止の処理が参照しない古い音声を削除し、削除数を返す。
     */
    fun cleanupMoodleAudioArtifacts(nowMillis: Long = System.currentTimeMillis()): Int {
        // Collects the canonical source paths of MOODLE_AUDIO jobs that are active, FAILED or
        // CANCELLED. COMPLETED jobs retain nothing, so their audio counts as orphaned.
        val retainedPaths = loadJobs()
            .asSequence()
            .filter { it.sourceType == MediaSummarySourceType.MOODLE_AUDIO }
            .flatMap { job ->
                when (job.status) {
                    in ActiveStatuses -> job.sourcePaths.asSequence().mapNotNull { canonicalPathOrNull(File(it)) }
                    MediaSummaryJobStatus.FAILED,
                    MediaSummaryJobStatus.CANCELLED -> job.sourcePaths.asSequence().mapNotNull { canonicalPathOrNull(File(it)) }
                    else -> emptySequence()
                }
            }
            .toSet()

        return File(appFilesDir, "moodle_audio")
            .listFiles { file -> file.isFile }
            .orEmpty()
            .count { file ->
                val path = canonicalPathOrNull(file) ?: return@count false
                // A .tmp file goes after one hour and an unreferenced .m4a after 24 hours; files
                // with other extensions are never deleted here. Example: an .m4a modified 25 hours
                // ago and not retained is deleted and counted.
                val age = nowMillis - file.lastModified()
                val expiredTemp = file.name.endsWith(".tmp") && age >= TEMP_MOODLE_AUDIO_RETENTION_MS
                val expiredOrphan = file.name.endsWith(".m4a") &&
                    path !in retainedPaths &&
                    age >= ORPHAN_MOODLE_AUDIO_RETENTION_MS
                (expiredTemp || expiredOrphan) && deleteIfInsideAppFiles(file, appFilesDir)
            }
    }

    /**
     * Index 7 gives chunk_007.json; indexes above 999 simply grow longer, as in chunk_1234.json.
     */
    private fun chunkFile(jobId: String, chunkIndex: Int): File =
        File(File(jobDir(jobId), "chunks"), "chunk_${chunkIndex.toString().padStart(3, '0')}.json")

    /**
     * Requiring the root path plus a separator excludes the root itself and any sibling that
     * shares its prefix. Only regular files are deleted, and any failure returns false.
     */
    private fun deleteIfInsideAppFiles(file: File, appFilesDir: File): Boolean {
        val canonicalFile = runCatching { file.canonicalFile }.getOrNull() ?: return false
        val canonicalRoot = runCatching { appFilesDir.canonicalFile }.getOrNull() ?: return false
        return canonicalFile.path.startsWith(canonicalRoot.path + File.separator) &&
            canonicalFile.isFile &&
            runCatching { canonicalFile.delete() }.getOrDefault(false)
    }

    /**
     * Applies the same boundary check as deleteIfInsideAppFiles, but to directories, and ignores
     * deletion failures.
     */
    private fun deleteRecursivelyIfInsideAppFiles(directory: File, appFilesDir: File) {
        val canonicalDirectory = runCatching { directory.canonicalFile }.getOrNull() ?: return
        val canonicalRoot = runCatching { appFilesDir.canonicalFile }.getOrNull() ?: return
        if (
            canonicalDirectory.path.startsWith(canonicalRoot.path + File.separator) &&
            canonicalDirectory.isDirectory
        ) {
            runCatching { canonicalDirectory.deleteRecursively() }
        }
    }

    /**
     * Returns null instead of throwing when canonical resolution fails, so callers skip such
     * files.
     */
    private fun canonicalPathOrNull(file: File): String? = runCatching { file.canonicalPath }.getOrNull()

    companion object {
        // One hour in milliseconds.
        private const val TEMP_MOODLE_AUDIO_RETENTION_MS = 60L * 60L * 1000L
        // Twenty-four hours in milliseconds.
        private const val ORPHAN_MOODLE_AUDIO_RETENTION_MS = 24L * 60L * 60L * 1000L

        // これ以上進まない終端状態。
        private val terminalStatuses = setOf(
            MediaSummaryJobStatus.COMPLETED,
            MediaSummaryJobStatus.FAILED,
            MediaSummaryJobStatus.CANCELLED
        )

        // Non-terminal statuses whose source audio cleanupMoodleAudioArtifacts keeps.
        private val ActiveStatuses = setOf(
            MediaSummaryJobStatus.QUEUED,
            MediaSummaryJobStatus.PREPARING,
            MediaSummaryJobStatus.TRANSCRIBING,
            MediaSummaryJobStatus.SUMMARIZING,
            MediaSummaryJobStatus.SAVING_NOTE
        )

        // 再開候補を選ぶための進捗スコア。要約済みの区間を最も高く数える。
        private fun MediaSummaryJobStore.reusableProgressScore(job: MediaSummaryJob): Int = loadChunks(job.jobId).sumOf { chunk ->
            when {
                // Example: one summarized chunk, one transcribed chunk and one chunk with an error
                // score 3 + 2 + 1 = 6.
                chunk.summary.isNotBlank() -> 3
                chunk.status == MediaSummaryChunkStatus.TRANSCRIBED && chunk.transcript.isNotBlank() -> 2
                chunk.errorMessage.isNotBlank() -> 1
                else -> 0
            }
        }

        // Prefers the URL, then course and title, then file names with sizes, all trimmed and
        // lowercased with Locale.ROOT. Example: title " Week 3 " and course "Math" on a RECORDING
        // job give meta:RECORDING:math:week 3.
        private fun supersedeKey(job: MediaSummaryJob): String {
            val sourceUrl = job.sourceUrl.trim().lowercase(Locale.ROOT)
            if (sourceUrl.isNotBlank()) return "url:$sourceUrl"

            val title = job.title.trim().lowercase(Locale.ROOT)
            val courseName = job.courseName.trim().lowercase(Locale.ROOT)
            if (title.isNotBlank() || courseName.isNotBlank()) {
                return "meta:${job.sourceType}:$courseName:$title"
            }

            // Uses names and sizes rather than full paths, so a copy of the same file elsewhere
            // matches; a missing file reports length 0.
            val pathKey = job.sourcePaths.joinToString("|") { path ->
                val file = File(path)
                "${file.name}:${file.length().coerceAtLeast(0L)}"
            }
            // An empty path list yields a blank key.
            return if (pathKey.isNotBlank()) "paths:${job.sourceType}:$pathKey" else ""
        }
    }
}
