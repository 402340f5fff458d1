/*
 * Validates note objects and turns them into transfer rows, and rows back into notes. clean copies
 * only a fixed key set with checked types and limits. fingerprint hashes those fields in sorted
 * key order, and row derives the transfer id from the device, the note id and that fingerprint.
 * note reverses row and rebuilds it to confirm every derived column matches.
 */
package jp.pelbenix.transfer

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object NoteTransferCodec {
    const val MAX_BYTES = 1_000_000
    val textKeys = listOf(
        "id",
        "courseName",
        "lessonTitle",
        "pageTitle",
        "pageUrlHash",
        "shortSummary",
        "assignmentsJson",
        "detailedSummaryJson",
        "sectionsJson",
        "keyTermsJson",
        "quizCandidatesJson",
        "reportPointsJson",
        "reviewChecklistJson",
        "unclearPointsJson",
        "transcript",
        "userMemo",
        "reportMaterialPack",
        "noteType",
    )
    /**
     * The key set hashed by fingerprint; it is exactly the set of keys that clean writes.
     */
    private val keys = textKeys + listOf("createdAt", "updatedAt", "isReviewed", "videoCount", "audioDeleted")

    /**
     * Lowercase hex of SHA-256, always 64 characters, which is what the client's id checks expect.
     */
    fun hash(text: String): String = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    fun clean(value: JSONObject): JSONObject {
        val clean = JSONObject()
        textKeys.forEach { key ->
            require(value.opt(key) is String) { "ノートの形式を確認できません。" }
            clean.put(key, value.getString(key))
        }
        // Values are read with getLong, so fractional numbers are truncated.
        listOf("createdAt", "updatedAt", "videoCount").forEach { require(value.opt(it) is Number); clean.put(it, value.getLong(it)) }
        require(value.opt("isReviewed") is Boolean)
        // The input's audioDeleted is ignored; every cleaned note gets true.
        clean.put("isReviewed", value.getBoolean("isReviewed")).put("audioDeleted", true)
        require(clean.getString("id").isNotBlank() && clean.getString("id").length <= 200)
        require(clean.getString("lessonTitle").length <= 500 && clean.getString("courseName").length <= 500)
        require(clean.getLong("createdAt") >= 0 && clean.getLong("updatedAt") >= 0 && clean.getLong("videoCount") in 0..10_000)
        // Each *Json field must parse as a JSON array; the parsed value is discarded and the
        // string is kept.
        textKeys.filter { it.endsWith("Json") }.forEach { JSONArray(clean.getString(it)) }
        require(clean.toString().toByteArray(Charsets.UTF_8).size <= MAX_BYTES) {
            "1件の送信上限（1MB）を超えています。本文は省略せず端末に保持しています。"
        }
        return clean
    }

    fun fingerprint(value: JSONObject): String {
        val clean = clean(value)
        // Each line holds the key, the UTF-8 byte length and the value. For example, videoCount 3
        // gives videoCount:1:3, so a value containing newlines cannot pass as the next field.
        return hash(keys.sorted().joinToString("\n") { "$it:${clean.get(it).toString().toByteArray(Charsets.UTF_8).size}:${clean.get(it)}" })
    }

    fun row(owner: String, device: String, value: JSONObject): JSONObject {
        require(owner.isNotBlank() && device.matches(Regex("[A-Za-z0-9_-]{1,120}")))
        val note = clean(value)
        val contentHash = fingerprint(note)
        // The same device, note id and content always give the same transfer_id.
        return JSONObject()
            .put("owner_id", owner)
            .put("transfer_id", hash("$device\n${note.getString("id")}\n$contentHash"))
            .put("source_device", device)
            .put("note_id", note.getString("id"))
            .put("content_hash", contentHash)
            .put("title", note.getString("lessonTitle"))
            .put("course_name", note.getString("courseName"))
            .put("payload", JSONObject().put("schema_version", 1).put("note", note))
    }

    fun note(row: JSONObject, owner: String): JSONObject {
        require(row.getString("owner_id") == owner) { "受取先のアカウントが一致しません。" }
        val payload = row.getJSONObject("payload")
        require(payload.getInt("schema_version") == 1) { "新しい形式です。WaDailyを更新してください。" }
        // Received data is cleaned again, under the same limits as data being sent.
        val note = clean(payload.getJSONObject("note"))
        // Rebuild the row from the payload and reject it if any stored field differs.
        val expected = row(owner, row.getString("source_device"), note)
        listOf("transfer_id", "note_id", "content_hash", "title", "course_name").forEach {
            require(row.getString(it) == expected.getString(it)) { "送信データの整合性を確認できません。取り込みませんでした。" }
        }
        return note
    }
}
