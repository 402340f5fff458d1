/*
 * Keeps a JSON journal next to each recording, in the audio path plus ".relay.json", so the
 * request id stays the same across resends. load hashes the whole audio with SHA-256. It returns
 * the stored journal only when that fingerprint matches, and otherwise creates and stores a new
 * journal with a random request id. save rewrites the whole journal.
 */
package com.example.wakayamaportal.media_summary_v2

import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID

internal class RelayJournal(private val audio: File) {
    private val file = DurableTextFile(File(audio.absolutePath + ".relay.json"))

    fun load(): JSONObject {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(audio).use { input ->
            val buffer = ByteArray(65_536)
            var read: Int
            // Reads in 64 KiB chunks so a long recording is never held in memory whole; read
            // returns -1 at end of stream, which ends the loop.
            while (input.read(buffer).also { read = it } >= 0) {
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex gives 64 characters for the 32-byte digest, and it must match the stored
        // string exactly.
        val fingerprint = digest.digest().joinToString("") { "%02x".format(it) }
        val existing = file.readOrNull()
        if (existing != null) {
            val journal = JSONObject(existing)
            // A stored request must belong to the same audio content before it is resent.
            check(journal.getString("fingerprint") == fingerprint) { "保存済み要求と音声が一致しません。自動再送を停止しました。" }
            return journal
        }
        val journal = JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("fingerprint", fingerprint)
            .put("createdAt", System.currentTimeMillis())
        // Storing the journal before returning means a later load, even after a restart, returns
        // this same request_id.
        save(journal)
        return journal
    }

    fun save(value: JSONObject) {
        file.write(value.toString())
    }
}
