/*
 * Turns study notes into the header, body and transcript parts used by incremental sync, and
 * rebuilds notes from those parts. Header and body are JSON objects built field by field. The
 * transcript travels separately as a string: it is gzip-compressed, then Base64-encoded, behind a
 * text prefix. Decoding reverses that chain, and text without the prefix is returned as is, so
 * uncompressed transcripts still load. Base64 is done by hand with a fixed alphabet and '='
 * padding.
 */
package com.example.wakayamaportal.sync

import com.example.wakayamaportal.study.StudyNote
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Marks a transcript as compressed; decodeTranscript only tries to inflate values that begin with
 * it.
 */
private const val TRANSCRIPT_GZIP_PREFIX = "gzip:"

/**
 * Standard Base64 alphabet; a character's index in this string is its 6-bit value, both when
 * encoding and when decoding.
 */
private const val BASE64_ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

/**
 * The note id is not part of the header; callers pass it to noteFromSyncJson separately.
 * transcriptEncoding labels the transcript format and is not read back by noteFromSyncJson.
 */
internal fun noteHeaderJson(note: StudyNote): JSONObject =
    JSONObject()
        .put("courseName", note.courseName)
        .put("lessonTitle", note.lessonTitle)
        .put("pageTitle", note.pageTitle)
        .put("pageUrlHash", note.pageUrlHash)
        .put("createdAt", note.createdAt)
        .put("updatedAt", note.updatedAt)
        .put("shortSummary", note.shortSummary)
        .put("noteType", note.noteType)
        .put("videoCount", note.videoCount)
        .put("audioDeleted", note.audioDeleted)
        .put("transcriptEncoding", "gzip-base64-v1")

internal fun noteBodyJson(note: StudyNote): JSONObject =
    JSONObject()
        .put("assignmentsJson", note.assignmentsJson)
        .put("detailedSummaryJson", note.detailedSummaryJson)
        .put("sectionsJson", note.sectionsJson)
        .put("keyTermsJson", note.keyTermsJson)
        .put("quizCandidatesJson", note.quizCandidatesJson)
        .put("reportPointsJson", note.reportPointsJson)
        .put("reviewChecklistJson", note.reviewChecklistJson)
        .put("unclearPointsJson", note.unclearPointsJson)
        .put("userMemo", note.userMemo)
        .put("reportMaterialPack", note.reportMaterialPack)
        .put("isReviewed", note.isReviewed)

/**
 * Missing keys fall back to defaults: fixed placeholder course and lesson titles, "[]" for every
 * JSON-array field, empty strings for the other text fields, 0 for timestamps, videoCount 1 and
 * audioDeleted true.
 */
internal fun noteFromSyncJson(
    id: String,
    header: JSONObject,
    body: JSONObject,
    transcript: String
): StudyNote =
    StudyNote(
        id = id,
        courseName = header.optString("courseName", "未分類"),
        lessonTitle = header.optString("lessonTitle", "授業ノート"),
        pageTitle = header.optString("pageTitle"),
        pageUrlHash = header.optString("pageUrlHash"),
        createdAt = header.optLong("createdAt"),
        updatedAt = header.optLong("updatedAt"),
        shortSummary = header.optString("shortSummary"),
        assignmentsJson = body.optString("assignmentsJson", "[]"),
        detailedSummaryJson = body.optString("detailedSummaryJson", "[]"),
        sectionsJson = body.optString("sectionsJson", "[]"),
        keyTermsJson = body.optString("keyTermsJson", "[]"),
        quizCandidatesJson = body.optString("quizCandidatesJson", "[]"),
        reportPointsJson = body.optString("reportPointsJson", "[]"),
        reviewChecklistJson = body.optString("reviewChecklistJson", "[]"),
        unclearPointsJson = body.optString("unclearPointsJson", "[]"),
        transcript = decodeTranscript(transcript),
        userMemo = body.optString("userMemo"),
        reportMaterialPack = body.optString("reportMaterialPack"),
        isReviewed = body.optBoolean("isReviewed"),
        noteType = header.optString("noteType"),
        videoCount = header.optInt("videoCount", 1),
        audioDeleted = header.optBoolean("audioDeleted", true)
    )

