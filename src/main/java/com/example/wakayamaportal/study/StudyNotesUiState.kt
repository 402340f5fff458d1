/*
 * Immutable snapshot of a study-notes screen: notes, course names, filters, order, a memo draft,
 * progress flags and conflict, error or message texts.
 */
package com.example.wakayamaportal.study

data class StudyNotesUiState(
    val notes: List<StudyNote> = emptyList(),
    val courses: List<String> = emptyList(),
    val noteId: String? = null,
    val course: String? = null,
    val query: String = "",
    val reviewFilter: NoteReviewFilter = NoteReviewFilter.ALL,
    val order: NoteOrder = NoteOrder.NEWEST,
    val flatList: Boolean = false,
    val draft: NoteMemoDraft? = null,
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val refreshing: Boolean = false,
    val generating: Boolean = false,
    val conflict: StudyNote? = null,
    val error: String? = null,
    val message: String? = null,
) {
    /**
     * Recomputed on every read; null when noteId is null or matches no note's id.
     */
    val note: StudyNote?
        get() = notes.firstOrNull { it.id == noteId }
}
