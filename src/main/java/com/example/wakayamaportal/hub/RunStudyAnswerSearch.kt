/*
 * Searches the given notes for evidence for the question, first through AI on the IO dispatcher,
 * and writes the result into Compose state holders. Non-empty AI candidates are used as they are.
 * An empty AI result or a thrown error falls back to local matching with
 * findStudyAnswerCandidates. Loading is cleared on both paths.
 */
package com.example.wakayamaportal.hub

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.wakayamaportal.study.StudyNote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runStudyAnswerSearch(
    context: Context,
    searchNotes: List<StudyNote>,
    courseQuestion: MutableState<String>,
    courseAnswerLoading: MutableState<Boolean>,
    courseAnswerCandidates: MutableState<List<StudyAnswerCandidate>>,
    courseAnswerError: MutableState<String?>
) {
    runCatching {
        withContext(Dispatchers.IO) {
            findStudyAnswerCandidatesWithAi(
                context,
                courseQuestion.value,
                searchNotes
            )
        }
    }.onSuccess { aiCandidates ->
        courseAnswerLoading.value = false
        // Fall back to local keyword matching when the AI returns nothing
        courseAnswerCandidates.value =
            aiCandidates.ifEmpty { findStudyAnswerCandidates(courseQuestion.value, searchNotes) }
        // The error is set here only when both the AI search and the local search found nothing.
        if (courseAnswerCandidates.value.isEmpty()) {
            courseAnswerError.value = "選択したノート内では、はっきりした根拠を見つけられませんでした。"
        }
    }.onFailure { error ->
        courseAnswerLoading.value = false
        courseAnswerError.value = error.message ?: "AI根拠検索に失敗しました。"
        // On failure, the error message still shows alongside any local candidates that are found.
        courseAnswerCandidates.value = findStudyAnswerCandidates(courseQuestion.value, searchNotes)
    }
}