internal fun encodeTranscript(value: String): String {
    // Blank input, including whitespace only, is sent as an empty string, which decodeTranscript
    // returns unchanged.
    if (value.isBlank()) return ""
    // use closes the writer chain, which writes the gzip trailer; toByteArray runs only after the
    // also block, so the buffer holds a complete stream.
    val bytes = ByteArrayOutputStream().also { raw ->
        BufferedWriter(OutputStreamWriter(GZIPOutputStream(raw), Charsets.UTF_8), 8192).use {
            it.write(value)
        }
    }.toByteArray()
    return TRANSCRIPT_GZIP_PREFIX + encodeBase64Compat(bytes)
}

internal fun decodeTranscript(value: String): String {
    // Text without the prefix is treated as an uncompressed transcript and returned unchanged.
    if (!value.startsWith(TRANSCRIPT_GZIP_PREFIX)) {
        return value
    }
    // Bad Base64 (a failed require) or a corrupt gzip stream yields an empty transcript instead of
    // an exception.
    return runCatching {
        val compressed = decodeBase64Compat(value.removePrefix(TRANSCRIPT_GZIP_PREFIX))
        BufferedReader(
            InputStreamReader(GZIPInputStream(ByteArrayInputStream(compressed)), Charsets.UTF_8),
            8192
        ).use { it.readText() }
    }.getOrDefault("")
}

private fun encodeBase64Compat(bytes: ByteArray): String {
    // Every 3 input bytes become 4 characters, rounding up: 4 bytes give ((4+2)/3)*4 = 8
    // characters.
    val output = StringBuilder(((bytes.size + 2) / 3) * 4)
    var index = 0
    while (index < bytes.size) {
        val first = bytes[index].toInt() and 0xff
        val second = if (index + 1 < bytes.size) bytes[index + 1].toInt() and 0xff else 0
        val third = if (index + 2 < bytes.size) bytes[index + 2].toInt() and 0xff else 0
        // For the single byte 0x4D: 0x4D ushr 2 = 19 gives 'T', (0x4D and 3) shl 4 = 16 gives 'Q',
        // and the two missing bytes give "==", so the result is "TQ==".
        output.append(BASE64_ALPHABET[first ushr 2])
        output.append(BASE64_ALPHABET[((first and 0x03) shl 4) or (second ushr 4)])
        // The third and fourth characters become '=' when the second or third input byte does not
        // exist.
        if (index + 1 < bytes.size) {
            output.append(BASE64_ALPHABET[((second and 0x0f) shl 2) or (third ushr 6)])
        } else {
            output.append('=')
        }
        if (index + 2 < bytes.size) {
            output.append(BASE64_ALPHABET[third and 0x3f])
        } else {
            output.append('=')
        }
        index += 3
    }
    return output.toString()
}

private fun decodeBase64Compat(value: String): ByteArray {
    // Whitespace is dropped first so line-wrapped input still decodes; the remaining length must
    // be a multiple of 4.
    val clean = value.filterNot(Char::isWhitespace)
    require(clean.length % 4 == 0) { "Invalid Base64 length" }
    val output = ByteArrayOutputStream(clean.length / 4 * 3)
    var index = 0
    while (index < clean.length) {
        val first = BASE64_ALPHABET.indexOf(clean[index])
        val second = BASE64_ALPHABET.indexOf(clean[index + 1])
        // '=' is mapped to -1 here, and indexOf also returns -1 for a foreign character, so the
        // checks below test the raw character to tell them apart.
        val third = if (clean[index + 2] == '=') -1 else BASE64_ALPHABET.indexOf(clean[index + 2])
        val fourth = if (clean[index + 3] == '=') -1 else BASE64_ALPHABET.indexOf(clean[index + 3])
        require(first >= 0 && second >= 0) { "Invalid Base64 data" }
        require(clean[index + 2] == '=' || third >= 0) { "Invalid Base64 data" }
        require(clean[index + 3] == '=' || fourth >= 0) { "Invalid Base64 data" }
        // A padded third character must be followed by a padded fourth, and padding is accepted
        // only in the last group of four.
        require(third >= 0 || fourth == -1) { "Invalid Base64 padding" }
        require((third >= 0 && fourth >= 0) || index + 4 == clean.length) { "Invalid Base64 padding" }
        // Decoding "TQ==": (19 shl 2) or (16 ushr 4) = 77 = 0x4D; the padded third and fourth
        // characters add no further bytes.
        output.write((first shl 2) or (second ushr 4))
        if (third >= 0) {
            output.write(((second and 0x0f) shl 4) or (third ushr 2))
        }
        if (fourth >= 0) {
            output.write(((third and 0x03) shl 6) or fourth)
        }
        index += 4
    }
    return output.toByteArray()
}
