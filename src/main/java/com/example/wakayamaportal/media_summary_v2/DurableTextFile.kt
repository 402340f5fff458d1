/*
 * Writes text by first fully syncing it to a .tmp file, then moving the current file to .bak,
 * renaming the temp file into place and deleting the backup. Readers take the backup whenever it
 * exists. A lock kept per canonical path serializes reads and writes across all instances for one
 * file.
 */
package com.example.wakayamaportal.media_summary_v2

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

class DurableTextFile(file: File) {
    private val file = file
    private val backup = File(file.path + ".bak")
    private val temporary = File(file.path + ".tmp")

    // One lock object per canonical path, shared by all instances for the same file.
    private val lock: Any
        get() = locks.computeIfAbsent(file.canonicalPath) { Any() }

    fun readOrNull(): String? = synchronized(lock) {
        // If a backup is still present, the main file may be half-replaced, so the backup is the
        // one to trust.
        val readable = if (backup.exists()) backup else file
        if (!readable.exists()) null else readable.readText(Charsets.UTF_8)
    }

    fun write(text: String) = synchronized(lock) {
        file.parentFile?.let { directory ->
            check(directory.isDirectory || directory.mkdirs()) { "保存先を作成できません。" }
        }
        // A leftover backup means an earlier write stopped partway through, so it is restored
        // before the new write begins.
        if (backup.exists()) {
            check(!file.exists() || file.delete()) { "保存先を復旧できません。" }
            check(backup.renameTo(file)) { "保存先を復旧できません。" }
        }
        FileOutputStream(temporary).use { output ->
            output.write(text.toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        if (file.exists()) check(file.renameTo(backup)) { "元の保存記録を保護できません。" }
        check(temporary.renameTo(file)) { "保存を完了できません。元の記録は保持しています。" }
        check(!backup.exists() || backup.delete()) { "保存の確定に失敗しました。元の記録は保持しています。" }
    }

    private companion object {
        val locks = ConcurrentHashMap<String, Any>()
    }
}
