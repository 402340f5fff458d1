/*
 * File-backed FeatureDocumentAccess: transaction reads the text through DurableTextFile, runs the
 * block and writes through it, one block at a time per file within this process.
 */
package com.example.wakayamaportal.storage

import com.example.wakayamaportal.media_summary_v2.DurableTextFile

import java.io.File
import java.util.concurrent.ConcurrentHashMap

class FileDocumentAccess(file: File) : FeatureDocumentAccess {
    /**
     * Canonicalising makes different spellings of one path share a lock.
     */
    private val key = file.canonicalPath
    private val file = DurableTextFile(file)

    override fun <T> transaction(block: (String?, (String) -> Unit) -> T): T {
        // One lock per canonical path, shared by every instance for the same file.
        val lock = locks.computeIfAbsent(key) { Any() }
        synchronized(lock) {
            return block(file.readOrNull()) { file.write(it) }
        }
    }

    companion object {
        private val locks = ConcurrentHashMap<String, Any>()
    }
}
