/*
 * Outcomes of saving a memo: the saved note, the conflicting latest note, or missing.
 */
package com.example.wakayamaportal.study

sealed interface MemoSaveResult {
    data class Saved(val note: StudyNote) : MemoSaveResult
    data class Conflict(val latest: StudyNote) : MemoSaveResult
    data object Missing : MemoSaveResult
}
