/*
 * Converts study notes and note collections between org.json objects and Kotlin types, and decodes
 * stored JSON arrays into lists. Each reader fills absent or blank fields with defaults, and each
 * toJson writes the same keys its reader expects, so a round trip keeps every field. The list
 * decoders map every element, reject blank or duplicate ids through require
 * (IllegalArgumentException), then sort newest first by createdAt. Malformed JSON or a non-object
 * element throws from JSONArray or getJSONObject, so one bad entry fails the whole decode rather
 * than being skipped.
 */
package com.example.wakayamaportal.study

import org.json.JSONArray
import org.json.JSONObject

internal fun decodeStudyNotes(raw: String?): List<StudyNote> {
    // Null means nothing is stored yet, so the result is an empty list rather than an error.
    if (raw == null) return emptyList()
    val array = JSONArray(raw)
    val notes = (0 until array.length()).map { index -> array.getJSONObject(index).toStudyNote() }
    // Reject data with blank or duplicate identifiers.
    require(notes.none { it.id.isBlank() } && notes.map { it.id }.distinct().size == notes.size) {
        "学習ノートの保存データを読み取れません。データは変更していません。"
    }
    // Sorting is by createdAt descending: values 100, 300, 200 come out as 300, 200, 100.
    return notes.sortedByDescending { it.createdAt }
}

/**
 * optString yields an empty string for a missing key, so a record without an id gets a blank id,
 * which the list decoder then rejects. Absent JSON-list fields default to "[]", absent times to 0,
 * videoCount to 1 and audioDeleted to true.
 */
internal fun JSONObject.toStudyNote(): StudyNote =
    StudyNote(
        id = optString("id"),
        courseName = optString("courseName").ifBlank { "未分類" },
        lessonTitle = optString("lessonTitle").ifBlank { "授業ノート" },
        pageTitle = optString("pageTitle"),
        pageUrlHash = optString("pageUrlHash"),
        createdAt = optLong("createdAt"),
        updatedAt = optLong("updatedAt"),
        shortSummary = optString("shortSummary"),
        assignmentsJson = optString("assignmentsJson", "[]"),
        detailedSummaryJson = optString("detailedSummaryJson", "[]"),
        sectionsJson = optString("sectionsJson", "[]"),
        keyTermsJson = optString("keyTermsJson", "[]"),
        quizCandidatesJson = optString("quizCandidatesJson", "[]"),
        reportPointsJson = optString("reportPointsJson", "[]"),
        reviewChecklistJson = optString("reviewChecklistJson", "[]"),
        unclearPointsJson = optString("unclearPointsJson", "[]"),
        transcript = optString("transcript"),
        userMemo = optString("userMemo"),
        reportMaterialPack = optString("reportMaterialPack"),
        isReviewed = optBoolean("isReviewed", false),
        noteType = optString("noteType", "single_video"),
        videoCount = optInt("videoCount", 1),
        audioDeleted = optBoolean("audioDeleted", true),
    )

internal fun StudyNote.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("courseName", courseName)
    put("lessonTitle", lessonTitle)
    put("pageTitle", pageTitle)
    put("pageUrlHash", pageUrlHash)
    put("createdAt", createdAt)
    put("updatedAt", updatedAt)
    put("shortSummary", shortSummary)
    put("assignmentsJson", assignmentsJson)
    put("detailedSummaryJson", detailedSummaryJson)
    put("sectionsJson", sectionsJson)
    put("keyTermsJson", keyTermsJson)
    put("quizCandidatesJson", quizCandidatesJson)
    put("reportPointsJson", reportPointsJson)
    put("reviewChecklistJson", reviewChecklistJson)
    put("unclearPointsJson", unclearPointsJson)
    put("transcript", transcript)
    put("userMemo", userMemo)
    put("reportMaterialPack", reportMaterialPack)
    put("isReviewed", isReviewed)
    put("noteType", noteType)
    put("videoCount", videoCount)
    put("audioDeleted", audioDeleted)
}

internal fun JSONObject.toStudyNoteCollection(): StudyNoteCollection {
    // A missing or non-array noteIds value is read as an empty list.
    val ids = optJSONArray("noteIds") ?: JSONArray()
    // noteIds keeps its stored order but drops blank entries, so ["a", "", "b"] becomes [a, b].
    return StudyNoteCollection(
        id = optString("id"),
        courseName = optString("courseName").ifBlank { "未分類" },
        title = optString("title").ifBlank { "授業まとめ" },
        noteIds = buildList { (0 until ids.length()).mapNotNullTo(this) { ids.optString(it).takeIf(String::isNotBlank) } },
        createdAt = optLong("createdAt"),
        updatedAt = optLong("updatedAt"),
        userMemo = optString("userMemo"),
        tagsJson = optString("tagsJson", "[]"),
        reportMaterialPack = optString("reportMaterialPack"),
        isReviewed = optBoolean("isReviewed", false),
    )
}

internal fun StudyNoteCollection.toJson(): JSONObject = JSONObject().apply {
    put("id", id); put("courseName", courseName); put("title", title)
    // The ids are written as a JSON array, the shape optJSONArray expects when reading them back.
    put("noteIds", JSONArray().also { values -> noteIds.forEach(values::put) })
    put("createdAt", createdAt); put("updatedAt", updatedAt); put("userMemo", userMemo); put("tagsJson", tagsJson)
    put("reportMaterialPack", reportMaterialPack); put("isReviewed", isReviewed)
}

internal fun decodeStudyCollections(raw: String?): List<StudyNoteCollection> {
    // Null is parsed as "[]", giving an empty list just as decodeStudyNotes does.
    val array = JSONArray(raw ?: "[]")
    val collections = (0 until array.length()).map { index -> array.getJSONObject(index).toStudyNoteCollection() }
    // Reject data with blank or duplicate identifiers.
    require(collections.none { it.id.isBlank() } && collections.map { it.id }.distinct().size == collections.size) {
        "授業まとめの保存データを読み取れません。データは変更していません。"
    }
    // Collections use the same newest-first order by createdAt as notes.
    return collections.sortedByDescending { it.createdAt }
}
