/*
 * Turns a stored order name into a note comparator, then breaks ties with notePrioritySort() and
 * finally id, so the sort order is repeatable.
 */
package com.example.wakayamaportal.study

enum class NoteOrder(val label: String) {
    NEWEST("新しい順"), OLDEST("古い順"), UPDATED("更新が新しい順"), UNREVIEWED_FIRST("未復習を優先");

    fun comparator(): Comparator<StudyNote> {
        val primary: Comparator<StudyNote> = when (this) {
            NEWEST -> compareByDescending { it.createdAt }
            OLDEST -> compareBy { it.createdAt }
            UPDATED -> compareByDescending { it.updatedAt }
            // False sorts before true, so unreviewed notes come first, oldest first.
            UNREVIEWED_FIRST -> compareBy<StudyNote> { it.isReviewed }.thenBy { it.createdAt }
        }
        return primary.then(notePrioritySort()).thenBy { it.id }
    }

    companion object {
        /**
         * Unknown names fall back to NEWEST.
         */
        fun from(value: String): NoteOrder = entries.firstOrNull { it.name == value } ?: NEWEST
    }
}
