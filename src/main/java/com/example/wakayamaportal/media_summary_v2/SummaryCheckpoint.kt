package com.example.wakayamaportal.media_summary_v2

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable record of a summary request, bound to a SHA-256 fingerprint of the title, course and
 * transcript it was made for.
 */
class SummaryCheckpoint(file: File, title: String, course: String, transcript: String) {
    private val document = DurableTextFile(file)
    /**
     * The three fields are hashed as a JSON array, so field boundaries count: ("ab", "c") and
     * ("a", "bc") give different fingerprints.
     */
    private val fingerprint: String = MessageDigest.getInstance("SHA-256")
        .digest(JSONArray(listOf(title, course, transcript)).toString().toByteArray())
        .joinToString("") { "%02x".format(it) }

    fun load(): JSONObject? = document.readOrNull()?.let { text ->
        JSONObject(text).also {
            // A record that was never submitted is accepted only as a rejected start with no job
            // token, response or note. Any other unsubmitted record throws instead of being
            // resent.
            val rejectedStart = !it.optBoolean("submitted") &&
                summaryStartWasRejected(
                    it.optInt("rejected_http_status"),
                    it.optString("rejected_error_code")
                ) &&
                it.optString("summary_job_token").isBlank() &&
                !it.has("response") &&
                !it.has("note")
            check(it.optBoolean("submitted") || rejectedStart) {
                "要約要求の保存記録が不正です。再送せず保持しています。"
            }
            val saved = it.getString("fingerprint")
            // A record made for a different title, course or transcript throws rather than
            // returning null, so it is kept and never resent.
            check(saved == fingerprint) {
                "保存済みの要約要求と本文が一致しません。保存記録を保持し、再送を停止しました。"
            }
        }
    }

    fun save(value: JSONObject) {
        // The value is copied before the fingerprint is added, so the caller's object is left
        // unchanged.
        document.write(JSONObject(value.toString()).put("fingerprint", fingerprint).toString())
    }
}

/**
 * Returns the saved summary of [job], checked against its durable transcript, or else the note
 * from its completed summary request together with that transcript.
 */
fun savedJobSummary(job: MediaSummaryJob): JSONObject? {
    val transcript = DurableTextFile(File(job.transcriptPath)).readOrNull()
    DurableTextFile(File(job.summaryPath)).readOrNull()?.let { text ->
        val saved = JSONObject(text)
        val savedTranscript = saved.optString("transcript")
        // A saved summary must carry its transcript. When the durable transcript also exists, the
        // two must match exactly.
        check(savedTranscript.isNotBlank()) {
            "保存済み要約に元の本文がありません。再送せず保存記録を保持しています。"
        }
        if (transcript != null) {
            check(saved.getString("transcript") == transcript) {
                "保存済み要約と元の本文が一致しません。"
            }
        }
        return saved
    }
    // No checkpoint fingerprint can be computed without the transcript.
    if (transcript == null) return null
    val checkpoint = SummaryCheckpoint(
        File(File(job.summaryPath).parentFile, "summary-request.json"),
        job.title,
        job.courseName,
        transcript
    ).load() ?: return null
    // The note is stored either directly or inside a completed response.
    val note = checkpoint.optJSONObject("note")
        ?: checkpoint.optJSONObject("response")
            ?.takeIf { it.optString("status") == "completed" }
            ?.optJSONObject("note")
        ?: return null
    // The note is copied so the checkpoint object is unchanged when the transcript is added.
    return JSONObject(note.toString()).put("transcript", transcript)
}
