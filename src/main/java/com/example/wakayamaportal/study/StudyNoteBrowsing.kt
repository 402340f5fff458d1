/*
 * Keeps the notes that pass all three checks (course, trimmed text query and review state), then
 * sorts them with the comparator from order.
 */
package com.example.wakayamaportal.study

fun browseStudyNotes(
    notes: List<StudyNote>,
    course: String?,
    query: String,
    filter: NoteReviewFilter,
    order: NoteOrder,
    hiddenCourses: Set<String> = emptySet()
): List<StudyNote> {
    val cleanQuery = query.trim()
    return notes.filter { note ->
        val noteCourse = note.courseName.ifBlank { "未分類" }
        // Blank course names fall back to 未分類 and are cleaned, so both the selected course and
        // hiddenCourses are compared against the cleaned label.
        val displayCourse = cleanLabel(noteCourse)
        // 科目が指定されていればその科目のみ、未指定なら非表示の科目を除外します
        val matchCourse = if (course != null) {
            displayCourse == course
        } else {
            displayCourse !in hiddenCourses
        }
        // A blank query matches every note.
        val matchText = cleanQuery.isBlank() || listOf(
            displayCourse,
            note.lessonTitle,
            note.shortSummary,
            note.userMemo
        ).any { it.contains(cleanQuery, ignoreCase = true) }
        val matchFilter = when (filter) {
            NoteReviewFilter.ALL -> true
            NoteReviewFilter.UNREVIEWED -> !note.isReviewed
            NoteReviewFilter.REVIEWED -> note.isReviewed
        }
        matchCourse && matchText && matchFilter
    }.sortedWith(order.comparator())
}
