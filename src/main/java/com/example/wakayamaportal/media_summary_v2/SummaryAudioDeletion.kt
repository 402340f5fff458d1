/*
 * Deletes audio in two steps. plan canonicalizes and dedupes the requested paths. It rejects the
 * whole batch if any file lies outside the app's audio folders under filesDir, has another
 * extension, is protected, or is not a regular file. execute deletes the planned files and calls
 * commit only if every file is gone.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.File
import java.io.IOException

object SummaryAudioDeletion {
    // Only audio files stored by the app under filesDir may be deleted.
    @Throws(IOException::class)
    fun plan(filesDir: File, requested: List<File>, `protected`: Set<String>): List<File> {
        // Canonical paths resolve "..", so filesDir/moodle_audio/../x.m4a is checked as x.m4a and
        // rejected.
        val root = filesDir.canonicalFile
        return requested.map { it.canonicalFile }.distinctBy { it.path }.onEach { file ->
            val relative = file.path.removePrefix(root.path + File.separator).replace(File.separatorChar, '/')
            val managed = relative.startsWith("lecture_recordings/") ||
                relative.startsWith("moodle_audio/") ||
                relative.startsWith("media_summary_v2/imports/") ||
                Regex("""media_summary_v2/jobs/[^/]+/audio_chunks/[^/]+""").matches(relative)
            require(file.path.startsWith(root.path + File.separator) && managed && file.extension.lowercase() in setOf("m4a", "media", "wav", "mp3", "aac", "ogg", "mp4", "webm")) {
                "アプリが保存した音声以外は削除できません。"
            }
            check(file.path !in `protected`) { "ほかの要約が使っている音声です。音声を残して一覧から削除できます。" }
            check(!file.exists() || file.isFile) { "音声ファイルを確認できません。" }
        }
    }

    fun execute(files: List<File>, delete: (File) -> Boolean = File::delete, commit: () -> Unit = {}) {
        // A file that is already missing counts as deleted. The first failure throws, so commit is
        // skipped and earlier deletions stay done.
        files.forEach { file -> check(!file.exists() || (delete(file) && !file.exists())) { "音声を削除できませんでした。一部は削除済みの場合があります。一覧の項目は残しています。" } }
        commit()
    }
}
